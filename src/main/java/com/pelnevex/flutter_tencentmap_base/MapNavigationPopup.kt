/*
 * Shows a full-screen popup with one tappable text row for each map app that MapNavigationUtil
 * lists. Each row routes from the user's position to a destination taken from the Flutter
 * MethodCall. Tapping a row picks the routing call by the app's package, answers the
 * MethodChannel.Result and closes the popup. Closing it any other way (tapping elsewhere on the
 * content, back) answers null. The call and result are fixed at construction, so each popup serves
 * one Flutter request.
 */
package com.pelnevex.flutter_tencentmap_base

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.pelnevex.flutter_tencentmap_base.utils.MapNavigationUtil
import com.pelnevex.flutter_tencentmap_base.utils.TencentmapUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MapNavigationPopup(
    private val activity: Activity,
    val call: MethodCall,
    val result: MethodChannel.Result
) : PopupWindow(activity) {
    private var answered = false

    /**
     * The window settings are applied before contentView is assigned. The content and its app list
     * are built once here and never rebuilt.
     */
    init {
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        //初始化PopupWindow
        initPopupWindow()
        //初始化Contentview
        contentView = initContentView()
    }

    /**
     * Covers the whole screen, takes focus, and gets an empty BitmapDrawable as its background.
     */
    private fun initPopupWindow() {
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT
        isFocusable = true
        // 背景
        setBackgroundDrawable(BitmapDrawable())

    }

    private fun initContentView(): View {
        //加载布局
        val contentView =
            LayoutInflater.from(activity).inflate(R.layout.view_map_navigation, null)
        //按钮容器
        val mapNavigationContent =
            contentView.findViewById<LinearLayout>(R.id.mapNavigationContent)
        // Each entry's name value labels its row, and its package value selects the routing
        // branch. An empty list leaves the container with no rows.
        val mapList = MapNavigationUtil.getMapAppList(activity)
        //按钮集合
        for (map in mapList) {
            //创建布局
            val contentText: String = map.get("name") as String
            // Arguments are read when a row is tapped, not when the popup is built. A missing
            // coordinate becomes 0.0 and a missing endTitle becomes an empty string. For example,
            // a call carrying only endLatitude=31.2 routes from 0.0, 0.0 to 31.2, 0.0.
            mapNavigationContent.addView(createItem(
                    contentText
            ) { v: View? ->
                val userLatitude =
                    call.argument<Double>("userLatitude")
                        ?: 0.0
                val userLongitude =
                    call.argument<Double>("userLongitude")
                        ?: 0.0
                val endLatitude =
                    call.argument<Double>("endLatitude")
                        ?: 0.0
                val endLongitude =
                    call.argument<Double>("endLongitude")
                        ?: 0.0
                val endTitle =
                    call.argument<String>("endTitle") ?: ""
                // Only an exact match with PKG_AMAP, PKG_BD or PKG_TX opens that app's own route,
                // and these three branches answer true.
                if (MapNavigationUtil.PKG_AMAP == map.get("package")) {
                    MapNavigationUtil.routeByAMap(
                        activity,
                        "示例应用",
                        userLatitude,
                        userLongitude,
                        "我的",
                        endLatitude,
                        endLongitude,
                        endTitle,
                        "0",
                        "2"
                    )
                    result.success(true)
                } else if (MapNavigationUtil.PKG_BD == map.get("package")) {
                    MapNavigationUtil.routeByBaiduMap(
                        activity,
                        "",
                        userLatitude,
                        userLongitude,
                        "我的",
                        endLatitude,
                        endLongitude,
                        endTitle,
                        "walking"
                    )
                    result.success(true)
                } else if (MapNavigationUtil.PKG_TX == map.get("package")) {
                    MapNavigationUtil.routeByTencentMap(
                        activity,
                        userLatitude,
                        userLongitude,
                        "我的",
                        endLatitude,
                        endLongitude,
                        endTitle
                    )
                    result.success(true)
                } else {
                    // Any other package gets a URL from routeByQQWebMap, opened through an
                    // ACTION_VIEW intent. It answers false, which is how the reply marks the web
                    // route apart from the app routes.
                    val url = MapNavigationUtil.routeByQQWebMap(
                        activity,
                        "示例应用",
                        userLatitude,
                        userLongitude,
                        "我的",
                        endLatitude,
                        endLongitude,
                        endTitle,
                        "walking"
                    )
                    val intent = Intent()
                    intent.action = "android.intent.action.VIEW"
                    val uri = Uri.parse(url)
                    intent.data = uri
                    activity.startActivity(intent)
                    result.success(false)
                }
                // Runs after the reply on every branch.
                answered = true
                dismiss()
            })
        }

        //设置事件 关闭
        contentView.setOnClickListener(
             object:View.OnClickListener{
                 override fun onClick(v: View?) {
                     dismiss()
                 }

             }
        )


        return contentView;
    }

    /**
     * 构建按钮
     */
    fun createItem(contentText: String, onClickListener: View.OnClickListener): View {
        // Each row is a plain TextView: full width, 45 dp high via TencentmapUtils.dip2px, with
        // centered 16 dp text in color_1B6DFD.
        val itemView = TextView(activity)
        val itemLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        itemLayoutParams.height = TencentmapUtils.dip2px(45f, activity)
        itemView.layoutParams = itemLayoutParams
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        itemView.setTextColor(activity.resources.getColor(R.color.color_1B6DFD))
        itemView.gravity = Gravity.CENTER
        itemView.text = contentText
        itemView.setOnClickListener(onClickListener)
        return itemView
    }

    /**
     * showAtLocation only forwards to PopupWindow; dismiss first answers null if no row did.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
    }

    override fun dismiss() {
        if (!answered) {
            answered = true
            result.success(null)
        }
        super.dismiss()
    }

    /**
     * 设置popupWindow背景半透明
     *
     * @param bgAlpha 透明程度
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        // Dims the activity window by setting alpha and FLAG_DIM_BEHIND on its attributes. Any
        // exception is printed and swallowed.
        try {
            val lp = activity.window.attributes
            lp.alpha = bgAlpha //0.0-1.0
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            activity.window.attributes = lp
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
