// What the retired kotlin-android-extensions plugin generated for layout activity_lease_status (views LeaseStatusActivity uses).
package kotlinx.android.synthetic.main.activity_lease_status

import android.app.Activity
import android.widget.TextView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.view.AutoVerticalScrollTextView
import so.dian.powerblue.module.pay.view.BoxSlotView

/**
 * These resolve their views by id on each read and cast them to the declared types, so an inflated
 * view of another class fails at the point of access.
 */
val Activity.autoText: AutoVerticalScrollTextView get() = findViewById(R.id.autoText)
val Activity.tvSlot: TextView get() = findViewById(R.id.tvSlot)
val Activity.boxSlotView: BoxSlotView get() = findViewById(R.id.boxSlotView)
/**
 * Shares its name with the activity_device_error getter, so the imported package picks the
 * binding.
 */
val Activity.tvTime: TextView get() = findViewById(R.id.tvTime)
