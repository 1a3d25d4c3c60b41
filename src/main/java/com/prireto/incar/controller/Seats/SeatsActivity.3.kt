package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants.SeatSide
import com.prireto.incar.crypto.AppLogger.Logger

class SeatsActivity : BaseActivity(), f.b, f.c {

    private val logTag = SeatsActivity::class.java.simpleName
    private var seatSide: SeatSide? = null
    private var powerIcon: ImageView? = null
    private var programText: TextView? = null
    private var statusText: TextView? = null
    private var seatImage: ImageView? = null
    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null
    private var bitmapBackOn: Bitmap? = null
    private var bitmapBackOff: Bitmap? = null
    lateinit var seatBitmap: Bitmap
    private lateinit var context: Context
    private var resources: Resources? = null
    private var seatOverlay: ImageView? = null
    private var centreArmrestImage: ImageView? = null
    private var drawableBack: Drawable? = null
    private var drawableBottom: Drawable? = null
    private var drawableDeployed: Drawable? = null
    private var mStatusText: TextView? = null
    lateinit var canvas: Canvas
    private var drawableHeat: Drawable? = null
    private var backgroundImage: ImageView? = null
    lateinit var seekBar: SeekBar
    lateinit var markers: ImageView


    /**
     * Redraws the massage controls for the seat on seatSide. Any value other than RIGHT, null
     * included, shows the left seat's state. The views, the massage states, canvas and seatBitmap
     * must all be set before this runs, or the !! and lateinit reads throw.
     */
    private fun drawMassage() {
        Logger.log(logTag, "drawMassage")
        // CLEAR mode erases everything on the canvas, whatever the colour, so bitmaps from an
        // earlier intensity do not show through the new layers.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (seatSide == SeatSide.RIGHT) {
            if (rightMassage!!.isPowered) {
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.right_bg))
                centreArmrestImage!!.setImageDrawable(drawableHeat)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                mStatusText!!.setVisibility(View.GONE)
                // program indexes the dropdown string array directly, so it must lie between zero
                // and the array size minus one, or the lookup throws.
                programText!!.setText(resources!!.getStringArray(R.array.massage_program_dropdown)[rightMassage!!.program] + "  " + resources!!.getString(R.string.dropdown))
                setZoneIcon(rightMassage!!.zone)
                programText!!.setVisibility(View.VISIBLE)
                seatImage!!.setVisibility(View.VISIBLE)
                seekBar.setVisibility(View.VISIBLE)
                markers.setVisibility(View.VISIBLE)
                updateMassageLevel(rightMassage!!.intensity, false)

                // Intensity is zero-based but the images start at level1, so intensity 0 shows
                // level1 and intensity 4 shows level5.
                when (rightMassage!!.intensity) {
                    0 -> bitmapBackOn =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level1)
                    1 -> bitmapBackOn =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level2)
                    2 -> bitmapBackOn =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level3)
                    3 -> bitmapBackOn =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level4)
                    4 -> bitmapBackOn =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level5)
                }

                bitmapBackOff = BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_control_active)
                // The massage level layer goes down first so the active control layer drawn next
                // sits on top of it.
                canvas.drawBitmap(bitmapBackOn!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackOff!!, 0f, 0f, null) // Draw bitmap for active seat back control

                // Each call wraps the same seatBitmap in a new BitmapDrawable for the overlay.
                val mSeatOverlay = BitmapDrawable(resources, seatBitmap)
                seatOverlay!!.setImageDrawable(mSeatOverlay)
                seatOverlay!!.setVisibility(View.VISIBLE)
            } else { // massage is off
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_right))
                centreArmrestImage!!.setImageDrawable(drawableBottom)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                mStatusText!!.setText(getString(R.string.massageOff))
                mStatusText!!.setVisibility(View.VISIBLE)
                programText!!.setVisibility(View.GONE)
                seatImage!!.setVisibility(View.GONE)
                seekBar.setVisibility(View.GONE)
                markers.setVisibility(View.GONE)
                // INVISIBLE, not GONE, so the hidden overlay keeps its layout space.
                seatOverlay!!.setVisibility(View.INVISIBLE)
            }
        } else { // seatSide is not RIGHT
            if (leftMassage!!.isPowered) {
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.left_bg))
                centreArmrestImage!!.setImageDrawable(drawableDeployed)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                mStatusText!!.setVisibility(View.GONE)
                programText!!.setText(resources!!.getStringArray(R.array.massage_program_dropdown)[leftMassage!!.program] + "  " + resources!!.getString(R.string.dropdown))
                setZoneIcon(leftMassage!!.zone)
                programText!!.setVisibility(View.VISIBLE)
                seatImage!!.setVisibility(View.VISIBLE)
                seekBar.visibility = View.VISIBLE
                markers.visibility = View.VISIBLE
                updateMassageLevel(leftMassage!!.intensity, false)

                // Intensity 0 to 4 maps to level1 to level5; any other value falls back to the
                // level_0 image.
                when (leftMassage!!.intensity) {
                    0 -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level1)
                    1 -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level2)
                    2 -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level3)
                    3 -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level4)
                    4 -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level5)
                    else -> bitmapBackOn = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_level_0)
                }

                bitmapBackOff = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_control_active)
                canvas.drawBitmap(bitmapBackOn!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackOff!!, 0f, 0f, null) // Draw bitmap for active seat back control

                val mSeatOverlay = BitmapDrawable(resources, seatBitmap)
                seatOverlay!!.setImageDrawable(mSeatOverlay)
                seatOverlay!!.setVisibility(View.VISIBLE)
            } else { // massage is off
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_left))
                centreArmrestImage!!.setImageDrawable(drawableBack)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                mStatusText!!.setText(getString(R.string.massageOff))
                mStatusText!!.setVisibility(View.VISIBLE)
                programText!!.setVisibility(View.GONE)
                seatImage!!.setVisibility(View.GONE)
                seekBar.setVisibility(View.GONE)
                markers.setVisibility(View.GONE)
                seatOverlay!!.setVisibility(View.INVISIBLE)
            }
        }
        // This check comes after both branches so it overrides the visibility they set for the
        // power icon and status text when climate is disabled.
        if (!Utilities.climateEnabled) {
            powerIcon!!.setVisibility(View.GONE)
            mStatusText!!.setVisibility(View.GONE)
        }
    }


    /**
     * Only intensities 3, 4 and 5 count as active heating; 0 to 2 and any other value count as
     * inactive. Throws if leftTemperature is null.
     */
    private val isLeftHeatingActive: Boolean
        get() {
            if (leftTemperature!!.intensity == 3 || leftTemperature!!.intensity == 4 || leftTemperature!!.intensity == 5)
                return true
            else return false
        }

    /**
     * Same rule as isLeftHeatingActive, applied to the right seat's temperature settings.
     */
    private val isRightHeatingActive: Boolean
        get() {
            if (rightTemperature!!.intensity == 3 || rightTemperature!!.intensity == 4 || rightTemperature!!.intensity == 5)
                return true
            else return false
        }

}
