/*
 * Contract for the payment screens (recharge, balance, coupons, orders, deposits, leases, wallet,
 * Ble connection and desktop purchase), stored in ModuleManager's payModule slot, whose Java
 * getter is the explicit getPayModule. Only gotoCouponListForResult takes an activity and a
 * request code; the other methods take plain data or Serializable device info.
 */
package so.dian.framework.module

import android.app.Activity

import java.io.Serializable

interface IPayModule : IModule{

    fun gotoRecharge()

    fun gotoBalanceList()

    fun gotoExchangeCoupon()

    fun gotoCouponList()

    fun gotoCouponListForResult(activity: Activity, requestCode: Int, selectCouponId: String)

    fun gotoOrderList()

    fun gotoDepositError()

    fun gotoReturnDeposit()

    fun gotoLeaseRturn(orderNo: String)

    fun gotoWallet()

    fun gotoLease(deviceInfo: Serializable, needDeposit: Boolean)

    fun gotoLeaseStatus(boxNo: String, slot: Int)

    fun gotoLeaseError(type: Int)

    fun gotoPayLease()

    fun gotoPayResult(deviceNo: String)

    fun gotoReturnDepositSuccess(returnAmount: String)

    fun gotoDeposit(boxNo: String?, isBatteryLoan: Boolean)

    fun gotoBleConnect(needBluetooth: Boolean, deviceNo: String, mac: String, cmd: String, cmdType: Int)

    fun gotoDesktopSku(deviceInfo: Serializable)

    fun gotoPayDesktop(deviceInfo: Serializable)

    fun gotoLeaseAndUnlock(deviceInfo: Serializable)

    fun gotoArrear(deviceInfo: Serializable)

    fun gotoBleConnectBeforePay(deviceInfo: Serializable)
}
