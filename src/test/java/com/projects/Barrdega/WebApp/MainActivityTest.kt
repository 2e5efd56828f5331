/*
 * Robolectric tests drive MainActivity's startup, its URL dialog and its WebView. Each test
 * launches the activity, takes the newest dialog Robolectric has recorded, and fills it in and
 * presses a button through answer. It then checks the WebView's last loaded URL and settings, the
 * progress bar, toasts and the activity's private preferences. Preferences survive a second launch
 * within one test, which lets a test show that the dialog is skipped on the next launch.
 */
package com.projects.Barrdega.WebApp

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create, start and resume, so a dialog shown during startup is already recorded
     * when this returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * This returns the last dialog shown anywhere in the test, so after a relaunch that shows
     * nothing it still returns the earlier dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // Types into the shown "Cambiar URL" dialog, presses the given button and lets the dismiss run.
    private fun answer(url: String, password: String, button: Int) {
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.textNewUrl)!!.setText(url)
        dialog.findViewById<EditText>(R.id.textPassword)!!.setText(password)
        dialog.getButton(button).performClick()
        // Idling the main looper runs work the click posted, such as the dismiss handling, before
        // any assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * lastLoadedUrl holds the argument of the most recent loadUrl call, or null if the WebView
     * never loaded anything.
     */
    private fun loadedUrl(activity: MainActivity) = shadowOf(webView(activity)).lastLoadedUrl

    @Test
    fun firstLaunchOnlineAsksForTheUrl() {
        launch()

        assertTrue(dialog().isShowing)
        assertEquals("Cambiar URL", dialog().findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun rightPasswordSavesAndLoadsTheUrlAndSkipsTheDialogNextTime() {
        val activity = launch()
        answer("https://saved.example/", "PASSWORD_PLACEHOLDER", AlertDialog.BUTTON_POSITIVE)

        assertEquals("https://saved.example/", loadedUrl(activity))
        assertTrue(webView(activity).settings.javaScriptEnabled)
        assertFalse(webView(activity).settings.builtInZoomControls)

        // Keeping the first dialog lets the check after relaunch show that no new dialog was
        // created.
        val firstDialog = dialog()
        val next = launch()
        assertEquals(firstDialog, ShadowDialog.getLatestDialog())
        assertEquals("https://saved.example/", loadedUrl(next))
    }

    @Test
    fun rightPasswordWithNoUrlSavesNothing() {
        val activity = launch()
        answer("", "PASSWORD_PLACEHOLDER", AlertDialog.BUTTON_POSITIVE)

        assertEquals("https://www.webapp.example/", loadedUrl(activity))
        // With a default of true, this passes whether the flag was never written or was written as
        // true, so the dialog would appear again.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("show_dialog", true))
    }

    @Test
    fun wrongPasswordWarnsAsksAgainAndSavesNothing() {
        val activity = launch()
        val firstDialog = dialog()
        answer("https://other.example/", "wrong", AlertDialog.BUTTON_POSITIVE)

        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast())
        // A different instance shows the activity built a fresh dialog instead of keeping the old
        // one open.
        assertNotSame(firstDialog, dialog())
        assertTrue(dialog().isShowing)
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        assertNull(prefs.getString("app_url", null))
        assertTrue(prefs.getBoolean("show_dialog", true))
    }

    @Test
    fun cancelLoadsTheDefaultUrl() {
        val activity = launch()
        answer("https://ignored.example/", "", AlertDialog.BUTTON_NEGATIVE)

        assertEquals("https://www.webapp.example/", loadedUrl(activity))
    }

    @Test
    fun progressBarShowsWhileThePageLoads() {
        val activity = launch()
        answer("", "", AlertDialog.BUTTON_NEGATIVE)

        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // Robolectric loads no real page, so the test calls the installed client's onPageFinished
        // itself to end the load.
        shadowOf(webView(activity)).webViewClient.onPageFinished(webView(activity), loadedUrl(activity))
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun offlineShowsOnlyTheMessage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val connectivity = controller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This must happen before setup(), because the connectivity check runs while the activity
        // is created; a null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = controller.setup().get()

        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.lytContent).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.lbl_no_internet).visibility)
        // Null means no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
