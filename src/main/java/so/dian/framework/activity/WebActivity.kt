/*
 * Hosts the bridged web page and links its JavaScript calls to native screens, login, payment and
 * Bluetooth. onCreate asks for permissions, starts the update check, registers one receiver for
 * login, payment and adapter broadcasts, and places a drawer fragment chosen by APP_TYPE.
 * registerHandler ties each bridge name to a handler. Handlers that open another screen save the
 * page's CallBackFunction in a field and start that screen with a request code; onActivityResult
 * matches the code, builds the reply and answers the saved callback. Replies mostly use the
 * genCallBack envelope, a JSON object with "success" and optional "data". Payment works the same
 * way, but its answer arrives as a broadcast handled by notifyPayResult.
 */
package so.dian.framework.activity

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.javalong.rr.api.RetrofitHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import so.dian.common.utils.DateUtils
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.PermissionManager
import so.dian.framework.R
import so.dian.framework.alibaba.AliConstant
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.api.CommonApi
import so.dian.framework.bean.PositionOutDO
import so.dian.framework.bean.ProductInfo
import so.dian.framework.bean.ProductStock
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.config.AppConfig
import so.dian.framework.fragment.AgentDrawerFragement
import so.dian.framework.fragment.BoxtestDrawerFragement
import so.dian.framework.fragment.DepotDrawerFragement
import so.dian.framework.fragment.DrawerFragment
import so.dian.framework.fragment.OperatorDrawerFragement
import so.dian.framework.module.ModuleManager
import so.dian.framework.photo.PickAddress
import so.dian.framework.photo.PickPhoto
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.utils.BluetoothUpdateFirewareHelper
import so.dian.framework.utils.LogUtils
import so.dian.framework.web.VideoEnabledWebView
import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager

class WebActivity : BaseWebActivity() {

    /**
     * Handler classes in this package can reach it through internal visibility. onDestroy removes
     * every pending message and callback on it, so none runs after the activity is gone.
     */
    internal val handler = Handler()
    /**
     * pickPhoto, pickAddress, scanCode, configNetwork, testNetwork and stockScan hold the page's
     * pending reply while another screen is open. A bridge handler sets each one and
     * onActivityResult reads it. A second call to the same handler before the first screen returns
     * replaces the earlier reply target.
     */
    internal var pickPhoto: PickPhoto? = null
    internal var pickAddress: PickAddress? = null
    internal var scanCode: CallBackFunction? = null
    internal var pickTime: CallBackFunction? = null
    internal var configNetwork: CallBackFunction? = null
    internal var testNetwork: CallBackFunction? = null
    internal var stockScan: CallBackFunction? = null
    internal var connBle: CallBackFunction? = null
    /**
     * Set once in inflaterDrawerLayout from APP_TYPE. Casts to OperatorDrawerFragement in setUser,
     * logout and the Alipay auth branch are guarded by APP_TYPE == 1, the type that creates that
     * fragment.
     */
    private var rightFragment: DrawerFragment? = null
    /**
     * Assigned in onCreate and set back to null in onDestroy, after the receiver has been removed
     * from it.
     */
    private var mBroadcastManager: LocalBroadcastManager? = null
    /**
     * Public so code outside this class can install a firmware update helper; the
     * stopUpdateFireware handler clears it and drops the reference.
     */
    var bluetoothUpdateFirewareHelper: BluetoothUpdateFirewareHelper? = null
    /**
     * Set together with lastPayOrderId by the pay handler and used once by notifyPayResult, which
     * then clears both.
     */
    private var payResultCallback: CallBackFunction? = null
    /**
     * Assigned in onCreate before the receiver is registered, so every broadcast branch that
     * touches it finds it initialized.
     */
    private lateinit var mDlgUtil: ProgressDlgUtils

    /**
     * Ends a payment started by the pay handler. The dialog is always hidden, but the page is
     * answered only if a callback is waiting. Clearing the callback and the order id afterwards
     * means a repeated pay broadcast only hides the dialog again.
     */
    private fun notifyPayResult(success: Boolean) {
        mDlgUtil.hideProgressDialog()
        if (this.payResultCallback != null) {
            // Sends the serialized PayResult itself, not the genCallBack envelope, so the page
            // gets the success flag and the order id saved when payment started.
            payResultCallback!!.onCallBack(JSONObject.toJSONString(PayResult(success, lastPayOrderId)))
            payResultCallback = null
            lastPayOrderId = null
        }
    }
    private var lastPayOrderId: String? = null
    internal var mPermissionManager: PermissionManager? = null
    /**
     * One receiver instance is registered twice: with the local manager for every listed action,
     * and with the context for adapter state only. onDestroy has to unregister it from both.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WxConstants.ACTION_AUTH_FROM_WX == action) {
                mDlgUtil.hideProgressDialog()
                val extras = intent.extras
                val resp = SendAuth.Resp()
                // fromBundle needs the extras, so a WeChat auth broadcast without extras fails
                // here. errCode 0 means authorization went through; the user info then loads in
                // the background and arrives later as ACTION_USER_INFO_LOADED.
                resp.fromBundle(extras!!)
                if (resp.errCode == 0) {
                    mDlgUtil.showProgressDialog("正在获取用户信息")
                    WxManager.getInstance().loadWXUserInfo()
                } else {
                    mDlgUtil.hideProgressDialog()
                }
            } else if (AliConstant.ACTION_AUTH_FROM_ALI == action) {
                mDlgUtil.hideProgressDialog()

                // A missing result extra counts as failure because RESULT_FAIL is the default. The
                // account is bound only in the app type that uses the operator drawer.
                if (AppConfig.APP_TYPE == 1 && intent.getIntExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_FAIL) == AliConstant.RESULT_SUCCESS) {
                    val fragement = rightFragment as OperatorDrawerFragement
                    // The first argument tells bindAccount which account is being bound: 1 here
                    // with the Alipay user id, 0 in the WeChat branch below with the unionid.
                    fragement.bindAccount(1, AliPayUtil.sAlipayUserId!!)
                }
            } else if (WxConstants.ACTION_USER_INFO_LOADED == action) {
                mDlgUtil.hideProgressDialog()

                val fragement = rightFragment as OperatorDrawerFragement
                fragement.bindAccount(0, WxManager.getInstance().userInfo!!.unionid!!)
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // report adapter on/off changes to the page
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                // Only STATE_OFF and STATE_ON are pushed to the page; the transition states are
                // only logged. The default of 0 matches none of the adapter state constants, so a
                // broadcast without the extra does nothing.
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        val adapterState = JSONObject()
                        adapterState.put("available", false)
                        // The page receives an envelope such as
                        // {"success":true,"data":{"available":false}}. The null response callback
                        // means any reply from the page is ignored.
                        findViewById<VideoEnabledWebView>(R.id.webView).callHandler("onBluetoothAdapterStateChange", genCallBack(adapterState), null)
                        Log.e("TAG", "STATE_OFF")
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> Log.e("TAG", "STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON -> {
                        val adapterState = JSONObject()
                        adapterState.put("available", true)
                        findViewById<VideoEnabledWebView>(R.id.webView).callHandler("onBluetoothAdapterStateChange", genCallBack(adapterState), null)
                        Log.e("TAG", "STATE_ON")
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> Log.e("TAG", "TURNING_ON")
                }
            } else if (WxConstants.ACTION_PAY_RESULT_WITH_WX == action) {
                val extras = intent.extras
                val resp = PayResp()
                resp.fromBundle(extras!!)
                notifyPayResult(resp.errCode == 0)
            } else if (AliConstant.ACTION_PAY_RESULT_WITH_ALI == action) {
                // A missing result extra is read as RESULT_SUCCESS, so only an explicit
                // non-success value reports a failed payment.
                val result = intent.getIntExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_SUCCESS)
                notifyPayResult(result == AliConstant.RESULT_SUCCESS)
            }
        }
    }

    /**
     * Runs in this order: permission request, update check, dialog helper, receivers, then the
     * drawer.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val requestPermissions =
                arrayOf(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
        mPermissionManager = PermissionManager(this)
        // The grant result comes back through onRequestPermissionsResult, which passes it on to
        // this same manager.
        mPermissionManager!!.checkAndRequestPermission(requestPermissions)
        checkUpdate()

        mDlgUtil = ProgressDlgUtils(this)
        mBroadcastManager = LocalBroadcastManager.getInstance(activity)

        val filter = IntentFilter()
        filter.addAction(WxConstants.ACTION_AUTH_FROM_WX)
        filter.addAction(AliConstant.ACTION_AUTH_FROM_ALI)
        filter.addAction(WxConstants.ACTION_USER_INFO_LOADED)
        filter.addAction(WxConstants.ACTION_USER_INFO_LOADED)
        filter.addAction(WxConstants.ACTION_PAY_RESULT_WITH_WX)
        filter.addAction(AliConstant.ACTION_PAY_RESULT_WITH_ALI)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        // The local manager only delivers broadcasts sent inside this app, so the system's adapter
        // state broadcast needs the second, context-wide registration.
        mBroadcastManager!!.registerReceiver(mReceiver, filter)
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        inflaterDrawerLayout()
    }


    /**
     * APP_TYPE values 1 to 4 each get their own drawer fragment. replace swaps out whatever
     * fragment is already in the R.id.right container.
     */
    private fun inflaterDrawerLayout() {
        val transaction = getFragmentManager().beginTransaction()
        if (AppConfig.APP_TYPE == 1) {
            rightFragment = OperatorDrawerFragement()
        } else if (AppConfig.APP_TYPE == 2) {
            rightFragment = AgentDrawerFragement()
        } else if (AppConfig.APP_TYPE == 3) {
            rightFragment = DepotDrawerFragement()
        } else if (AppConfig.APP_TYPE == 4) {
            rightFragment = BoxtestDrawerFragement()
        }
        transaction.replace(R.id.right, rightFragment)
        transaction.commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the manager that made the request in onCreate, so it can match the
        // request code.
        mPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each name is the method the page calls through the bridge. The handler gets the page's
     * argument as a raw JSON string, which may be null, and answers through the CallBackFunction.
     * Several handlers live in their own classes and receive this activity.
     */
    override fun registerHandler() {

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("uploadImage", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                Log.d("pickPhotoCallBack", s)
                // The defaults are one photo, no original option and no watermark; each is
                // overridden only when its key is present. For example {"maxCount":9} gives 9,
                // false and false, and a null argument keeps all three defaults.
                var maxCount = 1
                var supportOriginal = false
                val obj = if (s != null) JSON.parseObject(s) else null
                var needWatermark = false
                if (obj != null) {
                    if (obj.containsKey("maxCount"))
                        maxCount = obj.getIntValue("maxCount")
                    supportOriginal = if (obj.containsKey("supportOriginal")) obj.getBooleanValue("supportOriginal") else false
                    if (obj.containsKey("needWatermark")) {
                        needWatermark = obj.getBooleanValue("needWatermark")
                    }
                }
                // PickPhoto is created before the picker opens so that onActivityResult can find
                // it when the paths come back; the watermark choice goes along with it.
                pickPhoto = PickPhoto(this@WebActivity, function, needWatermark)
                val commonModule = ModuleManager.getInstance().commonModule
                commonModule!!.pickMultiPhoto(maxCount, supportOriginal, PICK_PHOTO_REQUEST_CODE, this@WebActivity)

            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("wifiList", WifiListHandler)

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("setUser", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                if (AppConfig.DEBUG) {
                    Log.i(TAG, "handler: setUser")
                }
                // The page passes a token, user id and phone, which are written into the shared
                // user info.
                val obj = JSON.parseObject(s)
                val token = obj.getString("token")
                val userId = obj.getString("userId")
                val phone = obj.getString("phone")
                val userInfo = UserManager.getInstance().userInfo
                try {
                    // The token arrives URL-encoded. For example "a%2Bb" decodes to "a+b", while a
                    // bare '+' would become a space. If decoding throws, the raw token is stored
                    // instead.
                    userInfo.userToken = URLDecoder.decode(token, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    userInfo.userToken = token
                    e.printStackTrace()
                }

                userInfo.mobile = phone
                userInfo.id = userId
                synCookies(findViewById<VideoEnabledWebView>(R.id.webView).url)
                if (AppConfig.APP_TYPE == 1) {
                    (rightFragment as OperatorDrawerFragement).getBindUser()
                }
                // Sent with the context's sendBroadcast, not the local manager, so receivers
                // registered with the context for this action learn that login happened in the web
                // page.
                val loginIntent = Intent("so.dian.android.intent.WEBLOGIN")
                sendBroadcast(loginIntent)
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("login", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                toast("未实现, $s")
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("map", MapHandler)


        // Finishes the activity without replying to the page.
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("close", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                this@WebActivity.finish()
            }
        })
        // With {"needDetail":true} the operator multi-scan opens and its reply carries code and
        // type. Otherwise, including a null argument or a missing key, the plain QR scanner opens
        // and its reply is the raw text. Both answer through the same scanCode field.
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("scanCode", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                scanCode = function
                val obj = JSON.parseObject(s)
                var needDetail: Boolean? = null
                if (obj != null) {
                    needDetail = obj.getBoolean("needDetail")
                }
                if (needDetail != null && needDetail) {
                    val operatorModule = ModuleManager.getInstance().operatorModule
                    operatorModule!!.multiScanCode(MULTI_SCAN_CODE_REQUEST_CODE, this@WebActivity)
                } else {
                    val commonModule = ModuleManager.getInstance().commonModule
                    commonModule!!.scanQrCode(SCAN_QR_CODE_REQUEST_CODE, this@WebActivity)
                }
            }
        })
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("getLocation", WebActivityLocationHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("getAddress", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // PickAddress keeps the reply so the address chosen in onActivityResult can be
                // passed back through it.
                pickAddress = PickAddress(function)
                val obj = JSON.parseObject(s)
                var keyword = ""
                try {
                    if (obj != null && obj.containsKey("keyword")) {
                        keyword = obj.getString("keyword")
                    }
                } catch (e: Exception) {
                    // a missing keyword falls back to an empty search
                }


                // The keyword pre-fills the address search; it is "" when the page sends none.
                val operatorModule = ModuleManager.getInstance().operatorModule
                operatorModule!!.pickAddress(keyword, PICK_ADDRESS_REQUEST_CODE, this@WebActivity)
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("testNetwork", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // There are three cases. An empty argument gives an empty object. An argument that
                // contains both "cancelText" and "submitText" is parsed. Any other non-empty
                // argument, for example "{}", passes null to the wifi tester.
                val obj: JSONObject?
                if (!TextUtils.isEmpty(s)) {
                    if (s!!.contains("cancelText") && s.contains("submitText")) {
                        obj = JSONObject.parseObject(s)
                    } else {
                        obj = null
                    }
                } else {
                    obj = JSONObject()
                }
                testNetwork = function
                val configWifiModule = ModuleManager.getInstance().configWifiModule
                configWifiModule!!.pickTestWifi(TEST_NETWORK_REQUEST_CODE, this@WebActivity, null, 2, obj, AppConfig.APP_TYPE)

            }
        })
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("setNetwork", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // An empty argument becomes an empty config, so the scan screen always gets an
                // object. The reply is built later from the CONFIG_NETWORK_REQUEST_CODE result.
                val config: JSONObject?
                if (!TextUtils.isEmpty(s)) {
                    config = JSONObject.parseObject(s)
                } else {
                    config = JSONObject()
                }
                configNetwork = function
                val operatorModule = ModuleManager.getInstance().operatorModule
                operatorModule!!.scanCode(CONFIG_NETWORK_REQUEST_CODE, this@WebActivity, config)
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("selectTime", SelectTimeHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("getDate", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // Today's date on the device clock, in yyyy-MM-dd form, returned as the envelope's
                // data string.
                val dateStr = DateUtils.time2String("yyyy-MM-dd", System.currentTimeMillis())
                function.onCallBack(genCallBack(dateStr))

            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("getTimeStamp", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {

                // Returns milliseconds since the epoch as a number inside the envelope.
                function.onCallBack(genCallBack(System.currentTimeMillis()))
            }
        })
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("stockScanCode", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // The reply target is saved before parsing. If any step throws, for example a null
                // argument or a missing "items" array, the exception is only printed and the
                // scanner does not open.
                stockScan = function
                try {
                    val json = JSONObject.parseObject(s)
                    val items = json.getJSONArray("items")
                    val productStock = ArrayList<ProductStock>()
                    var ii = 0
                    val size = items.size
                    // Each entry in items becomes one ProductStock, holding its deviceNo and a
                    // ProductInfo built from the entry's productId.
                    while (ii < size) {
                        val stock = ProductStock()
                        stock.deviceNo = items.getJSONObject(ii).getString("deviceNo")
                        val info = ProductInfo()
                        info.productId = items.getJSONObject(ii).getString("productId")
                        info.productName = items.getJSONObject(ii).getString("productId")
                        stock.productInfo = info
                        productStock.add(stock)
                        ii++
                    }
                    val operatorModule = ModuleManager.getInstance().operatorModule
                    operatorModule!!.scanStockCode(STOCK_SCAN_QR_CODE_REQUEST_CODE, this@WebActivity, productStock)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("getBluetoothAdapterState", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                val obj = JSONObject()
                // The same {"available":...} shape that the adapter state broadcast pushes, so the
                // page can read both the same way.
                obj.put("available", BluetoothManager.getInstance().bleManager.isBlueEnable)
                function.onCallBack(genCallBack(obj))
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("openBluetoothAdapter", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // Replies at once with empty data, without waiting for the adapter. The actual
                // change reaches the page later through onBluetoothAdapterStateChange from the
                // receiver.
                BluetoothManager.getInstance().enableAdapter()
                function.onCallBack(genCallBack(JSONObject()))
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("closeBluetoothAdapter", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                BluetoothManager.getInstance().closeAdapter()
                function.onCallBack(genCallBack(JSONObject()))
            }
        })
        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("sendDataViaBLE", SendDataViaBleHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("createBLEConnection", CreateBleConnectionHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("closeBLEConnection", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // BLE APIs start at API level 18; on older devices this only sends the reply.
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    BluetoothManager.getInstance().closeConnectAndRemoveListener()
                }
                function.onCallBack(genCallBack(JSONObject()))
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("updateNavigation", UpdateNavigationHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("resetNavigation", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // llCustom and webMore belong to the base activity. This shows the default More
                // button again, hides the custom navigation area and sends no reply.
                llCustom!!.visibility = View.GONE
                webMore!!.visibility = View.VISIBLE
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView)!!.registerHandler("boxtest", BoxTestHandler)

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("saveImage", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // Expects base64 image data under "image". Without that key the handler returns
                // with no toast and no reply.
                val json = JSONObject.parseObject(s)
                if (!json.containsKey("image")) {
                    return
                }
                Toast.makeText(this@WebActivity, "保存成功", Toast.LENGTH_SHORT).show()
                val data = json.getString("image")
                val bytes = Base64.decode(data, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // The decoded bitmap is inserted into the shared image collection through
                // MediaStore; no reply is sent to the page.
                MediaStore.Images.Media.insertImage(contentResolver, bitmap, "qcode", "商家二维码")
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("updateFireware", UpdateFirewareHandler(this))

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("stopUpdateFireware", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction) {
                // The safe call handles the case where no update is running. The reference is
                // dropped either way and no reply is sent.
                bluetoothUpdateFirewareHelper?.clear()
                bluetoothUpdateFirewareHelper = null
            }
        })

        findViewById<VideoEnabledWebView>(R.id.webView).registerHandler("pay", object : BridgeHandler {
            override fun handler(s: String?, function: CallBackFunction?) {
                // Parsed into PayParams. A non-empty alipayUrl wins even if paySign is also set. A
                // non-null paySign starts WeChat pay. With neither, the page gets PayResult(false,
                // orderId) right away.
                val obj = JSONObject.parseObject(s, PayParams::class.java)
                if (!TextUtils.isEmpty(obj.alipayUrl)) {
                    mDlgUtil.showProgressDialog("正在打开支付宝")
                    AliPayUtil(this@WebActivity).pay(this@WebActivity, obj.alipayUrl!!)
                    // Saved after starting the payment; the outcome arrives later as a pay result
                    // broadcast, which notifyPayResult answers.
                    payResultCallback = function
                    lastPayOrderId = obj.orderId
                } else if (obj.paySign != null) {
                    mDlgUtil.showProgressDialog("正在打开微信")
                    WxManager.getInstance().pay(obj.paySign!!)
                    payResultCallback = function
                    lastPayOrderId = obj.orderId
                } else {
                    function!!.onCallBack(JSONObject.toJSONString(PayResult(false, obj.orderId)))
                }
            }
        })
    }

    /**
     * Wraps a result in the success envelope. genCallBack("x") gives {"success":true,"data":"x"},
     * and genCallBack(null) gives {"success":true} with no data key.
     */
    internal fun genCallBack(callbackStr: Any?): String {
        val obj = JSONObject()
        obj.put("success", true)
        if (callbackStr != null) {
            obj.put("data", callbackStr)
        }
        return JSON.toJSONString(obj)
    }

    /**
     * Same envelope with the success flag chosen by the caller, so a failure can still carry data.
     */
    internal fun genCallBack(callbackStr: Any?, success: Boolean): String {
        val obj = JSONObject()
        obj.put("success", success)
        if (callbackStr != null) {
            obj.put("data", callbackStr)
        }
        return JSON.toJSONString(obj)
    }

    /**
     * The failure shape puts the message under "errorMsg" instead of "data", for example
     * {"success":false,"errorMsg":"..."}.
     */
    internal fun genErrorCallBack(errorMsg: String): String {
        val obj = JSONObject()
        obj.put("success", false)
        obj.put("errorMsg", errorMsg)
        return JSON.toJSONString(obj)
    }

    /**
     * Each block needs its own request code and RESULT_OK, so a cancelled screen answers nothing.
     * The codes are distinct, so at most one block runs, and the early returns below skip nothing
     * else.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val bundle = data!!.extras
            val images = bundle!!.getStringArrayList("images")
            if (pickPhoto == null) {
                return
            }
            // Hands the picked image paths from the "images" extra to the PickPhoto made by
            // uploadImage.
            pickPhoto!!.showUploadingDialog(images)
        }

        if (requestCode == WebActivity.SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = data!!.getStringExtra("result")
            if (scanCode != null) {
                scanCode!!.onCallBack(genCallBack(result))
            }
        }

        if (requestCode == WebActivity.MULTI_SCAN_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val code = data!!.getStringExtra("code")
            // A type of -1 means the extra was absent and is left out. For example code "X" with
            // type 2 gives data {"code":"X","type":2}.
            val type = data.getIntExtra("type", -1)
            val mObj = JSONObject()
            mObj.put("code", code)
            if (type != -1) {
                mObj.put("type", type)
            }
            if (scanCode != null) {
                scanCode!!.onCallBack(genCallBack(mObj))
            }
        }
        if (requestCode == WebActivity.STOCK_SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val arr = JSONArray()
            // The serializable list from the stock scanner is copied into a JSONArray so it
            // serializes as the data array.
            arr.addAll(data!!.getSerializableExtra("result") as List<*>)
            if (stockScan != null) {
                stockScan!!.onCallBack(genCallBack(arr))
            }

        }
        // Answers the native scanCode() entry, not a page call, so nothing is sent through the
        // bridge.
        if (requestCode == WebActivity.NATIVE_SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = data!!.getStringExtra("result")
            if (result.startsWith("http://") || result.startsWith("https://")) {
                // only links of the site already shown get the page's native bridge; others open in the browser
                if (Uri.parse(result).authority == Uri.parse(findViewById<VideoEnabledWebView>(R.id.webView).url ?: "").authority)
                    findViewById<VideoEnabledWebView>(R.id.webView).loadUrl(result)
                else
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result)))
            } else {
                // Text that is not a link is only shown as a toast.
                toast(result)
            }
        }
        if (requestCode == WebActivity.PICK_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Passes the chosen address back through the PickAddress made by getAddress.
            val pod = data!!.getSerializableExtra("INTENT_SELECTED_ADDRESS") as PositionOutDO
            pickAddress!!.callback(pod)
        }

        if (requestCode == WebActivity.CONFIG_NETWORK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Builds {"success":success,"data":{...},"code":externCode}. mac and cloudId are added
            // together only when mac is non-empty. success defaults to true, and an externCode of
            // -1 means it is left out.
            val mac = data!!.getStringExtra("mac")
            val cloudId = data.getStringExtra("cloudId")
            val code = data.getStringExtra("code")
            val externCode = data.getIntExtra("externCode", -1)
            val productInfo = data.getSerializableExtra("productInfo")
            val success = data.getBooleanExtra("success", true)
            val mObj = JSONObject()
            if (!TextUtils.isEmpty(mac)) {
                mObj.put("mac", mac)
                mObj.put("cloudId", cloudId)
            }
            if (!TextUtils.isEmpty(code)) {
                mObj.put("code", code)
            }
            if (productInfo != null) {
                // Serializing productInfo and parsing it back merges its fields into data at the
                // top level instead of nesting them.
                mObj.putAll(JSONObject.parseObject(JSONObject.toJSONString(productInfo)))
            }
            val obj = JSONObject()
            obj.put("success", success)
            obj.put("data", mObj)
            if (externCode != -1) {
                obj.put("code", externCode)
            }
            if (configNetwork == null) {
                return
            }
            configNetwork!!.onCallBack(JSON.toJSONString(obj))
        }
        if (requestCode == WebActivity.RESET_ENV_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // finish() only marks the activity to close, so the lines below still run. The base
            // URL comes from ENV_TYPE 1 to 4; the API client is reset to url plus API_PROJECT, and
            // a new web screen opens at url plus WEB_PROJECT.
            finish()
            var url: String? = null
            if (AppConfig.ENV_TYPE == 1) {
                url = AppConfig.PRODUCT_URL
            } else if (AppConfig.ENV_TYPE == 2) {
                url = AppConfig.DEBUG_URL
            } else if (AppConfig.ENV_TYPE == 3) {
                url = AppConfig.YF_URL
            } else if (AppConfig.ENV_TYPE == 4) {
                url = AppConfig.ENV_CUSTOM_IP
            }
            RetrofitHelper.getInstance().init(this, url + AppConfig.API_PROJECT, false)
            val mainModule = ModuleManager.getInstance().mainModule
            mainModule!!.openWeb(url!! + AppConfig.WEB_PROJECT)
        }

        if (requestCode == WebActivity.TEST_NETWORK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val cancel = data!!.getBooleanExtra("cancel", false)
            val obj = JSONObject()
            obj["cancel"] = cancel
            // Replies {"cancel":true|false} in the success envelope; cancel defaults to false when
            // the extra is absent.
            testNetwork!!.onCallBack(genCallBack(obj))
        }
    }

    override fun handleUrl(view: WebView, url: String, close: Boolean) {
        Log.i(TAG, "handleUrl: " + url)
        if (url.startsWith("file://") || url.startsWith("http") || url.startsWith("https://")) {
            view.loadUrl(url)
        } else {
            view.loadUrl("http://$url")
        }
    }

    override fun synCookies(url: String) {

    }

    /**
     * A native entry point: the scan result comes back through NATIVE_SCAN_QR_CODE_REQUEST_CODE in
     * onActivityResult.
     */
    fun scanCode() {
        val commonModule = ModuleManager.getInstance().commonModule
        commonModule!!.scanQrCode(WebActivity.NATIVE_SCAN_QR_CODE_REQUEST_CODE, this)
    }

    fun switchRole() {
        // Runs a page function through the bridge and shows the page's reply as a toast.
        findViewById<VideoEnabledWebView>(R.id.webView).loadUrl("javascript:window.WVJBToggleRole()", object : CallBackFunction {
            override fun onCallBack(data: String?) {
                Toast.makeText(this@WebActivity, "data $data", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The page's logout function is called first. Then the stored user info and cookies are
     * cleared, and the operator drawer also logs out.
     */
    fun logout() {
        findViewById<VideoEnabledWebView>(R.id.webView).loadUrl("javascript:window.WVJBLogout()", object : CallBackFunction {
            override fun onCallBack(data: String?) {
                Toast.makeText(this@WebActivity, "data $data", Toast.LENGTH_SHORT).show()
            }
        })
        UserManager.getInstance().clearUserInfo()
        removeCookies()
        if (AppConfig.APP_TYPE == 1) {
            (rightFragment as OperatorDrawerFragement).logout()
        }
    }

    /**
     * Opens the drawer from the right edge, with mDrawerLayout taken from the base activity.
     */
    override fun showMore(view: View) {
        val mDrawerLayout = mDrawerLayout
        mDrawerLayout!!.openDrawer(Gravity.RIGHT)
    }

    fun uploadLog() {
        LogUtils.upload(this, false)
    }

    fun setEnv() {
        val commonModule = ModuleManager.getInstance().commonModule
        commonModule!!.openEnvSetting(WebActivity.RESET_ENV_REQUEST_CODE, this)
    }

    fun testNetwork() {
        // Uses its own dialog helper, not the mDlgUtil field; the task runs on a new thread and
        // gets both this activity and that helper.
        val mDlgUtil = ProgressDlgUtils(activity)
        mDlgUtil.showProgressDialog("正在测试")
        Thread(NetworkTestTask(this, mDlgUtil)).start()

    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // Unregisters from both places the receiver was registered in onCreate, local and
        // context-wide.
        mBroadcastManager!!.unregisterReceiver(mReceiver)
        unregisterReceiver(mReceiver)
        mBroadcastManager = null
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
    }

    private fun removeCookies() {
        // Below API 21, CookieSyncManager has to exist before CookieManager is used. All cookies
        // and the session cookies are then removed.
        if (android.os.Build.VERSION.SDK_INT < 21)
            CookieSyncManager.createInstance(this)
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.removeAllCookie()
        cookieManager.removeSessionCookie()
    }

    override fun setWebViewUserAgent(webView: WebView) {
        // Keeps the WebView's default agent and adds a fixed prefix and a role: "Operator" when
        // APP_TYPE is 1, otherwise "Retailer". Debug builds also add ";4test".
        val UA = webView.settings.userAgentString
        if (AppConfig.DEBUG) {
            webView.settings.userAgentString = ("XiaoDian;" + UA + ";" + (if (AppConfig.APP_TYPE == 1) "Operator" else "Retailer") + ";4test")
        } else {
            webView.settings.userAgentString = ("XiaoDian;" + UA + ";" + (if (AppConfig.APP_TYPE == 1) "Operator" else "Retailer"))
        }
    }

    private fun checkUpdate() {
        // APP_TYPE 2 reads a different version file. ENV_TYPE 4 replaces the host with the custom
        // address while keeping the path.
        var url = "https://app.example/version/android.json"
        if (AppConfig.APP_TYPE == 1) {
            url = "https://app.example/version/android.json"
        } else if (AppConfig.APP_TYPE == 2) {
            url = "https://app.example/version/android_rt.json"
        }
        if (AppConfig.ENV_TYPE == 4) url = url.replace("https://app.example", "${AppConfig.ENV_CUSTOM_IP}")
        RetrofitHelper.getInstance().getApi(CommonApi::class.java).checkUpdate(url)
                .subscribe({ info ->
                    val commonModule = ModuleManager.getInstance().commonModule
                    // A successful lookup passes the version info to the common module, which
                    // decides whether to offer an update.
                    commonModule!!.updateVersion(this@WebActivity, false, true, info)

                }) {
                    // on failure, report that no new version is available
                    val intent = Intent(UserContant.ACTION_NEW_VERSION)
                    intent.putExtra(UserContant.KEY_VERSION_STATE, UserContant.STATE_NO_NEW_VERSION)
                    LocalBroadcastManager.getInstance(this@WebActivity).sendBroadcast(intent)
                }
    }

    fun loginWechat() {
        // The dialog stays up until the receiver gets ACTION_AUTH_FROM_WX.
        mDlgUtil.showProgressDialog("正在请求授权")
        WxManager.getInstance().login()
    }

    fun loginAlipay() {
        mDlgUtil.showProgressDialog("正在请求授权")
        // The server supplies the Alipay auth URL. On success the auth result comes back as
        // ACTION_AUTH_FROM_ALI; on failure only the dialog is hidden.
        RetrofitHelper.getInstance().getApi(CommonApi::class.java).getAlipayLoginUrl()
                .subscribe({ url -> AliPayUtil(this).authV2(this, url) }) { mDlgUtil.hideProgressDialog() }
    }

    /**
     * The request codes are all distinct so that onActivityResult can tell which screen returned.
     */
    companion object {
        val ROUTE_PATH = "web"

        private val PICK_PHOTO_REQUEST_CODE = 101
        private val PICK_ADDRESS_REQUEST_CODE = 102
        private val SCAN_QR_CODE_REQUEST_CODE = 103

        private val PICK_TIME_REQUEST_CODE = 104
        private val CONFIG_NETWORK_REQUEST_CODE = 105
        private val TEST_NETWORK_REQUEST_CODE = 106
        private val STOCK_SCAN_QR_CODE_REQUEST_CODE = 107
        private val MULTI_SCAN_CODE_REQUEST_CODE = 108
        private val NATIVE_SCAN_QR_CODE_REQUEST_CODE = 203
        private val RESET_ENV_REQUEST_CODE = 204

        private val TAG = "WebActivity"
    }


}
