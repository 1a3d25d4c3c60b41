/*
 * Builds JSON command messages and writes them to the shared CommandControl.outputStream, running
 * each message build on its own thread. Every message carries the session id, the command id, a
 * source, a type and a position, and some also carry data. Sending is throttled: each write turns
 * `enabled` off for 50 ms, and a string sent during that pause goes to `queue`. When the timer
 * fires it sends one queued item, which starts another pause, so the queue drains one item per
 * tick. Value commands also record a per-id count in pendingCallbacks and notify the calling Seats
 * or Climate screen, and demo mode blocks only these value commands.
 */
package com.prireto.incar.controller.command

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.SparseArray
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import org.json.JSONObject
import java.util.Timer

@SuppressLint("StaticFieldLeak")
object CommandSender {

    private val TAG = "[CnCSendCmd]"

    /**
     * False while a 50 ms pause is running; in this code only disableTemporarily and its timer
     * task change it.
     */
    var enabled = true
    /**
     * Strings waiting for a pause to end; only index 0 is ever flushed here, so they go out in the
     * order they were added.
     */
    var queue: ArrayList<String> = ArrayList<String>()

    var activity: Activity? = null

    /**
     * Keyed by command index; each entry holds the seat position from the latest send and how many
     * sends of that index have been recorded. The send threads write to it without holding this
     * object's lock.
     */
    var pendingCallbacks: SparseArray<IntPair> = SparseArray<IntPair>()

    // Sends right away unless a previous send is still within its 50 ms pause; then it is queued
    // (the send threads and the pause timer take turns, so no send in a burst is lost)
    @Synchronized
    fun sendRaw(data: String) {
        // The pause starts before the write, so any call made within the next 50 ms is queued
        // instead of written.
        if (enabled) {
            disableTemporarily()
            val outputStream = CommandControl.outputStream
            // With no stream the message is logged and dropped rather than queued, although the
            // pause has already started.
            if (outputStream == null) {
                Logger.log(TAG, "ERROR in sending $data")
                return
            }
            synchronized(data) {
                try {
                    outputStream.write(data.toByteArray())
                    outputStream.flush()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            return
        }
        // Strings queued here are sent later by the timer task that disableTemporarily schedules.
        queue.add(data)
    }

    /**
     * Queries skip the demo-mode check and record nothing in pendingCallbacks; building and
     * sending happen on a new thread, so the caller never waits on the stream.
     */
    fun sendQuery(commandId: Int) {
        val sendQueryCommandThread = SendQueryCommandThread(commandId)
        sendQueryCommandThread.start()
    }

    fun sendSeatQuery(commandId: Int, seatPosition: Int) {
        val sendSeatQueryCommandThread = SendSeatQueryCommandThread(commandId, seatPosition)
        sendSeatQueryCommandThread.start()
    }

    /**
     * Sent with position 0 and the string as data; there is no demo check, range check or pending
     * entry.
     */
    fun sendString(commandId: Int, data: String) {
        val sendStringCommandThread = SendStringCommandThread(commandId, data)
        sendStringCommandThread.start()
    }

    /**
     * Accepts ids 1000 to 1032 and seats 0 to 2; id 1040, for example, is rejected here although
     * sendIntCommand accepts it. Demo mode returns before any check, so nothing is logged.
     */
    fun sendDoubleCommand(context: Context?, commandId: Int, seatPosition: Int, value: Double) {
        if (PreferenceStore.instance.isDemoMode) {
            return
        }
        if (commandId in 1000..1032) {
            if (seatPosition in 0..2) {
                val sendSeatDoubleCommandThread = SendSeatDoubleCommandThread(commandId, seatPosition, value, context)
                sendSeatDoubleCommandThread.start()
                return
            }
            Logger.log(TAG, "Seat position out of range")
            return
        }
        Logger.log(TAG, "Command Id out of range")
    }

    /**
     * Same gatekeeping as sendDoubleCommand but with the wider id range 1000 to 1050.
     */
    fun sendIntCommand(context: Context?, commandId: Int, seatPosition: Int, value: Int) {
        if (PreferenceStore.instance.isDemoMode) {
            return
        }
        if (commandId in 1000..1050) {
            if (seatPosition in 0..2) {
                val sendSeatIntCommandThread = SendSeatIntCommandThread(commandId, seatPosition, value, context)
                sendSeatIntCommandThread.start()
                return
            }
            Logger.log(TAG, "Seat position out of range")
            return
        }
        Logger.log(TAG, "Command Id out of range")
    }

    /**
     * Sends the int message, then records the pending entry, then tells the screen. Because the
     * entry is stored before handleWaitingCommand is called, the screen is passed an index that is
     * already in pendingCallbacks.
     */
    private class SendSeatIntCommandThread(private val commandId: Int, private val seatPosition: Int, private val value: Int, private val context: Context?) : Thread() {
        override fun run() {
            val jsonObject = JSONObject()
            synchronized(jsonObject) {
                try {
                    jsonObject.put(AppConstants.JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
                    jsonObject.put(AppConstants.JsonKeys.commandIdKey(), commandId)
                    jsonObject.put(AppConstants.JsonKeys.sourceKey(), AppConstants.JsonKeys.sourceValue())
                    jsonObject.put(AppConstants.JsonKeys.typeKey(), AppConstants.JsonKeys.intType())
                    jsonObject.put(AppConstants.JsonKeys.positionKey(), seatPosition)
                    jsonObject.put(AppConstants.JsonKeys.dataKey(), value)
                    val str = jsonObject.toString()
                    Logger.log(TAG, "SENT: $str")
                    sendRaw(str)

                    var commandIndex = commandId
                    // Vent-off commands are tracked under the vent-on id, so both share the air
                    // distribution entry.
                    if (commandId == ClimateConstants.MessageIds.ventOff()) {
                        commandIndex = ClimateConstants.MessageIds.ventOn()
                    }

                    // The first send of an index stores count 1. A second send before the entry is
                    // removed reads 1 and stores 2, and the seat is replaced by the newer one.
                    var count = 1
                    if (pendingCallbacks[commandIndex] != null) {
                        val intPair = pendingCallbacks.get(commandIndex)
                        count = 1 + intPair.second!!
                    }
                    pendingCallbacks.put(commandIndex, IntPair(seatPosition, count))

                    // Only a SeatsActivity or ClimateActivity context is notified; a null context
                    // or any other kind skips this step.
                    if (context != null) {
                        if (context is SeatsActivity) {
                            val seatsActivity = context
                            seatsActivity.handleWaitingCommand(commandIndex)
                        } else if (context is ClimateActivity) {
                            val climateActivity = context
                            climateActivity.handleWaitingCommand(commandIndex)
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * Same flow as the int thread, except that the value is stored as a double and the entry is
     * keyed by commandId itself, with no vent remapping.
     */
    private class SendSeatDoubleCommandThread(private val commandId: Int, private val seatPosition: Int, private val value: Double, private val context: Context?) : Thread() {
        override fun run() {
            val jsonObject = JSONObject()
            synchronized(jsonObject) {
                try {
                    jsonObject.put(AppConstants.JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
                    jsonObject.put(AppConstants.JsonKeys.commandIdKey(), commandId)
                    jsonObject.put(AppConstants.JsonKeys.sourceKey(), AppConstants.JsonKeys.sourceValue())
                    jsonObject.put(AppConstants.JsonKeys.typeKey(), AppConstants.JsonKeys.intType())
                    jsonObject.put(AppConstants.JsonKeys.positionKey(), seatPosition)
                    jsonObject.put(AppConstants.JsonKeys.dataKey(), value)
                    val str = jsonObject.toString()
                    Logger.log(TAG, "SENT: $str")
                    sendRaw(str)

                    var count = 1
                    if (CommandSender.pendingCallbacks[commandId] != null) {
                        val intPair = CommandSender.pendingCallbacks.get(commandId)
                        count = 1 + intPair.second!!
                    }
                    CommandSender.pendingCallbacks.put(commandId, IntPair(seatPosition, count))
                    if (context != null) {
                        if (context is SeatsActivity) {
                            val seatsActivity = context
                            seatsActivity.handleWaitingCommand(commandId)
                        } else if (context is ClimateActivity) {
                            val climateActivity = context
                            climateActivity.handleWaitingCommand(commandId)
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * Query message with no data key and a fixed position of 0.
     */
    private class SendQueryCommandThread(private val commandId: Int) : Thread() {
        override fun run() {
            val jsonObject = JSONObject()
            synchronized(jsonObject) {
                try {
                    jsonObject.put(AppConstants.JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
                    jsonObject.put(AppConstants.JsonKeys.commandIdKey(), commandId)
                    jsonObject.put(AppConstants.JsonKeys.sourceKey(), AppConstants.JsonKeys.sourceValue())
                    jsonObject.put(AppConstants.JsonKeys.typeKey(), AppConstants.JsonKeys.queryType())
                    jsonObject.put(AppConstants.JsonKeys.positionKey(), 0)
                    val str = jsonObject.toString()
                    Logger.log(TAG, "SENT: $str")
                    sendRaw(str)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * Like SendQueryCommandThread, but it carries the caller's seat position.
     */
    private class SendSeatQueryCommandThread(private val commandId: Int, private val seatPosition: Int) : Thread() {
        override fun run() {
            val jsonObject = JSONObject()
            synchronized(jsonObject) {
                try {
                    jsonObject.put(AppConstants.JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
                    jsonObject.put(AppConstants.JsonKeys.commandIdKey(), commandId)
                    jsonObject.put(AppConstants.JsonKeys.sourceKey(), AppConstants.JsonKeys.sourceValue())
                    jsonObject.put(AppConstants.JsonKeys.typeKey(), AppConstants.JsonKeys.queryType())
                    jsonObject.put(AppConstants.JsonKeys.positionKey(), seatPosition)
                    val str = jsonObject.toString()
                    Logger.log(TAG, "SENT: $str")
                    sendRaw(str)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    private class SendStringCommandThread(private val commandId: Int, private val data: String) : Thread() {
        override fun run() {
            val jsonObject = JSONObject()
            synchronized(jsonObject) {
                try {
                    jsonObject.put(AppConstants.JsonKeys.sessionKey(), PreferenceStore.instance.sessionId())
                    jsonObject.put(AppConstants.JsonKeys.commandIdKey(), commandId)
                    jsonObject.put(AppConstants.JsonKeys.sourceKey(), AppConstants.JsonKeys.sourceValue())
                    jsonObject.put(AppConstants.JsonKeys.typeKey(), AppConstants.JsonKeys.stringType())
                    jsonObject.put(AppConstants.JsonKeys.dataKey(), data)
                    jsonObject.put(AppConstants.JsonKeys.positionKey(), 0)
                    val str = jsonObject.toString()
                    Logger.log(TAG, "SENT: $str")
                    sendRaw(str)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    // Pauses sending for 50 ms, then sends the first queued command, if any
    fun disableTemporarily() {
        // Cleared before the timer is scheduled, so sendRaw queues from this point on.
        enabled = false
        // The task reopens sending and sends at most one queued item. That send calls
        // disableTemporarily again, so three queued strings go out over about three ticks of 50
        // ms.
        val actionTimerTask = ActionTimerTask {
            synchronized(this) {
                enabled = true
                if (queue.isNotEmpty()) {
                    flushQueueItem(0)
                }
            }
        }
        // A new Timer is created for every pause.
        Timer().schedule(actionTimerTask, 50L)
    }

    @Synchronized
    fun flushQueueItem(queueIndex: Int) {
        Logger.log(TAG, "Sending from queue $queueIndex")
        if (enabled) {
            disableTemporarily()
            val queueItem = queue[queueIndex]
            val outputStream = CommandControl.outputStream
            if (outputStream == null) {
                Logger.log(TAG, "ERROR in sending $queueItem")
                return
            }
            synchronized(queueItem) {
                try {
                    outputStream.write(queueItem.toByteArray())
                    outputStream.flush()
                    queue.removeAt(queueIndex)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            return
        }
    }
}
