// What the retired kotlin-android-extensions plugin generated for layout pay_dialog_lease_progress, dialog form (views
// LeaseProgressDialog uses).
package kotlinx.android.synthetic.main.pay_dialog_lease_progress

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.view.AutoVerticalScrollTextView
import so.dian.powerblue.module.pay.view.BoxSlotView

val Dialog.autoText: AutoVerticalScrollTextView get() = findViewById(R.id.autoText)
val Dialog.pbWrite: ProgressBar get() = findViewById(R.id.pbWrite)
val Dialog.tvProgress: TextView get() = findViewById(R.id.tvProgress)
