package so.dian.powerblue.home

import android.Manifest
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.charge.activity.OtherBorrowConfirmActivity
import so.dian.powerblue.module.home.activity.DeviceErrorActivity
import so.dian.powerblue.module.home.activity.ScanActivity
import so.dian.powerblue.module.pay.activity.ArrearActivity
import so.dian.powerblue.module.pay.activity.DesktopSkuActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.waitFor
import so.dian.powerblue.order
import so.dian.powerblue.signIn
import standin.StandinServer

/** Scan: the scanned code's device state names the next screen; errors open the device-error page. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /** Opens the scanner the way the map's scan button does and scans [code]. */
    private fun scanFromRoute(code: String): ScanActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ModuleManager.getInstance().powerModule!!.gotoScanCharge()
        return open(ScanActivity::class.java, started(ScanActivity::class.java)).apply { scan(code) }
    }

    @Test
    fun scannedCodeLeadsToTheScreenItsDeviceStateNames() {
        signIn("tok-10001") // no deposit: the box asks for one
        scanFromRoute("https://qr.example/lhc/b/B1001")
        var intent = started(LeaseActivity::class.java)
        assertTrue(intent.getBooleanExtra("needDeposit", false))

        scanFromRoute("https://qr.example/lhc/d/D2001") // desk charger not running: buy time
        started(DesktopSkuActivity::class.java)

        scanFromRoute("https://qr.example/lhc/p/P3005") // a power bank user 10002 holds
        intent = started(OtherBorrowConfirmActivity::class.java)
        val confirm = open(OtherBorrowConfirmActivity::class.java, intent)
        assertEquals("小红", confirm.findViewById<TextView>(R.id.tvNick).text.toString())
        confirm.findViewById<android.view.View>(R.id.tvConfirm).performClick()
        assertEquals("P3005", (started(LeaseActivity::class.java).getSerializableExtra("deviceInfo") as DeviceInfo).deviceNo)

        signIn("tok-10002") // rents P3005 from B1001
        scanFromRoute("https://qr.example/lhc/b/B1001")
        assertEquals(1, started(ChargeTimeActivity::class.java).getIntExtra("type", 0))

        synchronized(StandinServer.state!!) { // at once: a poll between the fields would see an unpaid rent, not a debt
            order("B202401030003").fluentPut("phase", "lost").fluentPut("status", 3).fluentPut("compensation", 9900).fluentPut("amount", 9900)
        }
        scanFromRoute("https://qr.example/lhc/b/B1001") // a lost, unpaid power bank: arrears
        started(ArrearActivity::class.java)
    }

    @Test
    fun scanErrorsOpenTheDeviceErrorPage() {
        signIn("tok-10001")
        val cases = listOf("https://qr.example/lhc/b/B9999" to "设备不存在", "https://qr.example/lhc/b/B1002" to "没有可用充电宝",
                "https://qr.example/lhc/b/B1003" to "这台设备不在线")
        for ((code, alert) in cases) {
            scanFromRoute(code)
            val page = open(DeviceErrorActivity::class.java, started(DeviceErrorActivity::class.java))
            assertEquals(code, alert, page.findViewById<TextView>(R.id.tvAlert).text.toString())
        }
    }

    @Test
    fun queuePageCountsDownWhileAnotherUsersUnlockHoldsTheBox() {
        signIn("tok-10001")
        order("B202401030003").fluentPut("phase", "unlock") // user 10002's slot is opening at B1001
        scanFromRoute("https://qr.example/lhc/b/B1001")
        val page = open(DeviceErrorActivity::class.java, started(DeviceErrorActivity::class.java))
        assertEquals("正在排队使用中", page.findViewById<TextView>(R.id.tvAlert).text.toString())
        val time = page.findViewById<TextView>(R.id.tvTime)
        waitFor { time.text.startsWith("00:5") || time.text == "01:00" }
        assertFalse(page.findViewById<android.view.View>(R.id.btReloan).isEnabled)
    }

    @Test
    fun queuePageKeepsAskingAfterItsCountdownUntilTheBoxIsFree() {
        signIn("tok-10001")
        StandinServer.state!!.rates["queueSeconds"] = 1
        order("B202401030003").fluentPut("phase", "unlock") // user 10002's slot is opening at B1001
        scanFromRoute("https://qr.example/lhc/b/B1001")
        val page = open(DeviceErrorActivity::class.java, started(DeviceErrorActivity::class.java))
        waitFor { page.findViewById<TextView>(R.id.tvTime).text == "00:00" }
        order("B202401030003").fluentPut("phase", "use") // 10002 took the power bank: the box is free
        waitFor { page.findViewById<android.view.View>(R.id.btReloan).isEnabled }
    }

    @Test
    fun aCodeWithoutASlashIsAskedOfTheServer() {
        signIn("tok-10001")
        scanFromRoute("WIFI:S:cafe;T:WPA;P:12345678;;") // the shop's Wi-Fi code, not a device's
        val page = open(DeviceErrorActivity::class.java, started(DeviceErrorActivity::class.java))
        assertEquals("设备不存在", page.findViewById<TextView>(R.id.tvAlert).text.toString())
    }

    @Test
    fun aPowerBankScanGoesWhereTheFreshCheckSays() {
        signIn("tok-10001") // no deposit yet
        val state = StandinServer.state!!
        val main = shadowOf(Looper.getMainLooper())
        synchronized(state) { // the device answer waits for the stand-in
            scanFromRoute("https://qr.example/lhc/p/P3001")
            main.idle()
        }
        val end = System.currentTimeMillis() + 10_000
        while (main.isIdle && System.currentTimeMillis() < end) Thread.sleep(10) // the device answer (deposit needed) is in
        state.objs("users").first { it["userId"] == "10001" }["deposit"] = "99.00" // the deposit lands before the check
        assertFalse(started(LeaseActivity::class.java).getBooleanExtra("needDeposit", true))
    }
}
