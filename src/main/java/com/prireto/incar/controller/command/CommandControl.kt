/*
 * Keeps one TLS connection to the vehicle server, shared by the app's screens and its listener
 * service. start runs SocketConnector on a background thread, which trusts only a certificate
 * saved in app storage, opens the socket, starts MessageReader and sends a seat query.
 * MessageReader parses incoming JSON and passes each object to the current context according to
 * its type. startKeepAlive schedules KeepAliveTask, which sends keep-alive queries and reports a
 * lost server once nothing has arrived within the timeout. All of these threads share the object's
 * fields, and disconnect clears the flags, then closes the streams and socket on its own thread.
 */
package com.prireto.incar.controller.command

import android.annotation.SuppressLint
import android.content.Context
import com.prireto.incar.controller.Activity.DeviceNameActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.Service.ListenerService
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

/**
 * Connection state is shared by every screen. The context is whichever activity last called
 * setContext or start, and incoming messages and errors are routed by its type.
 */
@SuppressLint("StaticFieldLeak")
object CommandControl {

    /**
     * Holds the connector thread so that interruptConnect can reach it after start returns.
     */
    private var thread: Thread? = null
    /**
     * Assigned by SocketConnector once the TLS socket exists; SocketCloser closes it inside a try
     * that catches any Exception.
     */
    private lateinit var cmdSocket: SSLSocket
    /**
     * Within this object only startKeepAlive sets this true, while stopKeepAlive and disconnect
     * clear it. It decides whether start opens a new connection and whether a read error sends the
     * screen back to authentication.
     */
    var isConnected = false
    private var inputStream: BufferedInputStream? = null
    /**
     * Can be read from outside so messages can be written to the server; within this object it is
     * set only by SocketConnector after the handshake.
     */
    var outputStream: BufferedOutputStream? = null
        private set
    private var timer: Timer? = null
    /**
     * Written by markReceived and startKeepAlive and compared by KeepAliveTask against the
     * timeout.
     */
    private var lastReceivedTime: Long = 0
    /**
     * Set by disconnect and reset by startListening; MessageReader stops after a read that returns
     * while it is true.
     */
    private var isStopping = false
    /**
     * Both message routing and error reports use this field, so every report goes to the screen or
     * service that set it most recently.
     */
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    private val TAG = "[CommandControl]"

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * When a connection is already marked live, no thread is started and only the connecting flag
     * is cleared.
     */
    fun start(context: Context) {
        this.context = context
        if (!isConnected) {
            connect()
        } else {
            PreferenceStore.instance.isConnecting = false
        }
    }

    private fun connect() {

        // The flag is raised before the thread starts so that a failure in SocketConnector is
        // reported. If something clears it in the meantime, the failure is only logged.
        PreferenceStore.instance.isConnecting = true
        thread = Thread(SocketConnector)
        thread!!.start()
    }

    fun interruptConnect() {
        if (thread!!.isAlive) {
            thread!!.interrupt()
        }
    }

    fun disconnect() {
        // isStopping is raised first so the reader discards whatever its next read returns.
        // Closing the streams then makes a blocked read end, and because isConnected is already
        // false, that error opens no dialog.
        isStopping = true
        isConnected = false
        stopKeepAlive()
        val socketCloser = SocketCloser()
        socketCloser.start()
    }

    fun startKeepAlive() {
        isConnected = true
        timer = Timer()
        lastReceivedTime = System.currentTimeMillis()
        // The first run happens at once, with no delay. lastReceivedTime is reset just before it
        // so the check does not measure against a receive time left over from an earlier
        // connection.
        timer!!.schedule(KeepAliveTask(), 0, JsonKeys.keepAliveIntervalMs())
    }

    fun markReceived() {
        lastReceivedTime = System.currentTimeMillis()
    }

    fun stopKeepAlive() {
        isConnected = false
        timer?.let {
            it.cancel()
            // A cancelled Timer cannot schedule again, so the field is nulled and startKeepAlive
            // builds a new one each time.
            it.purge()
            timer = null
        }
    }

    fun startListening() {
        Logger.info(TAG, "Listening for messages")
        // Reset here so that a reader started after an earlier disconnect does not stop on its
        // first read.
        isStopping = false
        val messageReader = MessageReader()
        messageReader.start()
    }

    private class SocketCloser : Thread() {
        override fun run() {
            try {
                // Each stream is null-checked because a failed connect may never have created it.
                // The streams are closed before the socket they wrap.
                if (inputStream != null)
                    inputStream!!.close()
                if (outputStream != null)
                    outputStream!!.close()
                cmdSocket.close()
            } catch (exception: Exception) {
                exception.printStackTrace()
                Logger.info(TAG, "Problem in closing down the sockets")
            }
        }
    }

    private class MessageReader : Thread() {

        override fun run() {
            // When read returns -1 at end of stream, the loop ends quietly and nothing is routed
            // to the context.
            var bytesRead = -1
            try {
                val dataBuffer = ByteArray(JsonKeys.bufferSize())
                val received = ByteArrayOutputStream()
                // The reads are gathered and each complete JSON object among them is parsed on its
                // own, so a message may span reads and one read may hold several. isStopping is
                // checked only after read returns, so data from the last read after a stop is
                // discarded.
                while (inputStream!!.read(dataBuffer).also { bytesRead = it } > 0 && !isStopping) {
                    received.write(dataBuffer, 0, bytesRead)
                    for (dataString in Utilities.takeJsonObjects(received)) {
                        try {
                            val jsonObject = JSONObject(dataString)
                            Logger.info(TAG, "RECEIVED JSON: $jsonObject")
                            // Any message shows the vehicle is there, whichever screen reads it.
                            markReceived()
                            // The type is checked for each message, so a screen change takes
                            // effect with the next message. A context of any other type gets
                            // nothing.
                            when (context) {
                                is AuthenticationActivity -> {
                                    (context as AuthenticationActivity).handleServerMessage(jsonObject)
                                }
                                is SeatsActivity -> {
                                    (context as SeatsActivity).onNotificationReceived(jsonObject)
                                }
                                is ClimateActivity -> {
                                    (context as ClimateActivity).handleJsonMessage(jsonObject)
                                }
                                is DeviceNameActivity -> {
                                    (context as DeviceNameActivity).handleNameResponse(jsonObject)
                                }
                                is ListenerService -> {
                                    (context as ListenerService).onJsonReceived(jsonObject)
                                }
                            }
                        } catch (exception: JSONException) {
                            // A bad object is skipped and the loop continues with the next one.
                            exception.printStackTrace()
                            Logger.info(TAG, "JSON formation Exception")
                        }
                    }
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
                Logger.info(TAG, "Socket IO Exception")
                // Only a read error on a live connection is reported, and only seat and climate
                // screens are sent back to authentication with the er7 texts.
                if (isConnected)
                    when(context) {
                        is SeatsActivity -> {
                            val activity = context as SeatsActivity
                            val title = context!!.getString(R.string.er7Title)
                            val desc = context!!.getString(R.string.er7Desc)
                            activity.openAuthentication(title, desc)
                        }
                        is ClimateActivity -> {
                            val activity = context as ClimateActivity
                            val title = context!!.getString(R.string.er7Title)
                            val desc = context!!.getString(R.string.er7Desc)
                            activity.openAuthentication(title, desc)
                        }
                    }
            } catch (exception: NumberFormatException) {
                exception.printStackTrace()
                Logger.info(TAG, "JSON data format incorrect")
            }
        }
    }

    private object SocketConnector : Runnable {

        override fun run() {
            // Each catch below sets this message, and the failure report at the end runs only when
            // it is set.
            var errorMessage = ""
            // The er2 texts cover host, I/O, algorithm and key failures, and the certificate and
            // handshake catches switch to er3.
            var dialogTitle = context!!.getString(R.string.er2Title)
            var dialogContent = context!!.getString(R.string.er2Desc)

            try {
                var trustManagerFactory: TrustManagerFactory? = null
                val certificateFactory = CertificateFactory.getInstance("X.509")
                // openFileInput throws FileNotFoundException when the file is missing. That is an
                // IOException, so it ends up in the IO Exception branch with the er2 texts.
                val certificateInputStream =
                    context!!.openFileInput(JsonKeys.certFileName())
                        ?: throw CertificateException()
                // The buffer is sized from the file's length, and the whole certificate is taken
                // from a single read call.
                val certificateInfo = ByteArray(
                    context!!.getFileStreamPath(JsonKeys.certFileName()).length().toInt()
                )
                try {
                    certificateInputStream.read(certificateInfo)
                    val certificateStream = ByteArrayInputStream(certificateInfo)
                    val certificate = certificateFactory.generateCertificate(certificateStream)
                    certificateInputStream.close()

                    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                    // Loading with nulls creates an empty store, so the saved certificate stored
                    // as "ca" is the only trust anchor the server's chain can lead to.
                    keyStore.load(null, null)
                    keyStore.setCertificateEntry("ca", certificate)
                    trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    trustManagerFactory!!.init(keyStore)
                } catch (exception: FileNotFoundException) {
                    exception.printStackTrace()
                    throw exception
                } catch (exception: IOException) {
                    exception.printStackTrace()
                    throw exception
                } catch (exception: KeyStoreException) {
                    exception.printStackTrace()
                    throw CertificateException(exception)
                }

                val tlsContext = SSLContext.getInstance("TLS")
                tlsContext.init(null, trustManagerFactory!!.trustManagers, null)

                val host = PreferenceStore.instance.hostAddress
                val port = JsonKeys.serverPort()
                val socketFactory = tlsContext.socketFactory
                // TLS is layered over a plain socket that is already connected to host and port.
                // Passing true means closing the TLS socket also closes the plain one.
                val socket =
                    socketFactory.createSocket(Socket(host, port), host, port, true)

                cmdSocket = socket as SSLSocket

                // The handshake runs here so that a rejected certificate shows up as
                // SSLHandshakeException before any stream is opened.
                cmdSocket.startHandshake()
                PreferenceStore.instance.logCertificates(cmdSocket)
                PreferenceStore.instance.logSocketInfo(cmdSocket)

                inputStream = BufferedInputStream(cmdSocket.getInputStream())
                outputStream = BufferedOutputStream(cmdSocket.getOutputStream())
                // The reader is started before the seat query is sent, so MessageReader routes the
                // reply.
                startListening()
                CommandSender.sendSeatQuery(MessageIds.seatQueryId(), PreferenceStore.instance.selectedIndex)

            } catch (exception: UnknownHostException) {
                errorMessage = "Unknown host"
                exception.printStackTrace()
            } catch (exception: SSLHandshakeException) {
                errorMessage = "SSLHandshakeException"
                dialogTitle = context!!.getString(R.string.er3Title)
                dialogContent = context!!.getString(R.string.er3Desc)
                exception.printStackTrace()
                // The stored certificate is cleared because a handshake failure may mean the
                // server's certificate has changed.
                PreferenceStore.instance.clearCertificate()
                Logger.info(TAG, "SSL handshake Exception occurred possibly due to changed certificate")
            } catch (exception: IOException) {
                errorMessage = "IO Exception"
                exception.printStackTrace()
            } catch (exception: NoSuchAlgorithmException) {
                errorMessage = "No such algorithm error"
                exception.printStackTrace()
            } catch (exception: CertificateException) {
                errorMessage = "CertificateException"
                dialogTitle = context!!.getString(R.string.er3Title)
                dialogContent = context!!.getString(R.string.er3Desc)
                exception.printStackTrace()
                PreferenceStore.instance.clearCertificate()
                Logger.info(TAG, "SSL handshake Exception occurred possibly due to changed certificate")
            } catch (exception: KeyManagementException) {
                errorMessage = "key management error"
                exception.printStackTrace()
            }

            if (errorMessage.isNotEmpty()) {
                Logger.info(TAG, errorMessage)
                // When isConnecting is already false the failure is only logged.
                if (PreferenceStore.instance.isConnecting) {
                    PreferenceStore.instance.isConnecting = false
                    isConnected = false
                    // disconnect cancels any keep-alive and closes whatever streams and socket
                    // were created before the failure.
                    disconnect()

                    // Open authentication with error
                    when(context) {
                        is AuthenticationActivity -> {
                            (context as AuthenticationActivity).showErrorDialog(
                                context as AuthenticationActivity,
                                dialogTitle,
                                dialogContent
                            )
                        }
                        is SeatsActivity -> {
                            (context as SeatsActivity).openAuthentication(dialogTitle, dialogContent)
                        }
                        is ClimateActivity -> {
                            (context as ClimateActivity).openAuthentication(dialogTitle, dialogContent)
                        }
                        is ListenerService -> {
                            (context as ListenerService).sendMessage("ERROR, SERVER NOT REACHABLE")
                        }
                    }
                }
            }
        }
    }

    private class KeepAliveTask : TimerTask() {

        override fun run() {

            val currentTime = System.currentTimeMillis()
            // For example, with a 10000 ms timeout, a last receive at 1000 and a check at 12000
            // give a gap of 11000, which is a timeout; a check at 10500 gives 9500, so a query is
            // sent instead.
            if (currentTime - lastReceivedTime > JsonKeys.keepAliveTimeoutMs()) {
                Logger.info(
                    TAG,
                    "Keep alive missing from the server $currentTime, $lastReceivedTime"
                )
                // Cancelling the task stops its repeats, and stopKeepAlive also cancels the timer
                // and clears isConnected.
                cancel()
                stopKeepAlive()

                // Seat and climate screens go back to authentication with the er2 texts, and other
                // contexts are not told.
                when(context) {
                    is SeatsActivity -> {
                        val activity = context as SeatsActivity
                        val title = context!!.getString(R.string.er2Title)
                        val desc = context!!.getString(R.string.er2Desc)
                        activity.openAuthentication(title, desc)
                    }
                    is ClimateActivity -> {
                        val activity = context as ClimateActivity
                        val title = context!!.getString(R.string.er2Title)
                        val desc = context!!.getString(R.string.er2Desc)
                        activity.openAuthentication(title, desc)
                    }
                }
            } else {
                val keepAliveId = MessageIds.keepAliveQuery()
                // Any reply is seen by MessageReader, which calls markReceived and so pushes the
                // timeout back.
                CommandSender.sendQuery(keepAliveId)
            }
        }
    }

}
