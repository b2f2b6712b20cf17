/*
 * Covers the Bluetooth desk charger D2002 through BleManager.BOX_RESPONDER, which each test
 * replaces to set how the charger answers. A charger that is silent at first and then answers is
 * checked before payment and opened after a wallet payment. A charger whose order is already paid
 * goes straight to BleConnectActivity. A charger that answers with no data is refused as low
 * power. tearDown puts the default responder back and closes open activities, so one test's
 * responder never leaks into the next.
 */
package so.dian.powerblue.pay

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.BleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.powerblue.R
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.module.home.activity.DeviceErrorActivity
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.pay.activity.BleBeforePayConnectActivity
import so.dian.powerblue.module.pay.activity.BleConnectActivity
import so.dian.powerblue.module.pay.activity.DesktopSkuActivity
import standin.StandinServer
import so.dian.powerblue.order
import so.dian.powerblue.signIn

/** The Bluetooth desk charger D2002: checked over BLE before paying, opened over BLE once paid. */
@RunWith(RobolectricTestRunner::class)
class BleTest {

    /**
     * The responder in place before any test replaces it; both tearDown and the retry step restore
     * it.
     */
    private val echo = BleManager.BOX_RESPONDER

    @After
    fun tearDown() {
        BleManager.BOX_RESPONDER = echo
        closeAll()
    }

    @Test
    fun chargerCheckedBeforePayIsOpenedOverBluetoothAfterTheWalletPays() {
        signIn("tok-10001")
        // A null answer means the charger never replies.
        BleManager.BOX_RESPONDER = BleManager.BoxResponder { _, _ -> null } // the charger does not answer
        scan("https://qr.example/lhc/l/D2002")
        val before = open(BleBeforePayConnectActivity::class.java)
        assertEquals(View.VISIBLE, before.findViewById<View>(R.id.rlNotOpen).visibility) // Bluetooth is off
        before.findViewById<View>(R.id.tvOpenBle).performClick()
        // Tells the app that Bluetooth turned on through the same broadcast the system sends.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)) // as the system tells it
        runFor { before.findViewById<View>(R.id.rlConnecting).visibility == View.VISIBLE }
        // A wait that cannot succeed, with its failure swallowed, so the connect attempt runs for
        // a while against the silent charger.
        runCatching { runFor(3) { false } }
        // Nothing may start while the charger stays silent.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        BleManager.BOX_RESPONDER = echo
        before.findViewById<View>(R.id.tvRetryConnect).performClick() // retry: now it answers, powered
        val sku = open(DesktopSkuActivity::class.java, started(DesktopSkuActivity::class.java))
        // Once the charger answers, the pre-pay screen hands over to the SKU page and finishes.
        assertTrue(before.isFinishing)
        sku.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        // Calls the OK handler directly, with the agreement box already ticked.
        sku.onOkClick(sku.findViewById(R.id.tvOk)) // 充电1小时, 余额支付
        val intent = started(BleConnectActivity::class.java)
        assertEquals("D2002", intent.getStringExtra("deviceNo"))
        open(BleConnectActivity::class.java, intent)
        // Opening the charger and reaching the charge timer is given up to 20.
        started(ChargeTimeActivity::class.java, seconds = 20)
        assertTrue(orders("10001", "desktop").last().getBooleanValue("opened"))
        // The wallet after the one-hour purchase.
        assertEquals("119.00", user("10001")["wallet"])
    }

    @Test
    fun scannedPaidChargerIsOpenedOverBluetooth() {
        signIn("tok-10001")
        // With Bluetooth already on, no screen for turning it on comes first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val now = StandinServer.state!!.now()
        // A desk order with status 2 and an hour-long window starting now, which is paid but not
        // yet opened.
        StandinServer.state!!.arr("orders").add(JSONObject(mapOf("orderNo" to "D9", "kind" to "desktop", "userId" to "10001",
                "deviceNo" to "D2002", "status" to 2, "startTime" to now, "endTime" to now + 3_600_000L))) // paid, not opened yet
        scan("https://qr.example/lhc/d/D2002")
        open(BleConnectActivity::class.java)
        started(ChargeTimeActivity::class.java, seconds = 20)
        assertTrue(order("D9").getBooleanValue("opened"))
    }

    @Test
    fun chargerThatReadsNoPowerIsRefusedBeforePay() {
        signIn("tok-10001")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The charger replies, but with an empty byte array.
        BleManager.BOX_RESPONDER = BleManager.BoxResponder { _, _ -> ByteArray(0) } // answers, but reads nothing
        scan("https://qr.example/lhc/l/D2002")
        val before = open(BleBeforePayConnectActivity::class.java)
        // The empty reply yields LOWPOWER, and the page gets it as the deviceError extra.
        assertEquals(DeviceError.LOWPOWER, started(DeviceErrorActivity::class.java).getSerializableExtra("deviceError"))
        assertTrue(before.isFinishing)
    }
}
