/*
 * Starts the image browser through CommonModule from a bare activity, then builds it from the
 * intent that activity started. One test pages the ViewPager and reads the position counter. The
 * other loads a picture from StandinServer, long-presses it, and checks that the toast names a
 * saved file that holds data.
 */
package so.dian.framework

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.framework.activity.ImageBrowserActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.waitFor
import standin.StandinServer
import uk.co.senab.photoview.PhotoView
import java.io.File

/** The image browser (route imageBrowser) opened through CommonModule.browserImages. */
@RunWith(RobolectricTestRunner::class)
class ImageBrowserTest {

    private fun open(urls: List<String>, index: Int, preview: Boolean): ImageBrowserActivity {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ModuleManager.getInstance().commonModule!!.browserImages(ArrayList(urls), index, "opus", preview, false, 3, host)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ImageBrowserActivity::class.java, intent).setup().get()
    }

    @Test
    fun pagesThroughTheGivenUrls() {
        val urls = (1..3).map { StandinServer.baseUrl + "img/photo$it.png" }
        val browser = open(urls, 1, true)
        val pager = browser.findViewById<ViewPager>(R.id.viewPager)
        val counter = browser.findViewById<TextView>(R.id.selectCount)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals("3", browser.findViewById<TextView>(R.id.maxLength).text.toString())
        // The counter is 1-based, so index 1 shows "2"; maxLength shows the number of URLs.
        assertEquals("2", counter.text.toString())
        pager.currentItem = 2
        // Idling the main looper runs the page-change callbacks that update the counter before the
        // text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("3", counter.text.toString())
        pager.currentItem = 0
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("1", counter.text.toString())
    }

    @Test
    fun aLongPressSavesThePicture() {
        val browser = open(listOf(StandinServer.baseUrl + "img/photo.png"), 0, false)
        val pager = browser.findViewById<ViewPager>(R.id.viewPager)
        val page = pager.getChildAt(0) as android.view.ViewGroup
        val photo = (0 until page.childCount).map { page.getChildAt(it) }.first { it is PhotoView } as PhotoView
        // The picture loads from StandinServer asynchronously, so the press is sent only once a
        // drawable is set.
        waitFor(20) { photo.drawable != null }
        val now = android.os.SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent; holding it while the looper advances one second lets the
        // long-press timeout fire.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        waitFor(20) { ShadowToast.getTextOfLatestToast()?.startsWith("图片") == true }
        val text = ShadowToast.getTextOfLatestToast()
        assertTrue(text, text.startsWith("图片已保存至"))
        // The toast text after its prefix is the saved file's path, and that file must be
        // non-empty.
        assertTrue(File(text.removePrefix("图片已保存至")).length() > 0)
    }
}
