/*
 * Sends the user from the main screen to the next screen for a device, chosen by its type code and
 * action. Types "d", "b" and "l" decide from fields already in the DeviceInfo and call the pay or
 * power module at once. Type "p" first asks the server for the action and decides in the
 * asynchronous callback. The last action routed is kept so that callers can check whether a fresh
 * status differs before routing again.
 */
package so.dian.powerblue.helper

import com.javalong.rr.api.RetrofitHelper

import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.vo.DeviceInfo

class BoxActionHelper {

    /**
     * Action of the last DeviceInfo passed to gotoActionFromMain. It is -1 before any call, so the
     * first hasStatusChanged check is true for any action other than -1.
     */
    private var lastAction = -1

    /**
     * Compares against the stored action without updating it. For example, lastAction 3 and
     * currAction 3 gives false.
     */
    fun hasStatusChanged(currAction: Int): Boolean {
        return currAction != lastAction
    }

    fun gotoActionFromMain(boxInfo: DeviceInfo?) {
        if (boxInfo == null) {
            return
        }
        // Recorded before any branch runs, so unknown types, do-nothing actions and the
        // asynchronous "p" lookup still count as routed.
        lastAction = boxInfo.action
        if (boxInfo.type == "d") { //数字充电柜
            if (boxInfo.needPay) { //出售
                // In the synchronous branches, !! requires payModule or powerModule to be
                // registered; a null module throws NullPointerException.
                ModuleManager.getInstance().payModule!!.gotoDesktopSku(boxInfo)
            } else {
                if (boxInfo.action == DeviceInfo.DESKTOP_OPENING) { //APP端界面控制开柜
                    // Device type 16 takes the Bluetooth path. Status 2 is passed as a boolean
                    // flag, and deviceNo, mac and cmd must all be non-null.
                    if (boxInfo.deviceType == 16) { //如果是蓝牙设备、则连接蓝牙开柜
                        ModuleManager.getInstance().payModule!!.gotoBleConnect(boxInfo.status == 2, boxInfo.deviceNo!!, boxInfo.mac!!, boxInfo.cmd!!, boxInfo.cmdType)
                    } else {
                        ModuleManager.getInstance().payModule!!.gotoPayResult(boxInfo.deviceNo!!)
                    }
                } else {
                    // This is the offset of the info's currentTime from the local clock: 1,000,500
                    // minus a local 1,000,000 gives 500. It is stored on boxInfo before the
                    // charging screen receives it.
                    boxInfo.gapTime = boxInfo.currentTime - System.currentTimeMillis()
                    ModuleManager.getInstance().powerModule!!.gotoCharging(boxInfo)
                }
            }
        } else if (boxInfo.type == "b") { //借充柜
            // The deposit, debt, lease, wait-open and wait-take branches stop the global timer
            // before navigating. The current-user, in-use, pay-order and queue branches leave it
            // running, and the unexpected, other-user and cancel states do nothing.
            if (boxInfo.action == DeviceInfo.BOX_ORDER_UNEXPECTED) { //开柜或关柜中
                //do nothing
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_NEED_CHARGE_DEPOSIT) { //需要支付押金
                GlobalTimer.getInstance().stop()
                ModuleManager.getInstance().payModule!!.gotoLease(boxInfo, true)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_NEED_PAY_DEPT) { //需要支付欠费
                GlobalTimer.getInstance().stop()
                ModuleManager.getInstance().payModule!!.gotoArrear(boxInfo)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_LOAN_AVAILABLE || boxInfo.action == DeviceInfo.POWERBANK_CAN_LOAN) { //无电池可租、有押金
                GlobalTimer.getInstance().stop()
                ModuleManager.getInstance().payModule!!.gotoLease(boxInfo, false)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_LOAN_BY_CURRENT_USER) { //无电池可租，需要归还当前用户电池
                // Both coordinates come from the current location fix, which must be non-null
                // here, unlike the "p" callback, which returns early without one.
                ModuleManager.getInstance().powerModule!!.gotoBatteryCharging(LocationManager.getInstance().locationInfo!!.latitude, LocationManager.getInstance().locationInfo!!.longitude)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_LOAN_BY_OTHER_USER) { //无电池可租，需要归还其它用户电池
                //do nothing
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_WAIT_OPEN) { //待开柜
                GlobalTimer.getInstance().stop()
                ModuleManager.getInstance().payModule!!.gotoLeaseAndUnlock(boxInfo)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_WAIT_TAKE) { //待取
                GlobalTimer.getInstance().stop()
                ModuleManager.getInstance().payModule!!.gotoLeaseStatus(boxInfo.deviceNo!!, boxInfo.slot)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_IN_USE) { //在用
                ModuleManager.getInstance().powerModule!!.gotoBatteryCharging(LocationManager.getInstance().locationInfo!!.latitude, LocationManager.getInstance().locationInfo!!.longitude)
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_CANCEL) { //已取消、待归位
                //do nothing
            } else if (boxInfo.action == DeviceInfo.BOX_ORDER_NEED_PAY_ORDER) { //需要支付租金
                ModuleManager.getInstance().payModule!!.gotoPayLease()
            } else if (boxInfo.action == DeviceInfo.BOX_USEED_WAITING) { //排队中
                ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.QUEUE, boxInfo.deviceNo)
            }
        } else if (boxInfo.type == "p") { //充电宝
            // The route for this type depends on the server's checkAction result, not on
            // boxInfo.action. Navigation happens later in the subscribe callback, after this
            // method has returned, and a null deviceNo throws before any request is made.
            RetrofitHelper.getInstance().getApi(ServerApi::class.java).checkAction(boxInfo.deviceNo!!)
                    .filter { boxInfo.deviceNo != null }
                    .subscribe(
                            { action ->
                                if (action.action == DeviceInfo.BOX_ORDER_LOAN_BY_OTHER_USER) { //需要归还其它用户电池
                                    // Only this branch copies data from the response onto boxInfo
                                    // before passing it on.
                                    boxInfo.currentUserInfo = action.currentUserInfo
                                    GlobalTimer.getInstance().stop()
                                    // Inside the callback, modules are reached with ?., so a
                                    // missing module skips navigation instead of throwing.
                                    ModuleManager.getInstance().powerModule?.gotoOtherBorrowConfirm(boxInfo)
                                } else if (action.action == DeviceInfo.BOX_ORDER_NEED_CHARGE_DEPOSIT) { //需要支付押金
                                    GlobalTimer.getInstance().stop()
                                    ModuleManager.getInstance().payModule?.gotoLease(boxInfo, true)
                                } else if (action.action == DeviceInfo.BOX_ORDER_LOAN_AVAILABLE) { //无电池可租、有押金
                                    GlobalTimer.getInstance().stop()
                                    ModuleManager.getInstance().payModule?.gotoLease(boxInfo, false)
                                } else if (action.action == DeviceInfo.BOX_ORDER_IN_USE) { //异常,借走了自己的电池
                                    val lat = LocationManager.getInstance().locationInfo?.latitude
                                    val lon = LocationManager.getInstance().locationInfo?.longitude
                                    // Without a location fix, the callback returns without
                                    // navigating.
                                    if (lat == null || lon == null) {
                                        return@subscribe
                                    }
                                    ModuleManager.getInstance().powerModule?.gotoBatteryCharging(lat, lon)
                                } else if (action.action == DeviceInfo.BOX_ORDER_NEED_PAY_DEPT) { //需要支付欠费
                                    GlobalTimer.getInstance().stop()
                                    ModuleManager.getInstance().payModule?.gotoArrear(boxInfo)
                                }
                            },
                            { err ->
                            }
                    )
        } else if (boxInfo.type == "l") {
            // Status 2 connects over Bluetooth before payment; any other status goes straight to
            // the SKU screen.
            if(boxInfo.status == 2) {
                ModuleManager.getInstance().payModule!!.gotoBleConnectBeforePay(boxInfo)
            }else{
                ModuleManager.getInstance().payModule!!.gotoDesktopSku(boxInfo)
            }
        }
    }
}
