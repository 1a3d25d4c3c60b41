/*
 * Bridges a paired wearable and the vehicle connection. Messages that arrive on /message_path are
 * checked against the stored registration key: the first one from a registered phone opens a
 * CommandControl session and starts a keep-alive timer, and later ones are stamped with the
 * session id and passed on through CommandSender. Replies from the vehicle reach onJsonReceived,
 * which either records a keep-alive answer or relays the JSON back to the watch. Every reply or
 * error for the watch goes through sendMessage, which starts a MessageSenderThread that sends to
 * each connected node over the shared GoogleApiClient built in onCreate.
 */
package com.prireto.incar.controller.Service

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import com.prireto.incar.crypto.PreferenceStore
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.net.Socket
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.SSLSocket

class ListenerService : WearableListenerService(),
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var appContext: Context? = null
    private var socket: SSLSocket? = null
    /**
     * Must be set before startListening runs, because the reader thread dereferences it with !!.
     */
    private var inputStream : BufferedInputStream? = null
    /**
     * Holds the single active ping timer; startTimer replaces it and onDestroy cancels it.
     */
    private var timer: Timer? = null

    init {
        Logger.log(TAG, "Listener Service started")
    }

    companion object {
        private var TAG: String = "[Device]"
        /**
         * registered, existingUser, apiClient and lastPingTime live in the companion, so every
         * instance of the service shares them, and they outlive a destroyed instance for as long
         * as the process runs.
         */
        private var registered = false
        private var existingUser = false
        private var apiClient: GoogleApiClient? = null
        private val debugEnabled = false
        private  var lastPingTime: Long = 0
    }


    override fun onConnected(bundle: Bundle?) {
        // Sent each time the client connects, as a greeting to every connected node.
        val sendMessageThread: Thread = MessageSenderThread("/message_path", "Hello wearable\n from Listener Service")
        sendMessageThread.start()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path == "/message_path") {

            val messageReceivedAsJsonString: ByteArray = messageEvent.data
            val message = String(messageReceivedAsJsonString, Charset.forName("UTF-8"))
            Logger.log(TAG, "Message received on device is: " + message)

            var errorMessage = ""
            var errorExists = true

            // The first message from a phone with a stored key is spent on opening the session and
            // is not itself forwarded to the vehicle. For example, message one starts the session
            // thread and gets no direct answer. Message two is then processed if registered is
            // true, or answered with ERROR, NOT REGISTERED if the thread has not set it yet.
            if (!existingUser) {
                // The stored registration key is read on each message until found. An empty value,
                // compared ignoring case, counts as a new user.
                existingUser = if (PreferenceStore.instance.readString(JsonKeys.encryptedTokenKey()).equals("", true)) {
                    Logger.log(TAG, "NEW USER")
                    false
                } else {
                    Logger.log(TAG, "EXISTING USER")
                    true
                }

                if (existingUser) {
                    try {
                        // The socket is opened off the calling thread. Connection failures are
                        // reported by CommandControl's connector thread through sendMessage.
                        val sessionThread = object : Thread() {
                            override fun run() {

                                try {
                                    CommandControl.start(this@ListenerService)
                                    registered = true
                                    if (!registered) {
                                        sendMessage("ERROR, AUTHENTICATION FAILURE")
                                    } else {
                                        // CommandControl's reader hands the vehicle's JSON to onJsonReceived, so
                                        // only the ping timer starts here, not a second reader of the socket.
                                        startTimer()
                                        CommandSender.sendQuery(ClimateConstants.MessageIds.seatQueryId())
                                    }
                                } catch (se: Exception) {
                                    se.printStackTrace()
                                    sendMessage("ERROR, SERVER NOT REACHABLE")
                                }
                            }
                        }
                        sessionThread.start()
                        // Cleared before the thread has run, so any failure inside the thread is
                        // reported by the thread itself rather than by the check below.
                        errorExists = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                        errorMessage = "ERROR, DECRYPT EXCEPTION"
                    }
                } else {
                    // existingUser stays false, so the next message reads the key again.
                    errorMessage = "ERROR, DEVICE NOT REGISTERED"
                }

            } else {
                if (registered) {

                    processMessage(message)
                    errorExists = false
                } else {
                    errorMessage = "ERROR, NOT REGISTERED"
                }
            }

            if (errorExists) {
                sendMessage(errorMessage)
            }
        } else {
            super.onMessageReceived(messageEvent)
        }

    }

    private fun processMessage(receivedMsg: String) {
        // The watch's JSON goes to the vehicle under this phone's session header.
        try {
            // Throws JSONException unless the text is a JSON object; a session key already in the
            // message is overwritten with the current session id.
            val msgObj = JSONObject(receivedMsg).put(JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
            CommandSender.sendRaw(msgObj.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            sendMessage("ERROR, JSON Exception")
        }
    }

    /**
     * Can be called from any thread, since the actual send runs on a new MessageSenderThread and
     * callers never wait on the wearable API.
     */
    fun sendMessage(message : String){
        val sendMessageThread : Thread = MessageSenderThread( "/message_path", message)
        sendMessageThread.start()
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    inner class MessageSenderThread ( private val path : String, private val message : String) : Thread() {

        override fun run() {
            /*Retrieve all connected nodes then send message to each of them.*/
            var nodes : NodeApi.GetConnectedNodesResult = Wearable.NodeApi.getConnectedNodes(apiClient).await()
            for (node : Node in nodes.nodes) {
                var result : MessageApi.SendMessageResult = Wearable.MessageApi
                        .sendMessage(apiClient, node.id, path, message.toByteArray(Charset.forName("UTF-8"))).await()
                if (result.status.isSuccess) {
                    Logger.log(TAG, "Message: {" + message + "} sent to: " + node.displayName)
                }
                else {
                    // Log an error
                    Logger.log(TAG, "ERROR: failed to send Message")
                }
            }
        }
    }

    fun onJsonReceived(msgObj: JSONObject) {
        // A keep-alive reply answers the ping timer; everything else goes to the watch.
        if (msgObj.optInt(JsonKeys.commandIdKey()) == ClimateConstants.MessageIds.COMMAND_RESPONSE) {
            // This timestamp is what each timer tick compares against the keep-alive timeout.
            lastPingTime = System.currentTimeMillis()
        } else {
            sendMessage(msgObj.toString())
        }
    }

    fun startTimer(){
        // A timer from an earlier start stops, so only one pings.
        timer?.cancel()
        timer = Timer()
        lastPingTime = System.currentTimeMillis()
        // Fires at once and then every keepAliveIntervalMs; because lastPingTime was just reset,
        // the first tick never reports a disconnect.
        timer!!.schedule(
                object : TimerTask() {
                    override fun run() {
                    val currTime = System.currentTimeMillis()
                    val diff = currTime - lastPingTime

                    // Once the gap exceeds the timeout, the error repeats on every tick until a
                    // keep-alive reply refreshes lastPingTime. For example, with the last reply at
                    // time T, any tick after T plus the timeout sends ERROR, SERVER DISCONNECTED.
                    if (diff > JsonKeys.keepAliveTimeoutMs()) {
                        sendMessage("ERROR, SERVER DISCONNECTED")
                        Logger.log(TAG, "PrevTimer = " + lastPingTime + ", Curr Timer = " + currTime + ", Diff = " + diff)
                    }

                    // The query still goes out after a timeout, so a late reply can clear the
                    // condition.
                    CommandSender.sendQuery(ClimateConstants.MessageIds.keepAliveQuery())

                }
        }, 0, JsonKeys.keepAliveIntervalMs())
    }


    /**
     * Resets the keep-alive clock and starts the timer. It then reads the socket stream on a
     * background thread and parses each chunk on a thread of its own.
     */
    fun startListening(){
        lastPingTime = System.currentTimeMillis()

        startTimer()

        val socketListenerThread: Thread = object: Thread() {
            override fun run() {
                try {
                    val buffer: ByteArray = ByteArray(JsonKeys.bufferSize())
                    var bytesRead: Int = inputStream!!.read(buffer)

                    // A read returning -1 at end of stream ends the loop, and debugEnabled being
                    // true would skip the loop entirely.
                    while (!debugEnabled && bytesRead > 0) {
                        // The count is captured for this chunk because bytesRead is overwritten by
                        // the next read.
                        // The bytes are copied here, before that read refills the shared buffer.
                        val chunkLength = bytesRead
                        var finalBuffer: ByteArray = ByteArray(chunkLength)
                        for(i in 0..chunkLength-1) {
                            finalBuffer[i] = buffer[i]
                        }
                        // Each chunk is parsed as one whole JSON object, so a message split across
                        // two reads, or two messages in one read, fails with JSONException and the
                        // watch gets ERROR, JSON Exception. Parse threads run independently, so
                        // onJsonReceived may see chunks out of order.
                        val parseThread: Thread = object : Thread() {
                            override fun run() {
                                val stringJSON = String(finalBuffer, Charset.forName("UTF-8"))
                                synchronized(stringJSON) {
                                    try {
                                        val msg = JSONObject(stringJSON)
                                        Logger.log(TAG, "RECEIVED: " + msg.toString())

                                         onJsonReceived(msg)

                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        sendMessage("ERROR, JSON Exception")
                                    }
                                }
                            }
                        }
                        // The next read starts before this chunk's parse thread does, which works
                        // only because the chunk was already copied out of the shared buffer.
                        bytesRead = inputStream!!.read(buffer)
                        parseThread.start()
                    }

                } catch(ie: IOException) {
                    ie.printStackTrace()
                    sendMessage("ERROR, Socket IO Exception")
                } catch (ne: NumberFormatException) {
                    ne.printStackTrace()
                    sendMessage("ERROR, Incorrect JSON Format")
                }
            }
        }
        socketListenerThread.start()
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this.applicationContext
        // The client is built once per process because it sits in the companion; later instances
        // reuse it and reconnect it if needed.
        if(apiClient == null){
            apiClient = GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if(!apiClient!!.isConnected()) {
            apiClient!!.connect()
        }
    }

    override fun onDestroy() {
        // The ping timer stops with the service.
        timer?.cancel()
        // The shared client is disconnected but kept, so the next onCreate connects the same
        // object again.
        if(apiClient != null && apiClient!!.isConnected()) {
            apiClient!!.disconnect()
        }
        super.onDestroy()
    }
}
