package so.dian.powerblue.home

import android.app.Activity
import android.content.Intent
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.powerblue.waitFor

/** Helpers of the home/charge tests: the screen the app started next, a sign-in, a scanned code. */

/** Waits for the next screen the app starts (from the application or [from]) and checks its class. */
fun started(cls: Class<out Activity>, from: Activity? = null): Intent {
    val shadow = if (from != null) shadowOf(from) else shadowOf(RuntimeEnvironment.getApplication())
    waitFor { shadow.peekNextStartedActivity() != null }
    val intent = shadow.nextStartedActivity
    assertEquals(cls.name, intent.component?.className ?: intent.toString())
    return intent
}

fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

/** Hands a decoded QR text to a scanner screen, as the camera's result handler does. */
fun BarcodeScannerActivity.scan(text: String) = handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))

/** Lays [rv] out at a phone's size so its rows exist, and returns row [pos]'s view. */
fun android.support.v7.widget.RecyclerView.row(pos: Int): android.view.View {
    val exactly = android.view.View.MeasureSpec.EXACTLY
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly), android.view.View.MeasureSpec.makeMeasureSpec(1920, exactly))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

/** The first view of type [T] under this one. */
inline fun <reified T : android.view.View> android.view.View.first(): T? = first(T::class.java)

fun <T : android.view.View> android.view.View.first(cls: Class<T>): T? {
    if (cls.isInstance(this)) return cls.cast(this)
    if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).first(cls)?.let { return it }
    return null
}

/** Every text shown under this view. */
fun android.view.View.texts(): List<String> = when (this) {
    is android.widget.TextView -> listOf(text.toString())
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
