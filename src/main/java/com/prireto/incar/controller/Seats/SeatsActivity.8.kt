package com.prireto.incar.controller.Seats

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.SeatChangeEvent
import com.prireto.incar.crypto.AppConstants.SeatSide
import java.text.NumberFormat
import java.util.Locale

class SeatsActivity : BaseActivity(), f.b_2, f.c_2 {

    private var lastPassengerMassage: MassageStatus? = null

    private var leftTemperature: TemperatureSettings? = null

    private var centerTemp: TemperatureSettings? = null

    private var seatImage: ImageView? = null

    private var programText: TextView? = null

    private var statusText: TextView? = null

    private var powerIcon: ImageView? = null
    private var heatingState: OnOff? = null
    private var leftIcon: ImageView? = null

    private var mDecreaseButton: ImageView? = null

    lateinit var mSeekBar: SeekBar
    lateinit var mMarkers: ImageView
    private var leftPanel: FrameLayout? = null
    private var rightPanel: FrameLayout? = null
    private var centreArmrestImage: ImageView? = null
    private var backgroundImage: ImageView? = null
    private var seatOverlay: ImageView? = null
    private var mStatusText: TextView? = null
    private val logTag: String
    private lateinit var context: Context
    private var seatSide: SeatSide? = null
    private var activeMode: SeatChangeEvent? = null

    /**
     * #### setZoneIcon
     * Set the massage zone icon
     * @param index the massage zone index
     */
    private fun setZoneIcon(index: Int) {
        // An index outside 0..4 leaves the current zone image unchanged.
        when (index) {
            0 -> seatImage!!.setImageResource(R.drawable.ic_massage_zone_ic_rolling)
            1 -> seatImage!!.setImageResource(R.drawable.ic_massage_zone_ic_up)
            2 -> seatImage!!.setImageResource(R.drawable.ic_massage_zone_ic_down)
            3 -> seatImage!!.setImageResource(R.drawable.ic_massage_zone_ic_shoulder)
            4 -> seatImage!!.setImageResource(R.drawable.ic_massage_zone_ic_lumbar)
        }
    }

    /**
     * With the default argument, calling with only `show` redraws the current position without
     * moving the bar.
     */
    private fun updateMassageLevel(i: Int = mSeekBar.progress, show: Boolean) {
        mSeekBar.progress = i
        if (show){
            statusText!!.visibility = View.VISIBLE
            // Each shown tooltip hides itself 1000 ms later, on the looper of the calling thread.
            Handler().postDelayed({
                statusText!!.visibility = View.GONE
            }, 1000) // after 1 sec
        }

        val numberFormat: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
        // Seek bar positions start at 0 but the shown level starts at 1, so progress 4 is shown as
        // "5". Digits follow the default locale.
        statusText!!.text = numberFormat.format(i +1)

        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_massage)
        statusText!!.background = ContextCompat.getDrawable(context, R.drawable.tooltip_massage)

        // place the tooltip over the seek bar thumb
        val posX: Float = mSeekBar.thumb.bounds.exactCenterX() - ((mSeekBar.thumb.bounds.width()) / 4)
        statusText!!.x = posX
    }

    private fun updateClimateLevel(i: Int = mSeekBar.progress, show: Boolean) {
        mSeekBar.progress = i
        if (show){
            statusText!!.visibility = View.VISIBLE
            Handler().postDelayed({
                statusText!!.visibility = View.GONE
            }, 1000) // after 1 sec
        }
        val numberFormat: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
        // positions 0..2 are cooling levels 3..1, positions 3..5 are heating levels 1..3
        when (i) {
            0 -> {
                statusText!!.text = numberFormat.format(3)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                statusText!!.background = drawable
            }
            1 -> {
                statusText!!.text = numberFormat.format(2)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                statusText!!.background = drawable
            }
            2 -> {
                statusText!!.text = numberFormat.format(1)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                statusText!!.background = drawable
            }
            3 -> {
                statusText!!.text = numberFormat.format(1)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                statusText!!.background = drawable
            }
            4 -> {
                statusText!!.text = numberFormat.format(2)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                statusText!!.background = drawable
            }
            5 -> {
                statusText!!.text = numberFormat.format(3)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                statusText!!.background = drawable
            }
        }
        val posX: Float = mSeekBar.thumb.bounds.exactCenterX() - ((mSeekBar.thumb.bounds.width())/4)
        // The climate tooltip sits 3 px further left than the massage one; for the same thumb this
        // gives 107 instead of 110.
        statusText!!.x = posX - 3
    }


    private fun switchPanel(value: Boolean) {
        // disable the seat controls, only the two side icons stay usable
        powerIcon!!.isEnabled = false
        programText!!.isEnabled = false
        statusText!!.isEnabled = false
        seatImage!!.isEnabled = false

        mSeekBar.isEnabled = false
        mMarkers.isEnabled = false
        leftIcon!!.isEnabled = true
        mDecreaseButton!!.isEnabled = true
        centreArmrestImage!!.isEnabled = false
        backgroundImage!!.isEnabled = false
        seatOverlay!!.isEnabled = false
        mStatusText!!.isEnabled = false

        // true shows the left panel and hides the right one; bringToFront only raises it among its
        // parent's children.
        if (value) {
            leftPanel!!.visibility = View.VISIBLE
            leftPanel!!.bringToFront()
            rightPanel!!.visibility = View.GONE
        } else {
            rightPanel!!.visibility = View.VISIBLE
            rightPanel!!.bringToFront()
            leftPanel!!.visibility = View.GONE
        }
    }

    private fun releaseViewTree(view: View) {
        // Detach the background drawable callback
        if (view.background != null) {
            // Clearing the callback stops the drawable from holding a reference back to this view,
            // so a shared drawable cannot keep the view tree alive.
            view.background.callback = null
        }

        // Recursively clear all child views
        if (view is ViewGroup) {
            // Children are released before removeAllViews, because once removed they can no longer
            // be reached through getChildAt. The walk is depth-first, so the deepest views are
            // released first.
            for (i in 0 until view.childCount) {
                releaseViewTree(view.getChildAt(i))
            }
            // Remove all child views
            view.removeAllViews()
        }

    }
}
