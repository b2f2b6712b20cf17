/*
 * Pay module: init() registers it with ModuleManager, and addRouter() maps each pay screen's route
 * to its Activity class. Each goto method packs the extras its screen reads into a Bundle and
 * opens the route through the shared Router. The lease calls first turn the caller's Serializable
 * into a DeviceInfo with toDeviceInfo(). The other screens that take deviceInfo get the object
 * exactly as passed.
 */
package so.dian.powerblue.app

import android.app.Activity
import android.content.Context
import android.os.Bundle

import java.io.Serializable

import so.dian.framework.module.IPayModule
import so.dian.framework.module.ModuleManager
import so.dian.framework.module.Router
import so.dian.powerblue.module.pay.activity.ArrearActivity
import so.dian.powerblue.module.pay.activity.BalanceListActivity
import so.dian.powerblue.module.pay.activity.BleBeforePayConnectActivity
import so.dian.powerblue.module.pay.activity.BleConnectActivity
import so.dian.powerblue.module.pay.activity.CouponListActivity
import so.dian.powerblue.module.pay.activity.DepositActivity
import so.dian.powerblue.module.pay.activity.DepositErrorActivity
import so.dian.powerblue.module.pay.activity.DesktopSkuActivity
import so.dian.powerblue.module.pay.activity.ErrorLeaseActivity
import so.dian.powerblue.module.pay.activity.ExchangeCouponActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.module.pay.activity.LeaseReturnActivity
import so.dian.powerblue.module.pay.activity.LeaseStatusActivity
import so.dian.powerblue.module.pay.activity.OrderListActivity
import so.dian.powerblue.module.pay.activity.PayDesktopActivity
import so.dian.powerblue.module.pay.activity.PayLeaseActivity
import so.dian.powerblue.module.pay.activity.PayResultActivity
import so.dian.powerblue.module.pay.activity.RechargeActivity
import so.dian.powerblue.module.pay.activity.ReturnDepositActivity
import so.dian.powerblue.module.pay.activity.ReturnDepositSuccessActivity
import so.dian.powerblue.module.pay.activity.WalletActivity
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.GlobalCharge

/**
 * The pay module: maps the pay screens' routes and opens them with the extras each screen reads.
 */
class PayModule private constructor() : IPayModule {

    /**
     * Set by init() to the context it is given; nothing else in this class reads it.
     */
    override var context: Context? = null

    override fun init(appContext: Context) {
        this.context = appContext
        ModuleManager.getInstance().register(this)
    }

    /**
     * Maps every route that the goto methods below open, so those calls rely on this having run.
     */
    override fun addRouter() {
        Router.sharedRouter().map(RechargeActivity.ROUTE_PATH, RechargeActivity::class.java)
        Router.sharedRouter().map(BalanceListActivity.ROUTE_PATH, BalanceListActivity::class.java)
        Router.sharedRouter().map(ExchangeCouponActivity.ROUTE_PATH, ExchangeCouponActivity::class.java)
        Router.sharedRouter().map(CouponListActivity.ROUTE_PATH, CouponListActivity::class.java)
        Router.sharedRouter().map(OrderListActivity.ROUTE_PATH, OrderListActivity::class.java)
        Router.sharedRouter().map(DepositErrorActivity.ROUTE_PATH, DepositErrorActivity::class.java)
        Router.sharedRouter().map(ReturnDepositActivity.ROUTE_PATH, ReturnDepositActivity::class.java)
        Router.sharedRouter().map(LeaseReturnActivity.ROUTE_PATH, LeaseReturnActivity::class.java)
        // WalletActivity exposes its route through a getter instead of a ROUTE_PATH field.
        Router.sharedRouter().map(WalletActivity.getROUTE_PATH(), WalletActivity::class.java)
        Router.sharedRouter().map(LeaseActivity.ROUTE_PATH, LeaseActivity::class.java)
        Router.sharedRouter().map(LeaseStatusActivity.ROUTE_PATH, LeaseStatusActivity::class.java)
        Router.sharedRouter().map(ErrorLeaseActivity.ROUTE_PATH, ErrorLeaseActivity::class.java)
        Router.sharedRouter().map(PayLeaseActivity.ROUTE_PATH, PayLeaseActivity::class.java)
        Router.sharedRouter().map(PayResultActivity.ROUTE_PATH, PayResultActivity::class.java)
        Router.sharedRouter().map(ReturnDepositSuccessActivity.ROUTE_PATH, ReturnDepositSuccessActivity::class.java)
        Router.sharedRouter().map(DepositActivity.ROUTE_PATH, DepositActivity::class.java)
        Router.sharedRouter().map(BleConnectActivity.ROUTE_PATH, BleConnectActivity::class.java)
        Router.sharedRouter().map(DesktopSkuActivity.ROUTE_PATH, DesktopSkuActivity::class.java)
        Router.sharedRouter().map(PayDesktopActivity.ROUTE_PATH, PayDesktopActivity::class.java)
        Router.sharedRouter().map(ArrearActivity.ROUTE_PATH, ArrearActivity::class.java)
        Router.sharedRouter().map(BleBeforePayConnectActivity.ROUTE_PATH, BleBeforePayConnectActivity::class.java)
    }

    override fun gotoRecharge() {
        Router.sharedRouter().open(RechargeActivity.ROUTE_PATH)
    }

    override fun gotoBalanceList() {
        Router.sharedRouter().open(BalanceListActivity.ROUTE_PATH)
    }

    override fun gotoExchangeCoupon() {
        Router.sharedRouter().open(ExchangeCouponActivity.ROUTE_PATH)
    }

    override fun gotoCouponList() {
        Router.sharedRouter().open(CouponListActivity.ROUTE_PATH)
    }

    /**
     * canSelect puts the coupon list in selecting mode, and selectCouponId is the coupon shown as
     * already chosen. The caller's activity and requestCode go to the router together with the
     * bundle.
     */
    override fun gotoCouponListForResult(activity: Activity, requestCode: Int, selectCouponId: String) {
        val bundle = Bundle()
        bundle.putBoolean("canSelect", true)
        bundle.putString("selectCouponId", selectCouponId)
        Router.sharedRouter().openFormResult(CouponListActivity.ROUTE_PATH, bundle, requestCode, activity)
    }

    override fun gotoOrderList() {
        Router.sharedRouter().open(OrderListActivity.ROUTE_PATH)
    }

    override fun gotoDepositError() {
        Router.sharedRouter().open(DepositErrorActivity.ROUTE_PATH)
    }

    override fun gotoReturnDeposit() {
        Router.sharedRouter().open(ReturnDepositActivity.ROUTE_PATH)
    }

    override fun gotoLeaseRturn(orderNo: String) {
        val bundle = Bundle()
        bundle.putString("orderNo", orderNo)
        Router.sharedRouter().open(LeaseReturnActivity.ROUTE_PATH, bundle)
    }

    override fun gotoWallet() {
        Router.sharedRouter().open(WalletActivity.getROUTE_PATH())
    }

    /**
     * The lease screen always reads a DeviceInfo or null under "deviceInfo", whatever type the
     * caller hands in.
     */
    override fun gotoLease(deviceInfo: Serializable, needDeposit: Boolean) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", toDeviceInfo(deviceInfo))
        bundle.putBoolean("needDeposit", needDeposit)
        Router.sharedRouter().open(LeaseActivity.ROUTE_PATH, bundle)
    }

    /**
     * slot is sent as an Int extra next to the box number.
     */
    override fun gotoLeaseStatus(boxNo: String, slot: Int) {
        val bundle = Bundle()
        bundle.putString("boxNo", boxNo)
        bundle.putInt("slot", slot)
        Router.sharedRouter().open(LeaseStatusActivity.ROUTE_PATH, bundle)
    }

    override fun gotoLeaseError(type: Int) {
        val bundle = Bundle()
        bundle.putInt("type", type)
        Router.sharedRouter().open(ErrorLeaseActivity.ROUTE_PATH, bundle)
    }

    override fun gotoPayLease() {
        Router.sharedRouter().open(PayLeaseActivity.ROUTE_PATH)
    }

    override fun gotoPayResult(deviceNo: String) {
        val bundle = Bundle()
        bundle.putString("deviceNo", deviceNo)
        Router.sharedRouter().open(PayResultActivity.ROUTE_PATH, bundle)
    }

    override fun gotoReturnDepositSuccess(returnAmount: String) {
        val bundle = Bundle()
        bundle.putString("returnAmount", returnAmount)
        Router.sharedRouter().open(ReturnDepositSuccessActivity.ROUTE_PATH, bundle)
    }

    /**
     * boxNo may be null. putString stores the null, and the screen reads it back as null.
     */
    override fun gotoDeposit(boxNo: String?, isBatteryLoan: Boolean) {
        val bundle = Bundle()
        bundle.putString("boxNo", boxNo)
        bundle.putBoolean("isBatteryLoan", isBatteryLoan)
        Router.sharedRouter().open(DepositActivity.ROUTE_PATH, bundle)
    }

    /**
     * Only needBluetooth and deviceNo go into the bundle.
     */
    override fun gotoBleConnect(needBluetooth: Boolean, deviceNo: String, mac: String, cmd: String, cmdType: Int) {
        val bundle = Bundle()
        bundle.putBoolean("needBluetooth", needBluetooth)
        bundle.putString("deviceNo", deviceNo)
        Router.sharedRouter().open(BleConnectActivity.ROUTE_PATH, bundle)
    }

    /**
     * deviceInfo is passed on as given, without toDeviceInfo(), so the screen receives the
     * caller's own type.
     */
    override fun gotoDesktopSku(deviceInfo: Serializable) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", deviceInfo)
        Router.sharedRouter().open(DesktopSkuActivity.ROUTE_PATH, bundle)
    }

    override fun gotoPayDesktop(deviceInfo: Serializable) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", deviceInfo)
        Router.sharedRouter().open(PayDesktopActivity.ROUTE_PATH, bundle)
    }

    /**
     * The lease screen of a box whose order waits to open (a DeviceInfo, or the GlobalCharge of the running
     * order), which starts the unlock at once.
     */
    override fun gotoLeaseAndUnlock(deviceInfo: Serializable) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", toDeviceInfo(deviceInfo))
        // The deposit step is skipped, and unlock asks the lease screen to start unlocking once it
        // opens.
        bundle.putBoolean("needDeposit", false)
        bundle.putBoolean("unlock", true)
        Router.sharedRouter().open(LeaseActivity.ROUTE_PATH, bundle)
    }

    /**
     * Like the desktop screens, this passes deviceInfo through unconverted.
     */
    override fun gotoArrear(deviceInfo: Serializable) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", deviceInfo)
        Router.sharedRouter().open(ArrearActivity.ROUTE_PATH, bundle)
    }

    /**
     * Unconverted as well; the screen gets the caller's Serializable as it is.
     */
    override fun gotoBleConnectBeforePay(deviceInfo: Serializable) {
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", deviceInfo)
        Router.sharedRouter().open(BleBeforePayConnectActivity.ROUTE_PATH, bundle)
    }

    /** What the lease screen reads under "deviceInfo": callers hand over a DeviceInfo, a device number or a GlobalCharge. */
    private fun toDeviceInfo(info: Serializable): DeviceInfo? {
        // Examples: "B123" becomes a DeviceInfo with deviceNo "B123" and type "p". A GlobalCharge
        // whose box is null gives null, and so does any other type. In those cases the screen
        // finds null under "deviceInfo".
        return when (info) {
            is DeviceInfo -> info
            is GlobalCharge -> info.box?.convertToDeviceInfo()
            is String -> DeviceInfo().apply {
                deviceNo = info
                type = "p"
            }
            else -> null
        }
    }

    companion object {
        private var sInstance: PayModule? = null

        @JvmStatic
        fun getInstance(): PayModule {
            if (null == sInstance) {
                sInstance = PayModule()
            }
            return sInstance!!
        }
    }
}
