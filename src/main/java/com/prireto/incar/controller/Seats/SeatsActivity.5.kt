package com.prireto.incar.controller.Seats

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Massage.MassageHelp
import com.prireto.incar.controller.Massage.MassageProgramDialog
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureHelp
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SeatChangeEvent
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.Logger

/**
 * This activity loads the layout file for the seats UI
 * The user can interact with this to change settings for user comfort
 */
class SeatsActivity : BaseActivity(),
    f.b_2,
    f.c_2 {
    /** on-screen display of currently selected program **/
    private var programText: TextView? = null
    /** on-screen text shown while the seek bar is being dragged **/
    private var progressText: TextView? = null
    /** zone image of the seat **/
    private var seatImage: ImageView? = null
    /** current massage status of the left seat **/
    private var mLeftMassage: MassageStatus? = null
    /** current temperature settings of the right seat **/
    private var mRightTemp: TemperatureSettings? = null
    /** current temperature settings of the left seat **/
    private var mLeftTemp: TemperatureSettings? = null
    private var heatingState: AppConstants.OnOff? = null
    /** layout to grey out temperature control **/
    private var leftPanel: FrameLayout? = null
    /** layout to grey out massage control **/
    private var massageUnAvailableLayout: FrameLayout? = null
    /** tab icon that switches to temperature control **/
    private var leftIcon: ImageView? = null
    /** tab icon that switches to massage control **/
    private var mDecreaseButton: ImageView? = null
    /** seat image that receives touch gestures **/
    private var centreArmrestImage: ImageView? = null
    /** background image of the seat **/
    private var mBackgroundImage: ImageView? = null
    /** shading of selected side **/
    private var mSeatOverlay: ImageView? = null
    private var drawableHeat: Drawable? = null
    private var drawableDeployed: Drawable? = null
    private var drawableCool: Drawable? = null
    private var drawableBottom: Drawable? = null
    /** on-screen power icon to switch the selected function on or off **/
    private var powerIcon: ImageView? = null
    /** on-screen text shown in demo mode **/
    private var demoModeText: TextView? = null
    /** on-screen text shown when the seats are off **/
    private var statusText: TextView? = null
    private var mResources: Resources? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Assigned in setupViews. Reading it before that throws.
     */
    lateinit var seekBar: SeekBar
    lateinit var markers: ImageView
    /**
     * Assigned in setupViews as a blank bitmap the size of the seat back image.
     */
    lateinit var seatBitmap: Bitmap
    lateinit var canvas: Canvas
    lateinit var backBounds: Rect
    /** currently selected seat, driver or passenger **/
    private var seatSide = AppConstants.SeatSide.LEFT
    /** passes touches on the seat image to the gesture detector **/
    private val touchListener: View.OnTouchListener = View.OnTouchListener { _, event ->
        gestureDetector?.onTouchEvent(event) ?: false
    }

    /**
     * Inflates the seats layout, wires up the temperature, massage, power, program and seek bar
     * controls, and restores the last selected seat side and mode
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        setContentView(R.layout.activity_seats)
        demoModeText = findViewById(R.id.demoMode) as TextView
        if (PreferenceStore.AppLog.isDemoMode()) {
            showMessage(getString(R.string.demoMode))
        }
        leftPanel = findViewById(R.id.tempUnAvailableLayout) as FrameLayout
        massageUnAvailableLayout = findViewById(R.id.massageUnAvailableLayout) as FrameLayout
        leftIcon = findViewById(R.id.temp) as ImageView
        mDecreaseButton = findViewById(R.id.massage) as ImageView
        leftIcon!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(v: View) {
                /** Log screen view for demo or normal modes **/
                if (PreferenceStore.AppLog.isDemoMode()) {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.TEMPERATURE_SCREEN_DEMO)
                } else {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.TEMPERATURE_SCREEN)
                }

                // The help screen opens only while the stored value is empty. Writing "TRUE"
                // straight after means it is shown once.
                if (PreferenceStore.AppLog.getString(JsonKeys.temperatureHelpShown()).equals("", ignoreCase = true)) {
                    Logger.debug(tag, "First start Temperature")
                    val intentHelp = Intent(
                        this@SeatsActivity,
                        TemperatureHelp::class.java
                    )
                    this@SeatsActivity.startActivity(intentHelp)
                    PreferenceStore.AppLog.putString(JsonKeys.temperatureHelpShown(), "TRUE")
                }
                // Set before the refresh so that refreshTemperatureView and later power and seek
                // bar events act on temperature.
                seatPosition = SeatChangeEvent.TEMPERATURE

                refreshTemperatureView()
            }
        })
        mDecreaseButton!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(v: View) {
                /** Log screen view for demo or normal modes **/
                if (PreferenceStore.AppLog.isDemoMode()) {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.MASSAGE_SCREEN_DEMO)
                } else {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.MASSAGE_SCREEN)
                }

                // Same one-time rule as the temperature help, tracked under its own key.
                if (PreferenceStore.AppLog.getString(JsonKeys.massageHelpShown()).equals("", ignoreCase = true)) {
                    Logger.debug(tag, "First start Massage")
                    val intentHelp = Intent(
                        this@SeatsActivity,
                        MassageHelp::class.java
                    )
                    this@SeatsActivity.startActivity(intentHelp)
                    PreferenceStore.AppLog.putString(JsonKeys.massageHelpShown(), "TRUE")
                }
                // Set before the refresh so that later power and seek bar events act on massage.
                seatPosition = SeatChangeEvent.MASSAGE
                refreshMassageView()
            }
        })
        statusText = findViewById(R.id.seatsoff) as TextView
        powerIcon = findViewById(R.id.power) as ImageView
        powerIcon!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(arg0: View) {
                if (seatPosition == SeatChangeEvent.TEMPERATURE) {
                    // Temperature power toggles only when a seat climate mode is available or demo
                    // mode is on. Otherwise the tap does nothing, not even change the icon.
                    if (Utilities.getClimateMode() != ActiveSeatMode.NONE || PreferenceStore.AppLog.isDemoMode()) {

                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            // The stored power flag is flipped first and the icon shows the new
                            // state. The command that follows sends that same new state.
                            if (mLeftTemp!!.powered) {
                                mLeftTemp!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )

                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.leftSeat(),
                                    JsonKeys.powerOff()
                                )
                            } else {
                                mLeftTemp!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.leftSeat(),
                                    JsonKeys.powerOn()
                                )
                            }
                        } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                            if (mRightTemp!!.powered) {
                                mRightTemp!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )

                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.rightSeat(),
                                    JsonKeys.powerOff()
                                )
                            } else {
                                mRightTemp!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.rightSeat(),
                                    JsonKeys.powerOn()
                                )
                            }
                        }
                        refreshTemperatureView()
                    }
                } else if (seatPosition == SeatChangeEvent.MASSAGE) {
                    // Massage power is gated on getClimateEnabled, not on the climate mode used
                    // for temperature.
                    if (Utilities.getClimateEnabled() || PreferenceStore.AppLog.isDemoMode()) {
                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            if (mLeftMassage!!.powered) {
                                mLeftMassage!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.leftSeat(),
                                    JsonKeys.powerOff()
                                )
                            } else {
                                mLeftMassage!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.leftSeat(),
                                    JsonKeys.powerOn()
                                )
                            }
                        } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                            if (mRightMassage!!.powered) {
                                mRightMassage!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.rightSeat(),
                                    JsonKeys.powerOff()
                                )
                            } else {
                                mRightMassage!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.rightSeat(),
                                    JsonKeys.powerOn()
                                )
                            }
                        }
                        refreshMassageView()
                    }
                }
            }

        })
        // This title is replaced below once the starting seat side is known.
        setToolbarTitle(getString(R.string.LeftSeat))
        centreArmrestImage = findViewById(R.id.seats) as ImageView
        // Touches reach this detector through touchListener. Until this line runs, the listener
        // returns false and touches are not consumed.
        gestureDetector = GestureDetector(this, FlingGestureListener())
        centreArmrestImage!!.setOnTouchListener(
            touchListener
        )

        mSeatOverlay = findViewById(R.id.overlay)  as ImageView
        mBackgroundImage = findViewById(R.id.seatbg) as ImageView

        // The decoded seat back image is used only for its width, height and config. seatBitmap
        // starts blank at that size and canvas draws into it.
        val mBitmap = BitmapFactory.decodeResource(mResources, R.drawable.right_seat_back_control_normal)
        seatBitmap = Bitmap.createBitmap(mBitmap.width, mBitmap.height, mBitmap.config)
        canvas = Canvas(seatBitmap)

        programText = findViewById(R.id.program) as TextView
        // mResources must already be set when setupViews runs. The label starts on the second
        // entry of the program dropdown array, followed by two spaces and the dropdown marker.
        programText!!.text = mResources!!.getStringArray(R.array.massage_program_dropdown)[1] + "  " + mResources!!.getString(R.string.dropdown)
        programText!!.setOnClickListener({
            // The program dialog opens only when the selected side's massage is powered. && binds
            // tighter than ||, so each side is checked against its own status.
            if (seatSide == AppConstants.SeatSide.LEFT && mLeftMassage!!.powered ||
                seatSide == AppConstants.SeatSide.RIGHT && mRightMassage!!.powered
            ) {
                val pd = MassageProgramDialog()
                pd.seatsActivity = (context as SeatsActivity?)!!
                pd.show(fragmentManager, getString(R.string.Program))

            }
        })
        seatImage = findViewById(R.id.zone) as ImageView
        progressText = findViewById(R.id.progress) as TextView
        markers = findViewById<ImageView>(R.id.markers)
        seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(object:  SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int,
                fromUser: Boolean
            ) {
                // Only user drags update the stored intensity. The setProgress(3) calls made when
                // cooling is refused arrive with fromUser false, so they are ignored here.
                if (fromUser && seekBar.id == this@SeatsActivity.seekBar.id) {


                    if (seatPosition == SeatChangeEvent.MASSAGE) {
                        val status: MassageStatus
                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            status = mLeftMassage!!
                        } else {
                            status = mRightMassage!!
                        }
                        // The stored intensity follows every drag step, but no command goes out
                        // here. The vehicle gets a single value when the drag ends in
                        // onStopTrackingTouch.
                        status.intensity = progress
                        setMassageLevel(progress, true)
                    } else {
                        if (seatPosition == SeatChangeEvent.TEMPERATURE) {
                            val status: TemperatureSettings
                            if (seatSide == AppConstants.SeatSide.LEFT) {
                                status = mLeftTemp!!
                            } else {
                                status = mRightTemp!!
                            }
                            status.intensity = progress
                            setClimateLevel(progress, true)
                        }
                    }
                }
            }

            // Shown when a drag begins. Nothing in this listener hides it again.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressText!!.visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

                if (seatPosition == SeatChangeEvent.MASSAGE) {
                    if (seatSide == AppConstants.SeatSide.LEFT) {
                        // The command carries the position plus one, so seek bar position 0 sends
                        // 1 and position 4 sends 5.
                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.massageIntensity(),
                            JsonKeys.leftSeat(),
                            mLeftMassage!!.intensity + 1
                        )
                    } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.massageIntensity(),
                            JsonKeys.rightSeat(),
                            mRightMassage!!.intensity + 1
                        )
                    }
                    // Runs after the intensity command has been sent, for either side.
                    updateMassageLevel(fromUser = true)
                    onMassageLevelSent()
                } else if (seatPosition == SeatChangeEvent.TEMPERATURE) {
                    // Stays 0 if seatSide is neither LEFT nor RIGHT. In that case no command is
                    // sent and only the log shows 0.
                    var intensity = 0
                    // This dereferences both seats' settings, so mLeftTemp and mRightTemp must
                    // both be set whichever side is selected.
                    Logger.debug(tag, "seekbar changed left: " + mLeftTemp!!.intensity + ", right: " + mRightTemp!!.intensity)
                    if (seatSide == AppConstants.SeatSide.LEFT) {
                        // Cooling levels (0 to 2) are reset to 3 when the seat only supports heating
                        if (Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY && mLeftTemp!!.intensity in 0..2) {
                            this@SeatsActivity.seekBar.setProgress(3)
                            mLeftTemp!!.intensity = 3
                            Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            Logger.debug(tag, "cooling not supported, changing value")
                        }
                        // Maps the seek bar position to the value sent: 0→6, 1→4, 2→2, 3→1, 4→3,
                        // 5→5, anything else→0. In heating-only mode, positions 0 to 2 send 1, the
                        // same as position 3. For example, releasing at position 4 sends 3.
                        when (mLeftTemp!!.intensity) {
                            0 -> intensity = if(Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) 1 else 6
                            1 -> intensity = if(Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) 1 else 4
                            2 -> intensity = if(Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) 1 else 2
                            3 -> intensity = 1
                            4 -> intensity = 3
                            5 -> intensity = 5
                            else -> intensity = 0
                        }

                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.temperatureIntensity(),
                            JsonKeys.leftSeat(),
                            intensity
                        )
                    } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                        // Uses the same mapping as the left seat. Here the heating-only check sits
                        // inside the 0 to 2 branches, so each of them moves the seek bar to 3 and
                        // replaces its cooling value with 1.
                        when (mRightTemp!!.intensity) {
                            0 -> {
                                intensity = 6
                                if (Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.seekBar.setProgress(3)
                                    mRightTemp!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(tag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            1 -> {
                                intensity = 4
                                if (Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.seekBar.setProgress(3)
                                    mRightTemp!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(tag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            2 -> {
                                intensity = 2
                                if (Utilities.getClimateMode() === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.seekBar.setProgress(3)
                                    mRightTemp!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(tag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            3 -> intensity = 1
                            4 -> intensity = 3
                            5 -> intensity = 5
                            else -> intensity = 0
                        }

                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.temperatureIntensity(),
                            JsonKeys.rightSeat(),
                            intensity
                        )
                    }
                    Logger.debug(tag, "seekbar processing complete, intensity = " + intensity)
                    // Runs after the temperature command, including when a refused cooling value
                    // was replaced by 3.
                    updateClimateLevel(fromUser = true)
                    onClimateLevelSent()
                }
            }
        })

        val relativeLayout = findViewById(R.id.activity_seats) as RelativeLayout
        Utilities.expandTouchArea(relativeLayout, seekBar)

        // Demo mode always starts on the right seat in temperature mode. performClick runs the
        // temperature tab handler, so screen tracking, the first-run help and seatPosition are
        // handled before showTemperatureMode.
        if (PreferenceStore.AppLog.isDemoMode()) {
            seatSide = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.LeftSeat))
            leftIcon!!.performClick()
            showTemperatureMode()
        } else {
            // Any stored value other than the left seat key, including no value, restores the
            // right seat.
            if (PreferenceStore.AppLog.getInt(JsonKeys.selectedSeatKey()) == JsonKeys.leftSeat()) {
                seatSide = AppConstants.SeatSide.LEFT
                setToolbarTitle(getString(R.string.RightSeat))
            } else {
                seatSide = AppConstants.SeatSide.RIGHT
                setToolbarTitle(getString(R.string.LeftSeat))
            }

            // Default and unrecognised modes both open temperature mode directly. Only a saved
            // temperature mode goes through the tab click, with its tracking and first-run help.
            val mode = PreferenceStore.AppLog.getInt(JsonKeys.selectedModeKey())
            if (mode == JsonKeys.modeDefault()) {
                showTemperatureMode()
            } else if (mode == JsonKeys.modeMassage()) {
                showMassageMode()
            } else if (mode == JsonKeys.modeTemperature()) {
                leftIcon!!.performClick()
            } else {
                showTemperatureMode()
            }
        }
    }

}
