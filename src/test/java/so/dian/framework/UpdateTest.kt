/*
 * Drives the app-update flow through CommonModule.updateVersion and the web screen's start-up
 * check, and asserts on the dialogs, toasts, started activities, services and notifications that
 * Robolectric records. The offer helper builds an UpdateInfo whose url points at StandinServer and
 * hands it to updateVersion on a host activity. It returns the AlertDialog only when a new one is
 * showing, so a null result means nothing was offered. Tests that press the positive button take
 * the recorded DownloadService intent and run the service by hand. They then pump the main looper
 * to watch the progress notifications and the install intent. UpdateUtils is a single process-wide
 * instance, so every test ends with downloadFinish.
 */
package so.dian.framework

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.download.DownloadService
import so.dian.framework.download.UpdateUtils
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.user.openWeb
import so.dian.powerblue.waitFor
import standin.StandinServer
import java.io.File

/**
 * The app update: WebActivity's check at its start, then UpdateUtils' in-app form (forced, 12-hour rest, DownloadService)
 * through CommonModule.updateVersion; the installed versionCode is 1.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain Activity taken through its full lifecycle serves as the context for updateVersion;
     * JUnit builds a new one for each test method.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** UpdateUtils is one per process, while every test starts the app afresh: no download is left running. */
    @After
    fun forgetDownload() = UpdateUtils.instance.downloadFinish()

    /**
     * versionNumber sets both the numeric versionNumber compared by the update check and the
     * version string, so offer(2) yields "1.0.2". showHint goes to updateVersion's second
     * argument. file replaces only the path after StandinServer's base url.
     */
    private fun offer(versionNumber: Int, type: Int = 0, showHint: Boolean = false, file: String = "firmware/1.0.4.bin"): AlertDialog? {
        // The dialog seen before the call is remembered, so a dialog left from an earlier offer is
        // not taken for a new one.
        val before = ShadowDialog.getLatestDialog()
        ModuleManager.getInstance().commonModule!!.updateVersion(host, showHint, false, UpdateInfo().apply {
            version = "1.0.$versionNumber"; message = "修复问题"; this.type = type; this.versionNumber = versionNumber
            url = StandinServer.baseUrl + file
        })
        val dialog = ShadowDialog.getLatestDialog()
        // Null both when no new dialog was made and when the latest one is no longer showing; the
        // cast expects updateVersion to show a support AlertDialog.
        return if (dialog !== before && dialog.isShowing) dialog as AlertDialog else null
    }

    @Test
    fun offersANewerVersionOnlyAndAForcedOneWithoutLater() {
        // Version 1 is not newer than the installed one, so with showHint the call ends in a toast
        // and shows no dialog.
        assertNull(offer(1, showHint = true))
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())

        val dialog = offer(2)!!
        assertEquals("修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        // Dismissing through the negative button is what starts the rest period checked next.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // the same version is not offered again within 12 hours unless the user asks
        assertNull(offer(2))
        // With showHint the rest is bypassed, and the same version is offered again at once.
        assertTrue(offer(2, showHint = true) != null)

        val forced = offer(3, type = 2)!!
        // A forced update (type 2) keeps the negative button hidden, so only the positive button
        // is left to the user.
        assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
    }

    /** The app's own check: the web screen's start asks the stand-in, which has a newer version; its page opens in the browser. */
    @Test
    fun theWebScreenOffersTheServersNewerVersionInTheBrowser() {
        // The update record in StandinServer's state is edited before the screen opens, so the
        // start-up check reads versionNumber 2. The final assertion shows the {base} in url ending
        // up as StandinServer.baseUrl.
        StandinServer.state!!.db.getJSONObject("update").fluentPut("versionNumber", 2).fluentPut("message", "修复问题").fluentPut("url", "{base}h5/app")
        openWeb()
        // The check goes over the network, so waitFor pumps the main looper until the reply has
        // produced a showing dialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets work posted by the click run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        // Here the positive button opens the url with ACTION_VIEW instead of starting
        // DownloadService.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(StandinServer.baseUrl + "h5/app", intent.dataString)
    }

    @Test
    fun downloadServiceFetchesTheFileReportsProgressAndInstalls() {
        // Must run before the download, so the install uri is built against this test's own
        // storage folders.
        forgetFileProviderRoots()
        offer(2)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, start.component!!.className)
        // The service is created and started by hand with the intent the click recorded, because
        // Robolectric only records startService calls.
        val service = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // the file may arrive in several reads: every progress step is shown until the install starts
        val looper = shadowOf(Looper.getMainLooper())
        val shown = mutableListOf<String>()
        // A ten-second cap keeps a stalled download from hanging the loop. The loop also ends as
        // soon as an activity start, the install, is recorded.
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // An idle looper means the download is still running off the main thread, so the loop
            // sleeps briefly instead of spinning.
            if (looper.isIdle) { Thread.sleep(20); continue }
            // Running one task at a time and reading notification 0 after each captures every
            // intermediate progress text, which a full idle() would skip over.
            looper.runOneTask()
            notifications.getNotification(0)?.extras?.getCharSequence(Notification.EXTRA_INFO_TEXT)?.let { shown += it.toString() }
        }
        // Only texts ending in % are progress steps, and the last of them must be 100%.
        assertEquals("100%", shown.filter { it.endsWith("%") }.last())
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("so.dian.powerblue.fileProvider", install.data!!.authority)
        // single() fails unless exactly one file sits in shz/download under the service's external
        // files dir, and its 2048 bytes must match what StandinServer served.
        val apk = File(service.getExternalFilesDir(null), "shz/download").listFiles()!!.single()
        assertEquals(2048L, apk.length())
        assertEquals("下载完成", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notifications.getNotification(0).contentIntent != null)
    }

    /** A download that fails (the stand-in has no such file) installs nothing, and the update can be tried again. */
    @Test
    fun aFailedDownloadInstallsNothing() {
        // The changed path makes the server fail the request, so the download fails.
        offer(2, file = "nothing/app.apk")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // waitFor pumps the main looper until the service has called stopSelf, which marks the end
        // of the failed download.
        waitFor { shadowOf(service).isStoppedBySelf }
        assertNull(shadowOf(app).nextStartedActivity)
        // No notification with id 0 is left behind by the failure.
        assertNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(0))
        // showHint gets past the rest period, and the new positive click must start
        // DownloadService again, so the failure does not block a retry.
        offer(2, showHint = true)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

/** FileProvider keeps its roots in a static cache, while every test has its own storage folders. */
fun forgetFileProviderRoots() =
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
