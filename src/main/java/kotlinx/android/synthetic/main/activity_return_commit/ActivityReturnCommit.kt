// What the retired kotlin-android-extensions plugin generated for layout activity_return_commit (views ReturnCommitSuccessActivity uses).
package kotlinx.android.synthetic.main.activity_return_commit

import android.app.Activity
import android.widget.TextView
import so.dian.powerblue.R

val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val Activity.tvInfo: TextView get() = findViewById(R.id.tvInfo)
