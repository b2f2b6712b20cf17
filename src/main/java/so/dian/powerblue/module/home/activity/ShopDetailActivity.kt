/*
 * Shows one shop's details and offers walking navigation to it in an installed map app. onCreate
 * obtains and injects the ShopDetailViewModel, registers an observer on its shopLiveData, wires
 * the click handlers, and then asks the view model for the shop. The shop id and user coordinates
 * come from intent extras, or else from the launch URI's query parameters. Loaded shop data flows
 * from shopLiveData into the views, and the navigation handler reads that same value.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.map.util.AMapUtil
import so.dian.framework.map.util.MapNavigationUtil
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.dagger.component.DaggerViewModelComponent
import so.dian.powerblue.dagger.module.ViewModelModule
import so.dian.powerblue.module.home.viewmodel.ShopDetailViewModel

/**
 * 门店详细
 *
 */
class ShopDetailActivity : ToolbarActivity(){

    companion object {
        const val ROUTE_PATH = "shop_detail"
    }

    /**
     * Assigned in onCreate before anything else runs; every other method dereferences it with !!,
     * so they must not be called before that assignment.
     */
    var viewModel : ShopDetailViewModel? = null

    /**
     * The user's position, from the extras or else from the launch URI (see loadData).
     */
    private var userLatitude = 0.0
    private var userLongitude = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_detail)
        setToolbar(R.id.toolbar)

        viewModel = ViewModelProviders.of(this).get(ShopDetailViewModel::class.java)
        // Injection happens before observeData and loadData, so the view model's dependencies are
        // ready when getShopDetail is called.
        DaggerViewModelComponent.builder()
                .viewModelModule(ViewModelModule())
                .build()
                .inject(viewModel!!)
        // The observer is registered before loadData starts the request, so the result reaches the
        // views when it is posted.
        observeData()
        initView()
        loadData()
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.llHowReturn).setOnClickListener {
            ModuleManager.getInstance().powerModule?.openToolWeb(
                    PowerConstant.WEB_BASE_URL + "common/giveback", "如何归还充电宝", true
            )
        }
        //导航点击
        findViewById<LinearLayout>(R.id.llNavigation).setOnClickListener {
            // Tapping navigation does nothing until a shop has been loaded.
            viewModel!!.shopLiveData.value ?: return@setOnClickListener
            val shop = viewModel!!.shopLiveData.value

            // The coordinates loadData read from the extras or the URI.
            val userLat = userLatitude
            val userLon = userLongitude

            //弹窗，选择地图
            val builder = AlertDialog.Builder(this)
            // The tapped position `which` indexes both nameList and dataMap, so the code relies on
            // the two lists sharing one order.
            val dataMap = MapNavigationUtil.getMapAppList(this)
            val nameList = MapNavigationUtil.getNameList(this)
            builder.setItems(nameList.toTypedArray(),
                    DialogInterface.OnClickListener { dialog, which ->
                        dataMap?.let {
                            // The chosen entry's "package" value picks the routing call; any
                            // unmatched package falls through to the web route at the end.
                            if(MapNavigationUtil.PKG_AMAP.equals(dataMap[which]["package"])){
                                MapNavigationUtil.routeByAMap(
                                        this,"小电",
                                        userLat,userLon,"我的",
                                        shop!!.latitude,shop!!.longitude,shop.shopName!!,
                                        "1","4")
                            }else if(MapNavigationUtil.PKG_BD.equals(dataMap[which]["package"])){
                                MapNavigationUtil.routeByBaiduMap(
                                        this,"",
                                        userLat,userLon,"我的",
                                        shop!!.latitude,shop!!.longitude,shop!!.shopName!!,
                                        "walking")
                            }else if(MapNavigationUtil.PKG_TX.equals(dataMap[which]["package"])){
                                // Unlike the other branches, only the destination and name are
                                // passed here.
                                MapNavigationUtil.routeByTencentMap(
                                        this,
                                        shop!!.latitude,shop!!.longitude,
                                        shop.shopName!!)

                            }else{
                                // This builds a URL rather than launching an app, and the power
                                // module then opens it.
                                val url = MapNavigationUtil.routeByQQWebMap(
                                        this,"小电",
                                        userLat,userLon,"我的",
                                        shop!!.latitude,shop!!.longitude,shop.shopName!!,
                                        "walk")
                                ModuleManager.getInstance().powerModule!!.openUrl(url)
                            }
                        }
                    })
            builder.create().show()
        }
    }

    private fun observeData() {

        viewModel!!.shopLiveData.observe(this, Observer {
            // A null value is ignored, so the screen keeps whatever it last showed.
            it ?: return@Observer

            findViewById<TextView>(R.id.tvTime).text = it.bizTime
            findViewById<TextView>(R.id.tvDistance).text = AMapUtil.getDistance(it.distance)
            findViewById<TextView>(R.id.tvAddress).text = it.address
            findViewById<TextView>(R.id.tvReturn).text = "可还" + it.returnNum + "台"
            findViewById<TextView>(R.id.tvBorrow).text = "可借" + it.borrowNum + "台"
            // The charge row is hidden only when both counts are zero; for example, borrowNum 0
            // and returnNum 3 keep it visible and showing "可还3台".
            if (it.borrowNum == 0 && it.returnNum == 0) findViewById<RelativeLayout>(R.id.rlCharge).visibility = View.GONE
            else findViewById<RelativeLayout>(R.id.rlCharge).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlDesktop).visibility = if (it.tableSupport) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tvShopTitle).text = it.shopName
            Glide.with(this)
                    .load(it.picUrl)
                    .into(findViewById<ImageView>(R.id.ivShop))

        })

    }


    private fun loadData() {

        var shopId = intent.getStringExtra("shopId")
        userLatitude = intent.getDoubleExtra("userLatitude",0.0)
        userLongitude = intent.getDoubleExtra("userLongitude",0.0)

        // The URI is consulted only when the id is empty and both coordinates equal the 0.0
        // default, as when the screen is opened from a link.
        if(TextUtils.isEmpty(shopId) && userLatitude==0.0 && userLongitude==0.0){
            try {
                val uri = intent.data!!

                shopId = uri.getQueryParameter("shopId")
                // A missing or non-numeric parameter throws here; the catch keeps values assigned
                // so far, so shopId may be set while the coordinates stay 0.0.
                userLatitude = uri.getQueryParameter("userLatitude").toDouble()
                userLongitude = uri.getQueryParameter("userLongitude").toDouble()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        // The result arrives later through shopLiveData and is rendered by the observer from
        // observeData.
        viewModel!!.getShopDetail(shopId,userLatitude,userLongitude)

    }


}
