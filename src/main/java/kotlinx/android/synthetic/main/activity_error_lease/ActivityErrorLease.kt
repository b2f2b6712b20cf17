// What the retired kotlin-android-extensions plugin generated for layout activity_error_lease (views ErrorLeaseActivity uses).
package kotlinx.android.synthetic.main.activity_error_lease

import android.app.Activity
import android.widget.TextView
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

val Activity.icError: IconTextView get() = findViewById(R.id.icError)
val Activity.tvErrorTitle: TextView get() = findViewById(R.id.tvErrorTitle)
val Activity.tvErrorInfo: TextView get() = findViewById(R.id.tvErrorInfo)
