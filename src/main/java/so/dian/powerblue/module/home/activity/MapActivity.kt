/*
 * Runs a map screen that centres on the user's position, shows shop markers around the camera
 * target, opens a shop info panel for a tapped marker, and reflects charging state in a top view.
 * onCreate injects the view model, subscribes to its live data, wires the map and tabs, and
 * registers a local broadcast receiver. Camera moves feed tagPositionLiveData, which reloads the
 * shop list; the view model's hide and show streams then remove and add markers. Marker state is
 * shared through shopMarkerList, selectMarker and curMarker. The receiver registered in checkLogin
 * is unregistered in onDestroy.
 */
package so.dian.powerblue.module.home.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.ScaleAnimation

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_map.*

import so.dian.framework.activity.BaseActivity
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.map.util.AMapUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.utils.LocationUtils
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.dagger.component.DaggerViewModelComponent
import so.dian.powerblue.dagger.module.ViewModelModule
import so.dian.powerblue.ext.framework.lazyViewModel
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.module.home.viewmodel.MapViewModel
import so.dian.powerblue.repository.network.LiveDatas
import so.dian.powerblue.repository.network.observeOnce
import so.dian.powerblue.user.UserLogin
import so.dian.powerblue.vo.Shop

class MapActivity : BaseActivity(), TencentMap.OnCameraChangeListener,
        TencentMap.OnMarkerClickListener, TencentMap.OnMapClickListener {


    /**
     * Assigned only in checkLogin; onDestroy unregisters through it, so it must be set before the
     * activity is destroyed or the lateinit read throws.
     */
    lateinit var mBroadcastManager: LocalBroadcastManager

    /**
     * When null, mDefaultIcon is used both for newly rendered shop markers and for a shop marker
     * being restored from selection.
     */
    internal var mIconBitmap: BitmapDescriptor? = null

    /**
     * Marker for the user's own position: created on the first location fix and moved on later
     * fixes rather than re-added.
     */
    var curMarker: Marker? = null

    /**
     * Marker currently shown as selected; set by onMarkerClick and cleared by hideSelectMarker,
     * and compared to block re-selecting the same marker.
     */
    var selectMarker: Marker? = null

    val TAG = "MapActivity"

    /**
     * Slot 0 holds 0; slots 1–3 and 4–6 list the same three icon kinds, plain then selected, so
     * each selected icon sits three slots after its plain one.
     */
    var ResArr: Array<Int> = arrayOf(
            0,
            R.mipmap.ic_marker_charge,
            R.mipmap.ic_marker_battery,
            R.mipmap.ic_marker_all,
            R.mipmap.ic_marker_charge_select,
            R.mipmap.ic_marker_battery_select,
            R.mipmap.ic_marker_all_select
    )

    /**
     * Created lazily; onCreate injects its dependencies before observeData reads any of its live
     * data.
     */
    val mapViewModel: MapViewModel by lazyViewModel<MapViewModel>()

    /**
     * 当前地图上的店铺列表的所有Marker
     */
    var shopMarkerList = ArrayList<Marker>()

    /**
     * 共用一张默认地点图标
     */
    internal val mDefaultIcon: BitmapDescriptor by lazy { BitmapDescriptorFactory.defaultMarker() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        val component = DaggerViewModelComponent
                .builder()
                .viewModelModule(ViewModelModule())
                .build()
        // Injection must come before observeData and the location request, which both go through
        // the view model.
        component.inject(mapViewModel)
        // The timer is initialised here with the application context; onResume and
        // renderUserAvatar later start it.
        GlobalTimer.getInstance().init(applicationContext)
        observeData()
        initView()
        initTabLayout()
        checkLogin()
        // The location result reaches locationLiveData, whose observer centres the camera and
        // places the user marker.
        LocationUtils.updateLocation(this, mapViewModel.locationChangedListener)
    }

    /**
     * Registers the receiver for user-session and box/desktop actions, then draws the avatar for
     * the current login state.
     */
    private fun checkLogin() {
        //使用intent-filter匹配机制进行广播接收器注册
        mBroadcastManager =
                LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        filter.addAction(UserContant.ACTION_FINISH_GET_USER_INFO)
        filter.addAction(UserContant.ACTION_USER_LOGOUT)
        filter.addAction(UserContant.ACTION_USER_NEED_LOGIN)
        filter.addAction(PowerConstant.ACTION_SCAN_QR_CODE)
        filter.addAction(PowerConstant.ACTION_BOX_NEED_PAY)
        filter.addAction(PowerConstant.ACTION_BOX_WAIT_PICK)
        filter.addAction(PowerConstant.ACTION_BOX_SUCCESS_LOAN)
        filter.addAction(PowerConstant.ACTION_BOX_SUCCESS_RETURN)
        filter.addAction(PowerConstant.ACTION_DESKTOP_START)
        filter.addAction(PowerConstant.ACTION_DESKTOP_END)
        filter.addAction(PowerConstant.ACTION_BOX_RELOAN)
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        mBroadcastManager.registerReceiver(mReceiver, filter)
        renderUserAvatar()
    }
    private fun initTabLayout() {
        // Tab positions follow this order (0 all, 1 desk chargers, 2 power banks), and the
        // position is passed straight to the view model as the shop type.
        val arr = arrayOf("全部","座充","充电宝")
        tabLayout.tabMode = TabLayout.MODE_FIXED
        for(i in 0..arr.size - 1) {
            val currentTab = tabLayout.newTab()
            currentTab?.text = arr[i]
            tabLayout.addTab(currentTab)
        }
        //标签切换接口
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Selecting a tab closes any open shop panel, reloads shops for that type and restyles
            // the scan button.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    //隐藏弹出的店铺信息浮窗
                    hideSelectMarker()
                    mapViewModel.getShopListByLocationInfo(deviceType = tab.position)

                    // Only position 2, the power bank tab, gets the other background and the
                    // longer scan label; both other tabs share the default style.
                    if(tab.position == 2){
                        layoutScan.setBackgroundResource(R.drawable.bg_30bda5_r24)
                        tvScan.text = "扫码租借充电宝"
                    }else{
                        tvScan.text = "扫码租借"
                        layoutScan.setBackgroundResource(R.drawable.bg_26c541_r24)
                    }
                    // The top charge view also switches its content by the same tab position.
                    mapTopChargeView.toggleView(tab.position)
                }
            }
        })
    }


    private fun observeData() {
        val owner = this
        val shopListLiveData = mapViewModel.shopListLiveData
        shopListLiveData!!.observe(owner, Observer<List<Shop>?> {
            // The tag view is told whether the loaded list is empty; the !! assumes the view model
            // never posts a null list.
            mapTagView.toggleView(it!!.isEmpty())
        })

        mapViewModel.locationLiveData.observe(owner, Observer {
            //移动地图中心点到当前定位点
            val latLng = LatLng(it!!.latitude,it.longitude)
            // Zoom 16 is applied on every location update, so re-locating also resets the zoom
            // level.
            val cameraUpdate = CameraUpdateFactory.
                    newLatLngZoom(latLng,16f)

            tencentMap.map.animateCamera(cameraUpdate)
            //渲染当前定位点Marker
            renderCurMark(latLng)

        })

        // Each camera target written by onCameraChangeFinished triggers a shop reload around that
        // point.
        mapViewModel.tagPositionLiveData.observe(owner, Observer { target ->
            mapViewModel.getShopListByLocationInfo(target!!)
        })

        // Markers of the shops that left the list are animated out and dropped from the list.
        mapViewModel.hideShopListLiveData.observe(owner, MapActivityHideShopMarkersObserver(this))


        // The merged stream fires once both the icon ad info and the shop list have a value; the
        // new shops are drawn with the ad icon, or the default icon when there is none.
        LiveDatas.merge(
                mapViewModel.getFoxMapIconAdInfo(),
                mapViewModel.showShopListLiveData
        ).observe(owner, MapActivityShowShopMarkersObserver(this, resources.getDimensionPixelSize(R.dimen.y60) / 2))

        // Shows the banner ad once it arrives.
        mapViewModel.getFoxBannerAdInfo().observeOnce(owner, MapActivityBannerAdObserver(this))

    }


    private fun initView() {
        val tencentMap = tencentMap.map
        tencentMap.setOnCameraChangeListener(this);
        tencentMap.setOnMarkerClickListener(this);
        tencentMap.setOnMapClickListener(this);
        // Taps outside an info window reach onMapClick, which closes the selected marker.
        tencentMap.setOnTapMapViewInfoWindowHidden(true)//点击InfoWindow以外区域Tap事件响应onMapClick方法
        val uiSettings = tencentMap.uiSettings
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isScaleViewEnabled = false

        // Re-requests location; the result goes through the same locationLiveData observer as the
        // one at start-up.
        addressLocatingIcon.setOnClickListener({ LocationUtils.updateLocation(this, mapViewModel.locationChangedListener) })

        callIcon.setOnClickListener({
            val intent = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse(PowerConstant.CALL_URI)
            intent.data = data
            startActivity(intent)
        })

        rlUser.setOnClickListener({ ModuleManager.getInstance().powerModule?.gotoUserInfo() })

        // Opening the shop list needs both the camera target and the user's location; without
        // either the click does nothing.
        icMore.setOnClickListener({
            if (mapViewModel.tagPositionLiveData.value == null
                    || mapViewModel.locationLiveData.value == null) return@setOnClickListener

            ModuleManager.getInstance().powerModule!!.openShopList(mapViewModel.tagPositionLiveData.value!!.latitude,
                    mapViewModel.tagPositionLiveData.value!!.longitude,
                    mapViewModel.locationLiveData.value!!.latitude,
                    mapViewModel.locationLiveData.value!!.longitude)

        })

        layoutScan.setOnClickListener({ ModuleManager.getInstance().powerModule?.gotoScanCharge() })

        // Search needs a known location; the chosen place returns through onActivityResult under
        // SEARCH_POI_REQUEST_CODE.
        llSearch.setOnClickListener({
            val locationInfo = mapViewModel.locationLiveData.getValue() ?: return@setOnClickListener
            val latLng = LatLng(locationInfo.latitude, locationInfo.longitude)
            ModuleManager.getInstance().powerModule!!.gotoSearch(latLng, SEARCH_POI_REQUEST_CODE, this)
        })

    }

    /**
     * Clearing the tag means a later tap on this marker opens no shop panel, because onMarkerClick
     * requires a tag; the scale runs from 1 to 0 over 200 ms, and then the marker leaves the map.
     */
    internal fun animHideShopMarker(marker: Marker) {
        //remove shop info
        marker.tag = null

        //marker remove animate
        val scaleAnimation = ScaleAnimation(1f, 0f, 1f, 0f)
        scaleAnimation.duration = 200
        scaleAnimation.interpolator = LinearInterpolator()
        scaleAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart() {
            }

            override fun onAnimationEnd() {
                marker.remove()
            }
        })
        marker.setAnimation(scaleAnimation)
        marker.startAnimation()
    }

    /**
     * Shops with device type 0 get no marker; every other shop gets a marker tagged with the Shop,
     * grows from scale 0 to 1 over 200 ms, and is tracked in shopMarkerList so it can be hidden
     * later.
     */
    internal fun animRenderShopMarker(shop: Shop, bitmapDescriptor: BitmapDescriptor) {
        //商家类型为0,不支持地图定位展示
        if(shop.shopDeviceType == 0)
            return
        val markerOptions = AMapUtil.createMarker(shop.latitude, shop.longitude, "", "", bitmapDescriptor, false)
        val marker = tencentMap.map.addMarker(markerOptions);

        val scaleAnimation = ScaleAnimation(0f, 1f, 0f, 1f)
        scaleAnimation.duration = 200
        scaleAnimation.interpolator = LinearInterpolator()

        marker?.tag = shop
        marker?.setAnimation(scaleAnimation)
        marker?.startAnimation()
        if (marker != null)
            shopMarkerList.add(marker)
    }


    /**
     * 点击Marker选中实现选中效果
     *
     * @param marker Marker
     * @param isShow boolean
     */
    private fun animSelectMarker(marker: Marker?, isShow: Boolean) {
        if (marker == null) {
            return
        }
        // Both cases end at full size: selection grows from half size, deselection shrinks from
        // 1.5×, each over 200 ms.
        val scaleAnimation: ScaleAnimation = if (isShow)
            ScaleAnimation(0.5f, 1f, 0.5f, 1f)
        else
            ScaleAnimation(1.5f, 1f, 1.5f, 1f)
        scaleAnimation.duration = 200

        //店铺Marker重新设置图标
        if (marker.tag != null) {
            val shop = marker.tag as Shop
            marker.setIcon(if (mIconBitmap == null) mDefaultIcon else mIconBitmap)
        }

        scaleAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart() {
            }

            override fun onAnimationEnd() {
            }
        })

        marker.setAnimation(scaleAnimation)
        marker.startAnimation()
    }

    /**
     * 渲染当前定位点
     *
     * @param markerPosition 当前定位点坐标
     */
    private fun renderCurMark(markerPosition: LatLng) {

        // On the first fix the marker is added and given the location layout as its icon; on later
        // fixes only its position changes.
        if (curMarker == null) {
            curMarker = AMapUtil.addMark(tencentMap.map, markerPosition.latitude,
                    markerPosition.longitude, "", "", 0, false)
            curMarker?.setIcon(BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(
                    R.layout.map_location_marker, null)))
        } else {
            curMarker?.position = markerPosition
        }
    }

    /**
     * Writing the target here is what makes the observer at observeData reload shops after each
     * pan or zoom.
     */
    override fun onCameraChangeFinished(cameraPosition: CameraPosition?) {
        mapViewModel.tagPositionLiveData.value = cameraPosition?.target
    }

    /**
     * Any camera movement closes the selected marker and its panel.
     */
    override fun onCameraChange(cameraPosition: CameraPosition?) {
        hideSelectMarker()
    }

    /**
     * Returning true consumes the tap in every case; tapping the already selected marker changes
     * nothing.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (selectMarker == marker)
            return true

        // With A selected and B tapped, A plays the deselect animation, B plays the select
        // animation, and B becomes selectMarker.
        if (selectMarker == null)
        //选中的Marker为空
            animSelectMarker(marker, true)
        else {
            //选中的Marker不为空时，还原之前的Marker
            animSelectMarker(selectMarker, false)
            animSelectMarker(marker, true)
        }

        selectMarker = marker

        // The panel opens only for shop markers and only once the user marker exists; it receives
        // the user marker's position together with the shop.
        if (marker != null && marker.tag != null && curMarker != null) {
            val shop = marker.tag as Shop

            //显示商家信息浮窗
            shopInfoFloatView.slideIn(curMarker!!.position, shop)
        }

        return true
    }

    override fun onMapClick(latlng: LatLng?) {
        hideSelectMarker()
    }


    /**
     * hide select marker
     */
    private fun hideSelectMarker() {
        // Deselects with animation, slides the panel out and forgets the marker; it does nothing
        // when no marker is selected.
        if (selectMarker != null) {
            animSelectMarker(selectMarker, false)
            shopInfoFloatView.slideOut()
            selectMarker = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SEARCH_POI_REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            //获取经纬度信息
            val lat = data?.getDoubleExtra("lat", 0.0)
            val lng = data?.getDoubleExtra("lng", 0.0)
            // A coordinate of exactly 0.0 counts as missing, so a result with lat 0.0 and lng 10.0
            // leaves the camera where it is.
            if (lat != null && lng != null && lat != 0.0 && lng != 0.0) {
                //移动地图到当前poi位置
                tencentMap.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Bluetooth is closed on API 18 and above each time the screen resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 关闭 Bluetooth.
            BluetoothManager.getInstance().forceClose()
        }
        tencentMap.onResume()

        // For a logged-in user this refreshes user info and starts the global timer; the top
        // view's own timer starts only when the current charge has a desktop entry.
        if (UserManager.getInstance().userInfo.hasUserToken()) {
            UserLogin.getUserInfo(this)
            //开始全局定时器
            GlobalTimer.getInstance().start()
            //根据全局定时器渲染充电界面
            if(GlobalTimer.getInstance().globalCharge != null){
                if(GlobalTimer.getInstance().globalCharge?.desktop != null) {
                    mapTopChargeView.startTimer()
                }
            }
            mapTopChargeView.renderView(GlobalTimer.getInstance().globalCharge)
        } else {
            mapTopChargeView.hideChargeView()
        }
    }

    override fun onStart() {
        super.onStart()
        tencentMap.onStart()
    }

    override fun onStop() {
        super.onStop()
        tencentMap.onStop()
    }

    /**
     * The map is destroyed, the global timer stopped and the receiver unregistered, matching the
     * setup done in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        tencentMap.onDestroy()
        //关闭全局定时器
        GlobalTimer.getInstance().stop()
        //反注册广播接收器
        mBroadcastManager.unregisterReceiver(mReceiver)

    }

    override fun onRestart() {
        super.onRestart()
        tencentMap.onRestart()
    }

    override fun onPause() {
        super.onPause()
        tencentMap.onPause()
        // The view timer stops on pause, and onResume restarts it when a desktop charge is still
        // active.
        mapTopChargeView.endTimer()
    }

    private var firstClickTime: Long = 0
    override fun onBackPressed() {
        // The first press shows a toast and records the time; a second press within 2000 ms exits.
        // For example, presses at 5000 ms and 6500 ms exit, while presses at 5000 ms and 7500 ms
        // only show the toast again.
        if (SystemClock.uptimeMillis() - firstClickTime > 2000) {
            toast("再按一次退出程序")
            firstClickTime = SystemClock.uptimeMillis()
        } else {
            super.onBackPressed()
        }

    }


    /**
     * Handles actions registered in checkLogin; an action with no branch here does nothing.
     */
    var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent == null)
                return
            when (intent.action) {
                UserContant.ACTION_FINISH_GET_USER_INFO -> renderUserAvatar()
                UserContant.ACTION_USER_LOGOUT -> {
                    renderUserAvatar()
                    mapTopChargeView.hideChargeView()
                    GlobalTimer.getInstance().stop()
                }

                // The token and user info are cleared before navigating, so the user screen opens
                // in a logged-out state.
                UserContant.ACTION_USER_NEED_LOGIN -> {
                    UserManager.getInstance().clearUserInfo()//先清除用户令牌和基本信息
                    ModuleManager.getInstance().powerModule?.gotoUserInfo()//跳转到用户信息界面
                }
                // Both timers are stopped before opening the payment screen.
                PowerConstant.ACTION_BOX_NEED_PAY -> {
                    mapTopChargeView.endTimer()
                    GlobalTimer.getInstance().stop()
                    //跳转到支付界面
                    ModuleManager.getInstance().payModule?.gotoPayLease()
                }
                PowerConstant.ACTION_BOX_SUCCESS_LOAN -> {
                    mapTopChargeView.startTimer()
                }
                PowerConstant.ACTION_BOX_SUCCESS_RETURN -> {
                    //根据全局充电信息渲染界面
                    mapTopChargeView.renderView(GlobalTimer.getInstance().globalCharge)
                }
                PowerConstant.ACTION_DESKTOP_START -> {
                    //定时更新充电时间
                    mapTopChargeView.startTimer()
                    GlobalTimer.getInstance().stop()
                }

                PowerConstant.ACTION_DESKTOP_END -> {
                    mapTopChargeView.endTimer()
                    mapTopChargeView.renderView(GlobalTimer.getInstance().globalCharge)
                }
                PowerConstant.ACTION_BOX_RELOAN->{
                    // Simulates a tap on the scan button.
                    layoutScan.performClick()
                }


            }
        }
    }

    companion object {

        val ROUTE_PATH = "map"
        /**
         * Request code sent with the search screen and checked in onActivityResult.
         */
        val SEARCH_POI_REQUEST_CODE = 1000
    }

    /**
     * A logged-in user gets the circle-cropped avatar in place of the default icon, and the global
     * timer is started; otherwise the default icon is shown.
     */
    private fun renderUserAvatar() {
        if (UserManager.getInstance().userInfo.hasUserToken()) {
            icUser.visibility = View.GONE
            ivUser.visibility = View.VISIBLE
            Glide.with(this).load(UserManager.getInstance().userInfo.avatar).apply(
                    RequestOptions.circleCropTransform()).into(ivUser)
            //定时更新充电信息等
            GlobalTimer.getInstance().start()
        } else {
            icUser.visibility = View.VISIBLE
            ivUser.visibility = View.GONE
        }
    }


}
