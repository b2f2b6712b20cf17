/*
 * A static help screen: it sets up the toolbar layout and uses Glide to load the
 * not_return_example drawable into ivGif, which also lets an animated image play.
 */
package so.dian.powerblue.module.charge.activity

import android.os.Bundle
import android.widget.ImageView

import com.bumptech.glide.Glide

import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R

class NotChargingActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notcharging)
        setToolbar(R.id.toolbar)
        initView()
    }

    private fun initView() {
        Glide.with(this).load(R.drawable.not_return_example)
                .into(findViewById<ImageView>(R.id.ivGif))
    }

    companion object {

        /**
         * Route name for this screen, declared const, unlike the val routes of the other
         * activities.
         */
        const val ROUTE_PATH = "not_charging"
    }
}
