// What the retired kotlin-android-extensions plugin generated for layout activity_device_error (views DeviceErrorActivity uses).
package kotlinx.android.synthetic.main.activity_device_error

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import so.dian.powerblue.R

/**
 * Each getter runs findViewById again on every read, with no caching, and throws if the activity's
 * current layout has no view with that id.
 */
val Activity.ivLogo: ImageView get() = findViewById(R.id.ivLogo)
val Activity.tvAlert: TextView get() = findViewById(R.id.tvAlert)
val Activity.tvMsg: TextView get() = findViewById(R.id.tvMsg)
/**
 * tvTime is also declared for activity_lease_status, so the imported package decides which binding
 * a caller gets.
 */
val Activity.tvTime: TextView get() = findViewById(R.id.tvTime)
val Activity.btBack: View get() = findViewById(R.id.btBack)
val Activity.btReloan: View get() = findViewById(R.id.btReloan)
val Activity.tvReloan: TextView get() = findViewById(R.id.tvReloan)
