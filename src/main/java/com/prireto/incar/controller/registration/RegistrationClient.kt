/*
 * Keeps one TLS connection to the configured host for registration and hands the server's JSON
 * messages to whichever screen was last passed to start. start stores that context and runs
 * ConnectTask on a new thread. After the handshake and the fingerprint match, that task wraps the
 * socket streams, starts ListenTask and then sends the registration message. ListenTask reads
 * until closed is set or the stream ends, splitting the bytes into JSON objects and dispatching
 * each one by the context's type. close sets closed and shuts the streams and socket on a
 * CloseTask thread, and all of this state lives in the single object, so each start replaces the
 * previous context and socket.
 */
package com.prireto.incar.controller.registration

import android.annotation.SuppressLint
import android.content.Context
import com.prireto.incar.controller.Activity.DeviceNameActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

@SuppressLint("StaticFieldLeak")
object RegistrationClient {

    /**
     * Receives every parsed message and supplies the error strings; it is replaced on each start
     * call and read from the worker threads.
     */
    private var context: Context? = null
    /**
     * Assigned only when ConnectTask reaches its socket step; until then any access throws, which
     * CloseTask's catch absorbs.
     */
    private lateinit var socket: SSLSocket
    /**
     * Public and replaced after each successful handshake; both streams stay null if no connection
     * has ever been made.
     */
    var outputStream: BufferedOutputStream? = null
    var inputStream: BufferedInputStream? = null
    /**
     * ListenTask checks this only between reads, so a read that is already blocked ends when the
     * socket closes, not when this flag changes.
     */
    private var closed: Boolean = false
    private var connectThread: Thread? = null
    private val TAG = "[Registration]"

    /**
     * The connecting flag is set before the thread starts, so ConnectTask's failure path can tell
     * that it still owns the error report.
     */
    private fun connect() {
        PreferenceStore.instance.setConnecting(true)
        connectThread = Thread(ConnectTask)
        connectThread!!.start() // Start the thread

    }

    fun start(context: Context) {
        this.context = context
        connect()
    }

    /**
     * start must have run first, otherwise connectThread is null and the !! throws; a thread that
     * has already finished is left alone.
     */
    fun cancelConnect() {
        val thread = connectThread!!
        if (thread.isAlive) {
            thread.interrupt()
        }
    }

    /**
     * Returns at once; the streams and socket are closed on a separate thread, so they may still
     * be open right after this call.
     */
    fun close() {
        closed = true
        /*
        * Close the socket in a thread.
        * */
        CloseTask().start()
    }

    fun listen() {
        /*
        * Client listens for incoming messages and hands each one
        * to the activity that is currently the context.
        * */
        Logger.log(TAG, "Listening for messages")
        // Reset here so that a listener started after an earlier close is not stopped at its first
        // loop check.
        closed = false
        ListenTask().start()
    }

    private object ConnectTask : Runnable {
        override fun run() {
            val title = context!!.getString(R.string.er2Title)
            val desc = context!!.getString(R.string.er2Desc)
            var errorMessage = ""
            try {
                // The server certificate is checked against the pinned one after the handshake
                val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
                    @SuppressLint("TrustAllX509TrustManager")
                    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                    @SuppressLint("TrustAllX509TrustManager")
                    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                })
                val sslContext: SSLContext = SSLContext.getInstance("TLS")
                sslContext.init(null, trustAllCerts, null)
                val sf = sslContext.socketFactory
                // The plain Socket is opened first and then layered with TLS; the true argument
                // makes closing the SSL socket also close the underlying one.
                socket = sf.createSocket(Socket(PreferenceStore.instance.hostAddress, AppConstants.JsonKeys.serverPort()), PreferenceStore.instance.hostAddress, AppConstants.JsonKeys.serverPort(), true) as SSLSocket
                socket.startHandshake()

                val encodedCert : String? = PreferenceStore.instance.getCertFingerprint(socket)
                // A missing stored fingerprint is treated the same way as a mismatch.
                val globalEncodedCert = PreferenceStore.instance.certNum ?: throw CertificateException()

                // The comparison ignores case, so a stored "ab12" matches a received "AB12".
                if(encodedCert!!.compareTo(globalEncodedCert!!, true) != 0)
                    throw CertificateException()

                PreferenceStore.instance.saveServerCertificates(socket)
                PreferenceStore.instance.logCertificates(socket)
                PreferenceStore.instance.logSocketInfo(socket)
                inputStream = BufferedInputStream(socket.inputStream)
                outputStream = BufferedOutputStream(socket.outputStream)
                // The listener starts before the registration message is sent, so the reply cannot
                // arrive while nothing is reading.
                listen()
                ByodLogger.INSTANCE.send(MessageIds.registration(), PreferenceStore.instance.sessionToken)

            } catch (e: UnknownHostException) {
                errorMessage = "Unknown host"
                e.printStackTrace()
            } catch (e: IOException) {
                errorMessage = "Server Not Reachable"
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                errorMessage = "No such algorithm error"
                e.printStackTrace()
            } catch(e: CertificateException){
                errorMessage = "certificate missing / mismatch error"
                e.printStackTrace()
            }
            // An empty string means the try block finished; every caught exception sets a
            // non-empty message.
            if (errorMessage.isNotEmpty()) {
                Logger.log(TAG, errorMessage)
                // If the connecting flag was already cleared, the failure is only logged, with no
                // close and no dialog.
                if (PreferenceStore.instance.isConnecting()) {
                    PreferenceStore.instance.setConnecting(false)
                    // The socket may never have been assigned here, for example when the host is
                    // unknown; CloseTask then fails inside its catch and only logs.
                    close()
                    /*
                    * The error message is only displayed when the context
                    * is the authentication screen.*/
                    if (context is AuthenticationActivity) {
                        (context as AuthenticationActivity).showErrorDialog(context as AuthenticationActivity, title, desc)
                    }

                }
            }
        }
    }

    class CloseTask : Thread() {
        override fun run() {
            try {
                if (inputStream != null) {
                    inputStream!!.close()
                }

                if (outputStream != null) {
                    outputStream!!.close()
                }
                // Closing the socket also unblocks a pending ListenTask read, which then exits
                // through its IOException handler.
                socket.close()
                Logger.log(TAG,"Registration socket closed")

            } catch (e: Exception) {
                e.printStackTrace()
                Logger.log(TAG,"Problem in closing down the sockets")
            }

        }
    }

    class ListenTask : Thread() {
        override fun run() {
            try {
                val buffer = ByteArray(AppConstants.JsonKeys.bufferSize())
                val received = ByteArrayOutputStream()
                // read returns -1 at end of stream, and the loop condition treats that as a stop,
                // just as it does the closed flag.
                var bytesRead: Int = inputStream!!.read(buffer)
                while (!closed && bytesRead > 0) {
                    // A message may span reads and one read may hold several: each complete JSON
                    // object is handled on its own.
                    received.write(buffer, 0, bytesRead)
                    for (json in Utilities.takeJsonObjects(received)) {
                        // A malformed object is logged and skipped, and the loop goes on reading.
                        try {
                            val payloadReceived = JSONObject(json)
                            Logger.log(TAG, "RECEIVED JSON: ${payloadReceived.toString()}")
                            // A context of any other type gets nothing, and the message is dropped
                            // after logging.
                            when (context) {
                                is AuthenticationActivity -> (context as AuthenticationActivity).handleServerMessage(payloadReceived)
                                is SeatsActivity -> {
                                    (context as SeatsActivity).onNotificationReceived(payloadReceived)
                                }
                                is ClimateActivity -> (context as ClimateActivity).handleJsonMessage(payloadReceived)
                                is DeviceNameActivity -> (context as DeviceNameActivity).handleNameResponse(payloadReceived)
                            }

                        } catch (e:JSONException) {
                            e.printStackTrace()
                            Logger.log(TAG,"JSON formation Exception")
                        }
                    }
                    bytesRead = inputStream!!.read(buffer)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.log(TAG,"Socket IO Exception")
            } catch(e: NumberFormatException){
                e.printStackTrace()
                Logger.log(TAG,"JSON data format incorrect")
            }

        }
    }
}
