/*
 * Lets the user rename the device by showing the stored name in a text field, sending an edited
 * name as a command and reporting whether it was saved. The edit button unlocks and focuses the
 * field, and the Done action sends the name, shows the progress bar, sets the shared isWaiting
 * flag and schedules a timeout. handleNameResponse takes the reply: on success it stores the
 * pending name, otherwise it restores the stored one. The timeout acts only while isWaiting is
 * still set, and every reply path clears that flag. CommandSender holds this activity only between
 * onResume and onPause.
 */
package com.prireto.incar.controller.Activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.json.JSONException
import org.json.JSONObject

class DeviceNameActivity : BaseActivity() {
    /**
     * Name sent by the latest Done action; it is written to preferences only when a success reply
     * arrives, so until then the stored name stays the old one.
     */
    private var pendingName: String = ""
    /**
     * A new handler is made for each send on the main looper; keeping it lets the next send and
     * onDestroy cancel a pending timeout.
     */
    private var handler: Handler? = null
    private lateinit var context: Context
    private var nameEditText: EditText? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devicename)
        val devicename = this.getString(R.string.DeviceName)
        this.setToolbarTitle(devicename)
        this.context = this
        CommandControl.setContext(this.context)
        progressBar = findViewById(R.id.progressBar)
        // The field starts with the last name confirmed by the device, the same value every
        // failure path restores.
        val originalName = PreferenceStore.instance.readString(AppConstants.deviceNameKey)
        nameEditText = findViewById(R.id.friendlyName)
        nameEditText!!.setText(originalName)
        nameEditText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true
                    val friendlyName = v?.text.toString()
                    // Blank or whitespace-only input, such as "   ", is rejected with a dialog and
                    // the field is reset to the stored name; nothing is sent and no timeout is
                    // scheduled.
                    if (friendlyName.isBlank()) {
                        Utilities.showOkDialog(context as DeviceNameActivity, getString(R.string.DeviceName), getString(R.string.Valid))
                        nameEditText!!.setText(PreferenceStore.instance.readString(AppConstants.deviceNameKey))
                    } else {
                        pendingName = friendlyName
                        CommandSender.sendString(MessageIds.deviceNameMessageId, pendingName)
                        nameEditText!!.setBackgroundColor(Color.parseColor("#303439"))
                        progressBar!!.visibility = View.VISIBLE
                        // The flag is set before the timeout is posted, so the runnable can tell
                        // whether a reply already arrived.
                        PreferenceStore.instance.isWaiting = true
                        // An earlier name's timeout is dropped, so the wait starts again for this one.
                        handler?.removeCallbacksAndMessages(null)
                        handler = Handler(Looper.getMainLooper())
                        // Report a failure if no response arrived before the timeout
                        handler!!.postDelayed(object : Runnable {
                            override fun run() {
                                // A reply that came first has cleared the flag in
                                // handleNameResponse, so this branch then does nothing.
                                if (PreferenceStore.instance.isWaiting) {
                                    PreferenceStore.instance.isWaiting = false
                                    progressBar!!.visibility = View.GONE
                                    Utilities.showMessageDialog(context, getString(R.string.Failure))
                                    nameEditText!!.setText(PreferenceStore.instance.readString(AppConstants.deviceNameKey))
                                }
                            }
                        }, AppConstants.delayMillis)
                    }
                }
                // Actions other than Done return false and are left to the default editor
                // handling.
                return handled
            }
        })
        val editName : Button = findViewById(R.id.editName)
        editName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Green marks the field as being edited; a successful send switches it back to the
                // dark background.
                nameEditText!!.setBackgroundColor(resources.getColor(R.color.green))
                nameEditText!!.selectAll()
                imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT)
                // The field must be focusable in touch mode for requestFocusFromTouch to give it
                // focus.
                nameEditText!!.isFocusableInTouchMode = true
                nameEditText!!.requestFocusFromTouch()
                nameEditText!!.requestFocus()
                // The keyboard request is repeated here, with the field now focused, after the
                // first request ran before focus was taken.
                imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT)
                nameEditText!!.isFocusableInTouchMode = true
                nameEditText!!.requestFocusFromTouch()
                nameEditText!!.requestFocus()
            }
        })
    }

    /**
     * Handles the reply to a name change. UI work is posted with runOnUiThread, so this may be
     * called from any thread. Replies of any other type are ignored. A missing type key throws
     * JSONException and a missing result reads as 0; both are treated as a failure.
     */
    fun handleNameResponse(msgObj: JSONObject) {
        try {
            // getInt throws JSONException when the id key is absent, which sends control to the
            // catch block.
            val messageId = msgObj.getInt(AppConstants.JsonKeys.commandIdKey())
            val res= msgObj.optInt(AppConstants.resultKey)
            if (messageId == MessageIds.deviceNameMessageId) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        PreferenceStore.instance.isWaiting = false
                        // Any result other than successCode counts as failure, including 0 from a
                        // missing result key.
                        if(res != AppConstants.successCode) {
                            progressBar!!.visibility = View.GONE
                            Utilities.showMessageDialog(context, getString(R.string.Failure))
                            nameEditText!!.setText(PreferenceStore.instance.readString(AppConstants.deviceNameKey))
                        }
                        else {
                            // This is the only place the new name is persisted, and it uses the
                            // value from the most recent send.
                            PreferenceStore.instance.writeString(AppConstants.deviceNameKey, pendingName)
                            progressBar!!.visibility = View.GONE
                            Utilities.showMessageDialog(context, getString(R.string.Saved))
                            Utilities.trackEvent(AppConstants.EventType.DEVICE_NAME_CHANGE)
                        }
                    }
                })
            }
        } catch (e: JSONException) {
            // Clearing the flag here stops a pending timeout from showing a second failure dialog
            // for the same send.
            PreferenceStore.instance.isWaiting = false
            PreferenceStore.AppLogger.INSTANCE.error(TAG, "JSON Exception: ${e.message}")
            runOnUiThread(object : Runnable {
                override fun run() {
                    progressBar!!.visibility = View.GONE
                    Utilities.showMessageDialog(context, getString(R.string.Failure))
                    nameEditText!!.setText(PreferenceStore.instance.readString(AppConstants.deviceNameKey))
                }
            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The active screen is reset before the activity finishes.
        Utilities.resetActiveScreen()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (handler != null)
            // Removes a pending timeout so it cannot touch this activity's views after
            // destruction.
            handler!!.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Utilities.trackScreenView(this, AppConstants.ScreenId.DEVICENAME_SCREEN)
        // The activity is registered again on every resume, because onPause clears it.
        CommandSender.activity = this
        CommandControl.setContext(this)
        Utilities.setCurrentActivity(this)
    }

    override fun onPause() {
        super.onPause()
        CommandSender.activity = null
    }
    companion object {
        /**
         * Log tag used when a reply cannot be parsed.
         */
        private var TAG = "[Device Name]"
    }

}
