/*
 * Robolectric tests of the side drawer opened from a running Seats screen and of the screens it
 * leads to: Device name, Settings, Help, the settings pages, and demo mode. A session comes either
 * from TestBench.startVehicle with a paired phone or from demo mode, where no session opens.
 * Robolectric draws nothing, so settle and swipe advance the scrollers and the main looper in 16
 * ms steps. follow builds each new screen from the Intent the last tap started. PreferenceStore
 * values (selectedIndex, isDemoMode, loggingEnabled and the device name) carry from step to step,
 * and tearDown clears them along with the vehicle server after each test.
 */
package com.prireto.incar.controller.drawer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Activity.DeviceNameActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.Settings.HelpActivity
import com.prireto.incar.controller.Settings.SettingsActivity
import com.prireto.incar.controller.Settings.SubSettingsActivity
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.auth.AuthBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The side menu's jobs, run from the drawer of a running Seats screen. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * The same store the screens read; tests set and check demo mode, selectedIndex, consent and
     * the device name through it.
     */
    private val store = PreferenceStore.instance

    @After
    fun tearDown() {
        // Runs after every test, so the next test starts without a session or a running vehicle
        // server.
        TestBench.resetApp()
        TestBench.stopVehicle()
    }

    /** A paired phone with the vehicle stand-in running: Seats opens its session in onResume. */
    private fun connectedSeats(): ActivityController<SeatsActivity> {
        val context = TestBench.resetApp()
        val server = TestBench.startVehicle()
        TestBench.pairedPhone(context, server)
        // Stores consent "NO" and the name "Phone 1", which the rename test reads back.
        store.writeString(JsonKeys.usageStatusKey(), "NO")
        store.writeString(AppConstants.deviceNameKey, "Phone 1")
        // setup() runs create, start and resume, so the session opens here. A keep-alive query
        // arriving at the server shows it is up.
        val seats = Robolectric.buildActivity(SeatsActivity::class.java).setup()
        TestBench.waitFor(what = "the session") { server.received.any { it.getInt(JsonKeys.commandIdKey()) == MessageIds.keepAliveQuery() } }
        return seats
    }

    private fun demoSeats(): SeatsActivity {
        TestBench.resetApp()
        store.isDemoMode = true
        val seats = Robolectric.buildActivity(SeatsActivity::class.java).setup().get()
        // A first visit opens the seat help by itself; the drawer's jobs start from Seats.
        shadowOf(seats).clearNextStartedActivities()
        return seats
    }

    /** Lets the drawer's slide run: Robolectric draws nothing, so the settling is driven here. */
    private fun settle(activity: Activity) {
        // 40 steps of 16 ms give the slide about 640 ms of looper time, and computeScroll advances
        // the DrawerLayout's settling at each step.
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        repeat(40) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /** Taps the toolbar's menu button. */
    private fun openDrawer(activity: BaseActivity) {
        // The navigation button is the toolbar's first ImageButton child. The assert stops the
        // test at once if the drawer did not open.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle(activity)
        assertTrue(drawerOpen(activity))
    }

    /**
     * True only for the drawer at the start edge.
     */
    private fun drawerOpen(activity: Activity) =
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)

    /**
     * Throws when the row has no laid-out holder, so rows of a drawer that never opened fail here.
     */
    private fun row(activity: BaseActivity, position: Int): View =
        activity.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    private fun label(activity: BaseActivity, position: Int) =
        row(activity, position).findViewById<TextView>(R.id.rowText)

    private fun tap(activity: BaseActivity, position: Int) {
        row(activity, position).performClick()
        settle(activity)
    }

    /** The rows marked as the current entry. */
    private fun marked(activity: BaseActivity) = (0..5).filter { row(activity, it).isSelected }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.main_toolbar_title).text.toString()

    /**
     * Text of the most recently shown dialog, so each assert reads the latest message.
     */
    private fun lastDialogText(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertDialogMessage).text.toString()

    /** Opens the screen the last tap started, as the app does. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        // nextStartedActivity takes the intent off Robolectric's list, so each start is followed
        // once, and building from that intent keeps its extras.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * The resource id the row's icon was created from.
     */
    private fun icon(activity: BaseActivity, position: Int) =
        shadowOf(row(activity, position).findViewById<ImageView>(R.id.rowIcon).drawable).createdFromResId

    @Test
    fun eachEntryOpensItsScreenWithTheCurrentEntryMarked() {
        val seatsController = connectedSeats()
        val seats = seatsController.get()
        openDrawer(seats)
        // Six rows in this order, with only Seats marked, its icon active and Climate's icon
        // normal.
        assertEquals(
            listOf("Seats", "Climate", "Device name", "Settings", "Help", "Enter demo mode"),
            (0..5).map { label(seats, it).text.toString() })
        assertEquals(listOf(0), marked(seats))
        assertEquals(R.drawable.ic_menu_seats_active, icon(seats, 0))
        assertEquals(R.drawable.ic_menu_climate_normal, icon(seats, 1))

        // The current entry closes the drawer and stays.
        tap(seats, 0)
        // Tapping the current entry starts nothing and leaves Seats running.
        assertFalse(drawerOpen(seats))
        assertNull(shadowOf(seats).nextStartedActivity)
        assertFalse(seats.isFinishing)

        // Device name, Settings and Help open over Seats with their entry marked; back returns.
        for ((position, type, name) in listOf(
            Triple(2, DeviceNameActivity::class.java, "Device name"),
            Triple(3, SettingsActivity::class.java, "Settings"),
            Triple(4, HelpActivity::class.java, "Seat temperature"))) {
            // Seats is paused as it would be when covered, and Help's title is its first page,
            // "Seat temperature". Back finishes the side screen, and the resumed Seats marks row 0
            // again. The final tap on row 0 closes the drawer for the next round.
            openDrawer(seats)
            tap(seats, position)
            assertFalse(drawerOpen(seats))
            seatsController.pause()
            val screen = follow(seats, type).get()
            assertEquals(name, title(screen))
            assertEquals(listOf(position), marked(screen))
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
            seatsController.resume()
            openDrawer(seats)
            assertEquals(listOf(0), marked(seats))
            tap(seats, 0)
        }

        // Back closes the open drawer (Seats then asks whether to quit).
        openDrawer(seats)
        // onBackPressed with the drawer open only closes the drawer; settle lets the slide finish.
        seats.onBackPressed()
        settle(seats)
        assertFalse(drawerOpen(seats))

        // Climate replaces Seats.
        ShadowDialog.getLatestDialog().dismiss()
        // With the quit dialog dismissed, tapping Climate starts it, finishes Seats and sets
        // selectedIndex to 1.
        openDrawer(seats)
        tap(seats, 1)
        assertEquals(ClimateActivity::class.java.name, shadowOf(seats).nextStartedActivity.component!!.className)
        assertTrue(seats.isFinishing)
        assertEquals(1, store.selectedIndex)
    }

    @Test
    fun enterAndExitDemoMode() {
        val seats = connectedSeats().get()
        val server = TestBench.vehicle!!
        openDrawer(seats)
        // Row 5 enters demo mode; idling the main looper runs the posted work that shows the
        // banner.
        tap(seats, 5)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isDemoMode)
        val message = seats.findViewById<TextView>(R.id.demoMode)
        assertEquals("Demo mode: nothing is sent to the vehicle", message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)
        // The exit query goes out first; the disconnect follows it.
        TestBench.waitFor(2000, "disconnect") { !CommandControl.isConnected }

        // The seat's power taps switch it on the screen and send nothing.
        Thread.sleep(300)
        // The server's message count is taken after a 300 ms pause for anything in flight. Two
        // power taps change the icon, yet the count is the same 300 ms later.
        val sent = server.received.size
        val power = seats.findViewById<ImageView>(R.id.power)
        power.performClick()
        val first = shadowOf(power.drawable).createdFromResId
        power.performClick()
        assertTrue(first != shadowOf(power.drawable).createdFromResId)
        Thread.sleep(300)
        assertEquals(sent, server.received.size)

        // Device name is greyed out and opens nothing; the last row now leaves demo mode.
        openDrawer(seats)
        // The last row's label switches to exit, and Device name is drawn in dark grey.
        assertEquals("Exit demo mode", label(seats, 5).text.toString())
        assertEquals(android.graphics.Color.DKGRAY, label(seats, 2).currentTextColor)
        tap(seats, 2)
        assertNull(shadowOf(seats).nextStartedActivity)
        assertFalse(seats.isFinishing)

        openDrawer(seats)
        // Leaving demo mode starts AuthenticationActivity and finishes Seats.
        tap(seats, 5)
        assertFalse(store.isDemoMode)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(seats).nextStartedActivity.component!!.className)
        assertTrue(seats.isFinishing)
    }

    @Test
    fun demoModeEnteredAndLeftOnASideScreenLetsStartDriveTheVehicle() =
        demoModeEnteredAndLeftOn(4 to HelpActivity::class.java)

    @Test
    fun demoModeEnteredAndLeftOnTheDeviceNameScreenLetsStartDriveTheVehicle() =
        demoModeEnteredAndLeftOn(2 to DeviceNameActivity::class.java)

    /** Opens a side screen from the drawer of a connected Seats screen, then enters and leaves demo mode on it. */
    private fun demoModeEnteredAndLeftOn(entry: Pair<Int, Class<out BaseActivity>>) {
        // AuthBench supplies a Seats screen with a live session; the vehicle is kept so driving
        // can be checked after demo mode.
        val seatsController = AuthBench.liveSeats()
        val vehicle = TestBench.vehicle!!
        openDrawer(seatsController.get())
        tap(seatsController.get(), entry.first)
        // Seats is paused before the side screen is built, as when it is covered.
        seatsController.pause()
        val screen = follow(seatsController.get(), entry.second).get()
        openDrawer(screen)
        // Row 5 on the side screen enters demo mode there.
        tap(screen, 5)
        // The side screen sends the exit query and closes the session.
        TestBench.waitFor(2000, "disconnect") { !CommandControl.isConnected }
        openDrawer(screen)
        // A second tap on row 5 leaves demo mode. The start button on the AuthenticationActivity
        // it opens must then reach the same vehicle.
        tap(screen, 5)
        val launcher = follow(screen, AuthenticationActivity::class.java).get()
        launcher.findViewById<Button>(R.id.start).performClick()
        AuthBench.seatsDriveTheVehicle(vehicle)
    }

    /** Types a name as the keyboard does and presses its Done key. */
    private fun enterName(screen: DeviceNameActivity, name: String) {
        // The edit control is tapped before typing, and then the Done action submits the name.
        screen.findViewById<View>(R.id.editName).performClick()
        val field = screen.findViewById<EditText>(R.id.friendlyName)
        field.setText(name)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun renameTheDevice() {
        val seatsController = connectedSeats()
        val seats = seatsController.get()
        val server = TestBench.vehicle!!
        openDrawer(seats)
        tap(seats, 2)
        seatsController.pause()
        val screen = follow(seats, DeviceNameActivity::class.java).get()
        val field = screen.findViewById<EditText>(R.id.friendlyName)
        val progress = screen.findViewById<View>(R.id.progressBar)
        // The field starts with the name stored by connectedSeats.
        assertEquals("Phone 1", field.text.toString())

        enterName(screen, "Kitchen phone")
        // The progress bar shows while the reply is awaited, and the name is stored only once the
        // vehicle answers.
        assertEquals(View.VISIBLE, progress.visibility)
        TestBench.waitFor(what = "the saved name") { store.readString(AppConstants.deviceNameKey) == "Kitchen phone" }
        // The last device-name request carries the typed name in its data field.
        val request = server.received.last { it.getInt(JsonKeys.commandIdKey()) == MessageIds.deviceNameMessageId }
        assertEquals("Kitchen phone", request.getString(JsonKeys.dataKey()))
        assertEquals("The name is saved.", lastDialogText())
        assertEquals(View.GONE, progress.visibility)

        // A blank name is refused and the stored one comes back.
        enterName(screen, "   ")
        // Idling runs the dialog for the refused blank name, and the field is reset to the stored
        // name.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter a name.", lastDialogText())
        assertEquals("Kitchen phone", field.text.toString())

        // No reply within the time limit, counted from the last name sent.
        server.silent = true
        // Worked timing with D = delayMillis: the first name is sent at 0, the second at D/2, and
        // the check comes at D + 100. That is past D from the first name but only D/2 + 100 from
        // the second, so nothing has failed yet and the last dialog is still the blank-name one.
        // After another D the failure shows.
        enterName(screen, "Shed phone")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.delayMillis / 2))
        enterName(screen, "Garage phone")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.delayMillis / 2 + 100))
        assertEquals("Please enter a name.", lastDialogText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.delayMillis))
        assertEquals("The name could not be saved.", lastDialogText())
        // On failure the field and the store keep the last saved name, and the progress bar hides.
        assertEquals("Kitchen phone", field.text.toString())
        assertEquals("Kitchen phone", store.readString(AppConstants.deviceNameKey))
        assertEquals(View.GONE, progress.visibility)
    }

    /**
     * Builds a settings page directly; the PAGE extra may be a label or null.
     */
    private fun openPage(from: Context, page: String?): SubSettingsActivity =
        Robolectric.buildActivity(SubSettingsActivity::class.java,
            Intent(from, SubSettingsActivity::class.java).putExtra("PAGE", page)).setup().get()

    private fun checkbox(page: Activity) =
        shadowOf(page.findViewById<ImageView>(R.id.checkbox).drawable).createdFromResId

    @Test
    fun settingsPagesOpenAndTheConsentIsRemembered() {
        val seats = demoSeats()
        openDrawer(seats)
        // A demo Seats screen is enough here, since the settings pages need no session.
        tap(seats, 3)
        val settings = follow(seats, SettingsActivity::class.java).get()
        assertEquals("Settings", title(settings))
        for ((row, name, file) in listOf(
            Triple(R.id.opensource, "Open source software", "source.html"),
            Triple(R.id.legal, "Legal", "legal.html"),
            Triple(R.id.dataPrivacy, "Data privacy", "privacy.html"))) {
            // Each row opens a page titled after it that loads its asset file, whose heading
            // matches the title. Only Data privacy shows the option checkbox.
            settings.findViewById<View>(row).performClick()
            val page = follow(settings, SubSettingsActivity::class.java).get()
            assertEquals(name, page.findViewById<TextView>(R.id.title).text.toString())
            assertEquals("file:///android_asset/$file", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            assertTrue(String(page.assets.open(file).readBytes()).contains("<h3>$name</h3>"))
            assertEquals(if (row == R.id.dataPrivacy) View.VISIBLE else View.GONE, page.findViewById<View>(R.id.option).visibility)
            if (row == R.id.dataPrivacy) {
                assertEquals(R.drawable.checkbox_settings_normal, checkbox(page))
                // The box starts unticked after the reset, and a tap ticks it and turns logging
                // on.
                page.findViewById<View>(R.id.checkbox).performClick()
                assertEquals(R.drawable.checkbox_settings_selected, checkbox(page))
                assertTrue(store.loggingEnabled)
            }
        }
        // The next visit shows the box ticked, and Seats reads the same choice.
        store.loggingEnabled = false
        assertEquals(R.drawable.checkbox_settings_selected, checkbox(openPage(settings, "Data privacy")))
        assertTrue(store.loggingEnabled)
        assertEquals("YES", store.readString(JsonKeys.usageStatusKey()))
    }

    /** The pager's page as the user sees it. */
    private fun page(help: HelpActivity, position: Int): View =
        help.fragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")!!.view!!

    /** Drags the page to the left by most of its width and lets go. */
    private fun swipe(pager: ViewPager) {
        // Drags left by 70% of the width, and then 40 frames of 16 ms let the scroll settle.
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.7f)
        pager.endFakeDrag()
        repeat(40) {
            pager.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    @Test
    fun helpShowsThreePagesWithDots() {
        val seats = demoSeats()
        openDrawer(seats)
        tap(seats, 4)
        val help = follow(seats, HelpActivity::class.java).get()
        val pager = help.findViewById<ViewPager>(R.id.pager)
        val dots = help.findViewById<TabLayout>(R.id.tabDots)
        assertEquals(3, dots.tabCount)
        // Each entry gives a page's title, main image, fifth image and fifth title, and the
        // visibility of row 6, which shows only on the massage page.
        val pages = listOf(
            listOf("Seat temperature", R.drawable.im_tutorial_temperature, R.drawable.tutorials_im_middle_armrest, "Armrests", View.GONE),
            listOf("Seat massage", R.drawable.im_tutorial_massage, R.drawable.tutorials_slider_intensity, "Intensity", View.VISIBLE),
            listOf("Climate", R.drawable.im_tutorial_climate, R.drawable.tutorials_ic_climate_auto, "Auto", View.GONE))
        for ((position, expected) in pages.withIndex()) {
            // Pages after the first are reached by a swipe, and the dots follow the pager.
            if (position > 0) swipe(pager)
            assertEquals(position, pager.currentItem)
            assertEquals(position, dots.selectedTabPosition)
            assertEquals(expected[0], title(help))
            val view = page(help, position)
            assertEquals(expected[1], shadowOf(view.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
            assertEquals(expected[2], shadowOf(view.findViewById<ImageView>(R.id.image5).drawable).createdFromResId)
            assertEquals("Power", view.findViewById<TextView>(R.id.title1).text.toString())
            assertEquals(expected[3], view.findViewById<TextView>(R.id.title5).text.toString())
            assertEquals(expected[4], view.findViewById<View>(R.id.row6).visibility)
        }
        // Row 6 on the massage page is labelled for the other seat.
        assertEquals("Other seat", page(help, 1).findViewById<TextView>(R.id.title6).text.toString())
    }

    /** A screen opened from the drawer of a running demo Seats screen, its entry marked. */
    private fun settingsOverSeats(): SettingsActivity {
        // Index 3 marks Settings as the current entry before the screen is built.
        store.selectedIndex = 3
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Null when nothing was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun selectItemFollowsTheCurrentEntryAndDemoMode() {
        // Seats stays running so the last step can check that it finishes.
        val seats = demoSeats()

        // The current entry, and Device name in demo mode, stay on the screen.
        for (entry in listOf(3, 2)) {
            val settings = settingsOverSeats()
            // Row 3 is the current entry, and row 2 is Device name while in demo mode. Neither
            // starts anything or changes selectedIndex.
            settings.selectItem(entry)
            assertNull(started(settings))
            assertFalse(settings.isFinishing)
            assertEquals(3, store.selectedIndex)
        }

        // Out of demo mode Device name opens over this screen, and the last row enters demo mode.
        store.isDemoMode = false
        var settings = settingsOverSeats()
        // Outside demo mode, Device name opens on top; row 5 then enters demo mode without leaving
        // the screen.
        settings.selectItem(2)
        assertEquals(DeviceNameActivity::class.java.name, started(settings))
        assertFalse(settings.isFinishing)
        settings = settingsOverSeats()
        settings.selectItem(5)
        assertTrue(store.isDemoMode)
        assertNull(started(settings))
        assertFalse(settings.isFinishing)

        // In demo mode the last row leaves it, back to the start screen.
        settings.selectItem(5)
        // The second row-5 tap leaves demo mode for the start screen and finishes Settings.
        assertFalse(store.isDemoMode)
        assertEquals(AuthenticationActivity::class.java.name, started(settings))
        assertTrue(settings.isFinishing)

        // Seats from another screen: the running Seats screen and this one close, a new Seats opens.
        settings = settingsOverSeats()
        // Row 0 finishes both the running Seats and Settings, starts a new Seats and resets
        // selectedIndex to 0.
        settings.selectItem(0)
        assertEquals(SeatsActivity::class.java.name, started(settings))
        assertTrue(seats.isFinishing)
        assertTrue(settings.isFinishing)
        assertEquals(0, store.selectedIndex)
    }

    /**
     * Builds a reply object from key-value pairs.
     */
    private fun reply(vararg pairs: Pair<String, Any>) = JSONObject().apply { for ((k, v) in pairs) put(k, v) }

    @Test
    fun handleNameResponseSavesOnlyOnSuccessAndIgnoresOtherReplies() {
        TestBench.resetApp()
        store.writeString(AppConstants.deviceNameKey, "Phone 1")
        // The screen is built without a vehicle server, so replies are handed to
        // handleNameResponse directly.
        val screen = Robolectric.buildActivity(DeviceNameActivity::class.java).setup().get()
        val field = screen.findViewById<EditText>(R.id.friendlyName)

        // Another reply on the session (the keep-alive answer) while waiting: nothing happens.
        enterName(screen, "Den phone")
        // A COMMAND_RESPONSE reply is not the rename's answer, so the screen keeps waiting with
        // the typed name.
        screen.handleNameResponse(reply(JsonKeys.commandIdKey() to MessageIds.COMMAND_RESPONSE, JsonKeys.sessionKey() to "x"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(store.isWaiting)
        assertEquals("Den phone", field.text.toString())

        // A device-name reply with successCode stores the name and ends the wait.
        screen.handleNameResponse(reply(JsonKeys.commandIdKey() to MessageIds.deviceNameMessageId, AppConstants.resultKey to AppConstants.successCode))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The name is saved.", lastDialogText())
        assertEquals("Den phone", store.readString(AppConstants.deviceNameKey))
        assertFalse(store.isWaiting)

        // A refusal, and a reply without its type, restore the stored name.
        for (answer in listOf(
            reply(JsonKeys.commandIdKey() to MessageIds.deviceNameMessageId, AppConstants.resultKey to 0),
            reply(AppConstants.resultKey to AppConstants.successCode))) {
            // Each answer here, either a result other than success or a reply without a command
            // id, must show a new failure dialog and put the stored name back.
            enterName(screen, "Loft phone")
            val saved = ShadowDialog.getLatestDialog()
            screen.handleNameResponse(answer)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(saved != ShadowDialog.getLatestDialog())
            assertEquals("The name could not be saved.", lastDialogText())
            assertEquals("Den phone", field.text.toString())
            assertEquals("Den phone", store.readString(AppConstants.deviceNameKey))
            assertFalse(store.isWaiting)
        }
        // The time limit then passes without a second message.
        val last = ShadowDialog.getLatestDialog()
        // Advancing past delayMillis after the failures shows no further dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.delayMillis))
        assertTrue(last == ShadowDialog.getLatestDialog())
    }

    @Test
    fun subSettingsPicksThePageByLabelAndKeepsTheConsent() {
        val context = TestBench.resetApp()
        // The label is matched regardless of case: "LEGAL" loads legal.html and is shown as given,
        // and "data privacy" later opens the privacy page.
        val legal = openPage(context, "LEGAL")
        assertEquals("file:///android_asset/legal.html", shadowOf(legal.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("LEGAL", legal.findViewById<TextView>(R.id.title).text.toString())
        for (unknown in listOf("Other", null)) {
            // An unknown label, or none, loads no URL and leaves the title empty.
            val page = openPage(legal, unknown)
            assertNull(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            assertEquals("", page.findViewById<TextView>(R.id.title).text.toString())
        }

        // Stored YES ticks the box; a tap stores NO, which the next visit reads back.
        store.writeString(JsonKeys.usageStatusKey(), "YES")
        val privacy = openPage(legal, "Data privacy")
        assertTrue(store.loggingEnabled)
        assertEquals(R.drawable.checkbox_settings_selected, checkbox(privacy))
        // Tapping a ticked box stores "NO" and turns logging off. The next visit reads that back
        // even after the flag is set true.
        privacy.findViewById<View>(R.id.checkbox).performClick()
        assertFalse(store.loggingEnabled)
        assertEquals("NO", store.readString(JsonKeys.usageStatusKey()))
        store.loggingEnabled = true
        assertEquals(R.drawable.checkbox_settings_normal, checkbox(openPage(legal, "data privacy")))
        assertFalse(store.loggingEnabled)

        // Any other stored value leaves the consent as it was.
        store.writeString(JsonKeys.usageStatusKey(), "maybe")
        store.loggingEnabled = true
        // A stored value other than "YES" or "NO" leaves loggingEnabled as it was.
        openPage(legal, "Data privacy")
        assertTrue(store.loggingEnabled)
    }
}
