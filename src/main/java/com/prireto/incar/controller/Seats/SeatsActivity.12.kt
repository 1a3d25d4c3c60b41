package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.Logger

class SeatsActivity : BaseActivity() , f.b , f.c{

	private lateinit var context: Context

	private var leftPanel: FrameLayout? = null
	private var rightPanel: FrameLayout? = null
	private var powerIcon: ImageView? = null
	private var statusText: TextView? = null

	private var seatSide:  AppConstants.SeatSide? = null
	private var activeMode: AppConstants.SeatChangeEvent? = null

	lateinit var seekBar: SeekBar

	lateinit var seatBitmap: Bitmap
	lateinit var canvas: Canvas
	lateinit var markers: ImageView

	// Counts down the waiting command; when it runs out the last confirmed state is restored.
	fun handleWaitingCommand(commandId: Int) {
		runOnUiThread {
			Handler().postDelayed({
				var timeout = 0
				var vehicleId = 0
				// Each entry holds (vehicleId, remaining count). A missing entry becomes -1, so it
				// and a stored 0 both end up in the "not a waiting command" branch.
				if (CommandSender.pendingCallbacks[commandId] != null) {
					timeout = CommandSender.pendingCallbacks[commandId]!!.second
					vehicleId = CommandSender.pendingCallbacks[commandId]!!.first
				} else {
					timeout = -1
				}

				if (timeout > 0) {
					// The count drops by one per call, and this method never re-posts itself. For
					// example, a stored 3 becomes 2 with no rollback, and a stored 1 becomes 0 and
					// triggers the rollback. The 0 left behind makes later calls for this id do
					// nothing.
					CommandSender.pendingCallbacks[commandId] = IntPair(vehicleId, timeout - 1)
					if (timeout == 1) {
						Logger.log(TAG, "$commandId waiting command was in the queue")
						Utilities.trackEvent(AppConstants.EventType.COMMAND_FAILURE)

						val command = commandId
						when {
							// For each command, the field on the chosen side is copied back from
							// its paired last-known object. Side values other than left or right
							// are ignored.
							command == ClimateConstants.MessageIds.massagePower() -> {
								//Massage power
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									leftMassage!!.powered = centerMassage!!.powered
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									rightMassage!!.powered = rearMassage!!.powered
								}
							}
							command == ClimateConstants.MessageIds.massageProgram() -> {
								//Massage program
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									leftMassage!!.program = centerMassage!!.program
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									rightMassage!!.program = rearMassage!!.program
								}
							}
							command == ClimateConstants.MessageIds.massageZone() -> {
								//Massage zone
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									leftMassage!!.zone = centerMassage!!.zone
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									rightMassage!!.zone = rearMassage!!.zone
								}
							}
							command == ClimateConstants.MessageIds.massageIntensity() -> {
								//Massage intensity
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									leftMassage!!.intensity = centerMassage!!.intensity
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									rightMassage!!.intensity = rearMassage!!.intensity
								}
							}
							command == ClimateConstants.MessageIds.temperaturePower() -> {
								//Temperature power
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									temperature!!.powered = centerTemp!!.powered
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									this@SeatsActivity.rearTemp!!.powered = leftTemp!!.powered
								}
							}
							command == ClimateConstants.MessageIds.temperatureIntensity() -> {
								//Temperature intensity
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									temperature!!.intensity = centerTemp!!.intensity
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									this@SeatsActivity.rearTemp!!.intensity = leftTemp!!.intensity
								}
							}
							command == ClimateConstants.MessageIds.temperatureMode() -> {
								//Temperature mode
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									temperature!!.mode = centerTemp!!.mode
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									this@SeatsActivity.rearTemp!!.mode = leftTemp!!.mode
								}
							}
							command == ClimateConstants.MessageIds.temperatureArmRest() -> {
								//Temperature arm rest
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									temperature!!.armRest = centerTemp!!.armRest
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									this@SeatsActivity.rearTemp!!.armRest = leftTemp!!.armRest
								}
							}
							command == ClimateConstants.MessageIds.temperatureCalfRest() -> {
								//Temperature calf rest
								if (vehicleId == AppConstants.JsonKeys.leftSide()) {
									temperature!!.calfRest = centerTemp!!.calfRest
								} else if (vehicleId == AppConstants.JsonKeys.rightSide()) {
									this@SeatsActivity.rearTemp!!.calfRest = leftTemp!!.calfRest
								}
							}
							command == ClimateConstants.MessageIds.temperaturePocketMap() -> {
								//Temperature Pocket Map
								if (Utilities.isLeftSideSelected()) {
									temperature!!.setPocketMap(centerTemp!!.pocketMap)
								} else if (Utilities.isRightSideSelected()) {
									this@SeatsActivity.rearTemp!!.setPocketMap(leftTemp!!.pocketMap)
								}
							}
							command == ClimateConstants.MessageIds.seatConfiguration() -> //Seat configuration
								setSeatConfig(seatInfo)
						}

						// Redraws once after whichever field was restored.
						refreshViews()
					} else {
						Logger.log(TAG, "There are multiple waiting commands in the queue")
					}
				} else {
					Logger.log(TAG, "$commandId is not a waiting command")
				}
			}, AppConstants.JsonKeys.waitingCommandDelay())
		}
	}

	override fun onCommandTimeout(commandId: Int) {
		// Acknowledges every command id the same way; the id is not checked.
		CommandControl.markReceived()
	}

	override fun onDemoModeEnter() {
		// All of the following is skipped when authentication is still required.
		if (!PreferenceStore.needsAuthentication()) {
			// The exit query is sent before disconnecting, while the connection is still open.
			CommandSender.sendQuery(ClimateConstants.MessageIds.exitSeats())
			CommandControl.disconnect()

			// Any side other than LEFT, including null, is saved as the right side.
			if (seatSide == AppConstants.SeatSide.LEFT) {
				PreferenceStore.putInt(AppConstants.JsonKeys.seatSideKey(), AppConstants.JsonKeys.leftSide())
			} else {
				PreferenceStore.putInt(AppConstants.JsonKeys.seatSideKey(),
						AppConstants.JsonKeys.rightSide())
			}

			// Only massage and temperature modes are saved; otherwise the stored mode stays as it
			// was.
			if (activeMode == AppConstants.SeatChangeEvent.MASSAGE) {
				PreferenceStore.putInt(AppConstants.JsonKeys.seatModeKey(), AppConstants.JsonKeys.massageModeValue())
			} else if (activeMode == AppConstants.SeatChangeEvent.TEMPERATURE) {
				PreferenceStore.putInt(AppConstants.JsonKeys.seatModeKey(), AppConstants.JsonKeys.temperatureModeValue())
			}
		}
	}

	override fun onBackPressed() {
		// The default back handling runs before either branch below.
		super.onBackPressed()
		if (PreferenceStore.needsAuthentication()) {
			startActivity(Intent(this@SeatsActivity, AuthenticationActivity::class.java))
			finish()
		} else {
			// State is saved and the activity finished only if the user confirms.
			Utilities.showConfirmDialog(context, getString(R.string.app_name),
					getString(R.string.Quit), positiveAction = {
				onDemoModeEnter()
				finish()
			})
		}
	}

}
