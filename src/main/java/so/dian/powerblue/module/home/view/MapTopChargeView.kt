/*
 * Shows a panel at the top of the map for the current charging orders, read from the GlobalCharge
 * that GlobalTimer shares. The box and desktop parts are filtered by the selected tab index.
 * ChargingTimer posts MSG_UPDATE_TIME messages to mHandler. Each tick refreshes the desktop
 * countdown, and every third tick runs a full renderView. Clicks open the power module's battery
 * or charger screens. startTimer begins the ticks, and endTimer or hideChargeView stops them.
 */
package so.dian.powerblue.module.home.view

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import so.dian.common.utils.DateUtils
import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.other.ChargingTimer
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.vo.GlobalCharge

class MapTopChargeView : FrameLayout {
    /**
     * Tab filter used by renderView: 0 shows both box and desktop, 1 shows only desktop and 2
     * shows only box.
     */
    private var selectIndex = 0
    /**
     * Only ever incremented, so full renders happen at counts 0, 3, 6 and so on.
     */
    private var count = 0
    private var mChargingTimer: ChargingTimer? = null
    private var boxStatusChangedListener: IBoxStatusChangedListener? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so ticks run
     * their view updates on that thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == ChargingTimer.MSG_UPDATE_TIME) {
                Log.e("MapTopView", "MSG_UPDATE_TIME ")
                Log.e("MapTopView", "MSG_UPDATE_TIME ")
                // Tab 2 hides the charger row, so the countdown is not refreshed there.
                if (selectIndex != 2) {
                    renderTime(GlobalTimer.getInstance().getGlobalCharge())
                }
                // Full re-render only on every third tick
                if ((count % 3) == 0) {
                    renderView(GlobalTimer.getInstance().getGlobalCharge())
                }

                count++
            }
        }
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_map_top_charge, this)
        // Requires the hosting context to be an Activity; any other context makes this cast throw.
        mChargingTimer = ChargingTimer(context as Activity, mHandler)

        // Opens battery charging only when the last known location has both coordinates; otherwise
        // the tap does nothing.
        findViewById<RelativeLayout>(R.id.llTopBattery).setOnClickListener {

            val latitude = LocationManager.getInstance().locationInfo?.latitude
            val longitude = LocationManager.getInstance().locationInfo?.longitude

            if (latitude != null && longitude != null) {
                ModuleManager.getInstance().powerModule?.gotoBatteryCharging(latitude, longitude)
            }
        }
        findViewById<FrameLayout>(R.id.llTopCharger).setOnClickListener {
            val globalCharge = GlobalTimer.getInstance().getGlobalCharge()
            if (globalCharge?.desktop != null) {
                ModuleManager.getInstance().powerModule?.gotoCharging()
            }
        }
        // A tap elsewhere on the panel: on tab 0 it navigates only when exactly one of box or
        // desktop exists, so with both present it does nothing and the row listeners handle the
        // taps.
        setOnClickListener {
            val globalCharge = GlobalTimer.getInstance().getGlobalCharge()
            if (globalCharge == null || (globalCharge.box == null && globalCharge.desktop == null)) {
                return@setOnClickListener
            }

            if (selectIndex == 1) {
                if (globalCharge.desktop != null) {
                    ModuleManager.getInstance().powerModule?.gotoCharging()
                }
            } else if (selectIndex == 2) {
                // no action for index 2
            } else if (selectIndex == 0) {
                if (globalCharge.desktop == null && globalCharge.box != null) {

                    val latitude = LocationManager.getInstance().locationInfo?.latitude
                    val longitude = LocationManager.getInstance().locationInfo?.longitude

                    if (latitude != null && longitude != null) {
                        ModuleManager.getInstance().powerModule?.gotoBatteryCharging(latitude, longitude)
                    }

                } else if (globalCharge.box == null && globalCharge.desktop != null) {
                    if (globalCharge.desktop != null) {
                        ModuleManager.getInstance().powerModule?.gotoCharging()
                    }
                }
            }

        }
    }

    /**
     * The index is stored before re-rendering so that renderView applies the new filter.
     */
    public fun toggleView(index: Int) {
        this.selectIndex = index;
        renderView(GlobalTimer.getInstance().getGlobalCharge())
    }

    /**
     * Locks on this view instance, so overlapping renderView calls run one after another.
     */
    @Synchronized
    public fun renderView(globalCharge: GlobalCharge?) {
        if (globalCharge == null) {
            return
        }

        // If orders exist but none matches the tab, visibility is left unchanged here; for
        // example, box only on tab 1 falls through, and the tab-1 filter below hides it.
        if (globalCharge.box != null || globalCharge.desktop != null) {
            if (globalCharge.box != null && (selectIndex == 0 || selectIndex == 2) || (globalCharge.desktop != null && (selectIndex == 0 || selectIndex == 1))) {
                findViewById<LinearLayout>(R.id.llTopBottom).visibility = VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.llTopBottom).visibility = GONE
        }



        // Notifies the listener on every render while tab 2 is selected, passing the index.
        if (boxStatusChangedListener != null && selectIndex == 2) {
            boxStatusChangedListener?.onBoxStatusChanged(selectIndex)
        }

        // The divider appears only when both orders exist on tab 0.
        if (globalCharge.box != null && globalCharge.desktop != null && selectIndex == 0) {
            findViewById<View>(R.id.vLine).visibility = VISIBLE
        } else {
            findViewById<View>(R.id.vLine).visibility = GONE
        }

        if (globalCharge.box != null) {
            globalCharge.box?.apply {
                if (hasException) {
                    findViewById<RelativeLayout>(R.id.llTopBattery).visibility = GONE

                    findViewById<RelativeLayout>(R.id.llTopBatteryException).visibility = VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.llTopBattery).visibility = VISIBLE

                    findViewById<RelativeLayout>(R.id.llTopBatteryException).visibility = GONE
                }
            }


            // The text is set even when cost is null; the icon offset below is computed only for a
            // non-empty cost.
            val cost = globalCharge.box?.cost
            findViewById<TextView>(R.id.tvMoney).text = cost

            cost?.apply {
                if (!cost.isNullOrEmpty()) {
                    // Shift the battery icon left by half the cost text width
                    val textwidth = findViewById<TextView>(R.id.tvMoney).paint
                            .measureText(cost) / 2
                    val layoutParams = findViewById<FrameLayout>(R.id.flBattery).layoutParams as ViewGroup.MarginLayoutParams
                    // Example: if x56 resolves to 112px and the cost text measures 40px, half is
                    // 20 and leftMargin becomes 92.
                    layoutParams.leftMargin = (resources.getDimension(R.dimen.x56) - textwidth).toInt()
                }

            }
        } else {
            findViewById<RelativeLayout>(R.id.llTopBattery).visibility = GONE
        }

        // Charger row visibility follows whether a desktop order exists, before the tab filters
        // below adjust it.
        when (globalCharge.desktop) {
            null -> {
                findViewById<FrameLayout>(R.id.llTopCharger).visibility = GONE
            }
            else -> {
                findViewById<FrameLayout>(R.id.llTopCharger).visibility = VISIBLE
            }
        }

        // The tab filters run last so that they override the visibility set by the steps above.
        if (selectIndex == 1) {
            // 电桩页面不显示电池
            findViewById<RelativeLayout>(R.id.llTopBattery).visibility = GONE
            findViewById<RelativeLayout>(R.id.llTopBatteryException).visibility = GONE
            if (globalCharge.desktop == null) {
                findViewById<LinearLayout>(R.id.llTopBottom).visibility = GONE
            }
        } else if (selectIndex == 2) {
            // 电池页面不显示电桩
            findViewById<FrameLayout>(R.id.llTopCharger).visibility = GONE
            if (globalCharge.box == null) {
                findViewById<LinearLayout>(R.id.llTopBottom).visibility = GONE
            }
        }
    }


    /**
     * Unlike endTimer, this leaves any already queued tick messages in the handler.
     */
    public fun hideChargeView() {
        findViewById<LinearLayout>(R.id.llTopBottom).visibility = GONE
        mChargingTimer?.end()
    }

    public fun endTimer() {
        // Clearing queued messages keeps a pending tick from rendering after the timer stops.
        mHandler.removeCallbacksAndMessages(null)
        mChargingTimer?.end()
    }

    public fun startTimer() {
        mChargingTimer?.start()
    }

    /**
     * Computes the remaining milliseconds from desktop.endTime. For example, 90000 ms left shows
     * the charger row and formats 90 seconds; once the time has passed, the row is hidden, but the
     * text is still set from the negative value.
     */
    internal fun renderTime(globalCharge: GlobalCharge?) {
        if (globalCharge?.desktop == null) {
            findViewById<FrameLayout>(R.id.llTopCharger).visibility = GONE
            // With no desktop and no box, the whole bottom section is hidden.
            if (globalCharge?.box == null) {
                findViewById<LinearLayout>(R.id.llTopBottom).visibility = GONE
            } else if (globalCharge?.desktop != null) {
                findViewById<LinearLayout>(R.id.llTopBottom).visibility = VISIBLE
            }
            return
        }
        val order = globalCharge.desktop ?: run {
            findViewById<FrameLayout>(R.id.llTopCharger).visibility = GONE
            return
        }

        val time = order.endTime - System.currentTimeMillis()
        if (time > 0) {
            findViewById<FrameLayout>(R.id.llTopCharger).visibility = VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.llTopCharger).visibility = GONE
        }

        findViewById<TextView>(R.id.tvTime).text = DateUtils.time2MinuteString(time / 1000)
    }

    fun setBoxStatusChangedListener(boxStatusChangedListener: MapTopChargeView.IBoxStatusChangedListener) {
        this.boxStatusChangedListener = boxStatusChangedListener
    }


    /**
     * Receives the current tab index from renderView whenever tab 2 is rendered.
     */
    interface IBoxStatusChangedListener {
        fun onBoxStatusChanged(index: Int)
    }
}
