// What the retired kotlin-android-extensions plugin generated for layout activity_lease_return (views LeaseReturnActivity uses).
package kotlinx.android.synthetic.main.activity_lease_return

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import so.dian.powerblue.R

/**
 * Every getter looks up its view afresh on each read and casts it to the declared type, so a
 * missing id or an inflated view of another class throws at the point of access. Keep the result
 * in a local when it is used several times in a row.
 */
val Activity.tvNeedPrice: TextView get() = findViewById(R.id.tvNeedPrice)
val Activity.tvDepositPrice: TextView get() = findViewById(R.id.tvDepositPrice)
val Activity.tvWalletPrice: TextView get() = findViewById(R.id.tvWalletPrice)
val Activity.tvUseTime: TextView get() = findViewById(R.id.tvUseTime)
/**
 * rlMember and llMember are separate ids with different declared layout types.
 */
val Activity.rlMember: RelativeLayout get() = findViewById(R.id.rlMember)
val Activity.llMember: LinearLayout get() = findViewById(R.id.llMember)
val Activity.tvMemberPrice: TextView get() = findViewById(R.id.tvMemberPrice)
val Activity.tvMemberDesc: TextView get() = findViewById(R.id.tvMemberDesc)
val Activity.tvMemberFreeCard: TextView get() = findViewById(R.id.tvMemberFreeCard)
val Activity.tvPurchase: TextView get() = findViewById(R.id.tvPurchase)
/**
 * tvReturn and tvDeposit share their names with getters for activity_return_deposit and
 * activity_wallet, so the import decides which one is used.
 */
val Activity.tvReturn: TextView get() = findViewById(R.id.tvReturn)
val Activity.tvDeposit: TextView get() = findViewById(R.id.tvDeposit)
