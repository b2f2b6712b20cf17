// What the retired kotlin-android-extensions plugin generated for layout activity_user (views UserActivity uses).
package kotlinx.android.synthetic.main.activity_user

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

/**
 * Every getter repeats the findViewById lookup on each read and throws when the current layout
 * lacks the id, so keep the view in a local when binding several properties.
 */
val Activity.rvService: RecyclerView get() = findViewById(R.id.rvService)
val Activity.tvLogout: TextView get() = findViewById(R.id.tvLogout)
val Activity.tvBindId: TextView get() = findViewById(R.id.tvBindId)
/**
 * Typed only as View, so just the base View API is available.
 */
val Activity.rlLook: View get() = findViewById(R.id.rlLook)
val Activity.tvUserName: TextView get() = findViewById(R.id.tvUserName)
val Activity.tvId: TextView get() = findViewById(R.id.tvId)
val Activity.ivAvatar: ImageView get() = findViewById(R.id.ivAvatar)
/**
 * Cast to the framework's IconTextView; the inflated view must be that class or a subclass, or
 * reading the getter fails.
 */
val Activity.icBind: IconTextView get() = findViewById(R.id.icBind)
val Activity.tvPhone: TextView get() = findViewById(R.id.tvPhone)
val Activity.ivVipMonthLogo: ImageView get() = findViewById(R.id.ivVipMonthLogo)
val Activity.ivVipLogo: ImageView get() = findViewById(R.id.ivVipLogo)
val Activity.ivVipLevel: ImageView get() = findViewById(R.id.ivVipLevel)
val Activity.ivTopBg: ImageView get() = findViewById(R.id.ivTopBg)
