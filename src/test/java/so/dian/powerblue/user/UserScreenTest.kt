/*
 * Tests the signed-in user screen, each test setting a token directly on UserManager and opening
 * the screen with openUser(). The bind-phone tests walk the dialog in its required order: a valid
 * number, a requested code, then commit. They check the toasts and the mobile stored for user
 * 10002 in StandinServer's state. Other tests check that each grid cell and the membership row
 * start the expected screens, and that logging out clears the token and shows the login dialog
 * again. The rest check that a recreated activity keeps the bound phone, and that closing the
 * dialog stops its countdown thread without uncaught exceptions.
 */
package so.dian.powerblue.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.framework.user.UserManager
import so.dian.powerblue.R
import so.dian.powerblue.waitFor
import standin.StandinServer
import android.os.Looper
import org.robolectric.Robolectric
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.module.user.activity.UserActivity

/** The signed-in user screen: bind phone, the grid's links, the membership link, log out. */
@RunWith(RobolectricTestRunner::class)
class UserScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bindPhoneRefusesABadNumberAndBindsAGoodOne() {
        UserManager.getInstance().userInfo.userToken = "tok-10002"
        val user = openUser()
        user.findViewById<View>(R.id.tvBindId).performClick()
        val dialog = user.dialogView("bindphone")
        val phone = dialog.findViewById<EditText>(R.id.etPhone)
        val code = dialog.findViewById<EditText>(R.id.etCode)

        phone.setText("12345")
        dialog.findViewById<View>(R.id.tvGetCode).performClick()
        // The bad number is refused before any request: the toast is asserted with no wait.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())

        phone.setText("13800001234")
        dialog.findViewById<View>(R.id.tvGetCode).performClick()
        // The code request is answered asynchronously, hence the wait on the success toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码发送成功" }
        code.setText("000000")
        dialog.findViewById<View>(R.id.tvCommit).performClick()
        // A code the server rejects must show the error toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }

        code.setText("123456")
        dialog.findViewById<View>(R.id.tvCommit).performClick()
        // A successful bind makes tvPhone visible, which is the sign the answer was handled.
        waitFor { user.findViewById<View>(R.id.tvPhone).visibility == View.VISIBLE }
        assertEquals("138****1234", user.findViewById<TextView>(R.id.tvPhone).text.toString())
        // The full number is stored as mobile on user 10002's record in the server state, while
        // the screen shows it masked.
        assertEquals("13800001234", StandinServer.state!!.objs("users").first { it["userId"] == "10002" }["mobile"])
    }

    @Test
    fun gridAndMembershipLinksOpenTheirScreens() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        val user = openUser()
        val grid = user.findViewById<RecyclerView>(R.id.rvService)
        // Clicks each cell in order and records the short class name of the activity it started,
        // or null if none; nextStartedActivity also consumes the intent, so each entry belongs to
        // its own click.
        val opened = (0 until grid.adapter!!.itemCount).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            shadowOf(app).nextStartedActivity?.component?.shortClassName
        }
        // There are six cells, and the last two both open ToolbarWebActivity.
        assertEquals(listOf(".module.pay.activity.OrderListActivity", ".module.pay.activity.WalletActivity",
                ".module.pay.activity.CouponListActivity", ".module.user.activity.MessageListActivity",
                ".module.common.activity.ToolbarWebActivity", ".module.common.activity.ToolbarWebActivity"), opened)

        user.findViewById<View>(R.id.rlLook).performClick()
        val web = shadowOf(app).nextStartedActivity
        // The membership url carries the current token as minToken.
        assertTrue(web.getStringExtra("url")!!.contains("user/membershipPriviledges?minToken=tok-10001"))
    }

    @Test
    fun logOutClearsTheUserAndOffersSignInAgain() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        // The nick is set directly, so the name shown before logout is known.
        UserManager.getInstance().userInfo.nick = "小明"
        val user = openUser()
        assertEquals("小明", user.findViewById<TextView>(R.id.tvUserName).text.toString())

        user.findViewById<View>(R.id.tvLogout).performClick()
        // Idling lets the logout's posted work and the login dialog run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertFalse(UserManager.getInstance().userInfo.hasUserToken())
        assertEquals("", user.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The login dialog is shown again after logout, with its WeChat button.
        assertNotNull(user.dialogView("dialog_login").findViewById<View>(R.id.wxLogin))
    }

    @Test
    fun boundPhoneStaysShownAfterARotation() {
        UserManager.getInstance().userInfo.userToken = "tok-10002"
        ModuleManager.getInstance().powerModule!!.openUrl("powerblue://user")
        // Keeps the controller rather than the activity, because recreate() replaces the activity
        // and screen.get() must then be called again.
        val screen = Robolectric.buildActivity(UserActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        screen.get().findViewById<View>(R.id.tvBindId).performClick()
        val dialog = screen.get().dialogView("bindphone")
        dialog.findViewById<EditText>(R.id.etPhone).setText("13800001234")
        dialog.findViewById<View>(R.id.tvGetCode).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码发送成功" }
        dialog.findViewById<EditText>(R.id.etCode).setText("123456")
        dialog.findViewById<View>(R.id.tvCommit).performClick()
        waitFor { screen.get().findViewById<View>(R.id.tvPhone).visibility == View.VISIBLE }
        screen.recreate() // the phone turns; the bind answer is delivered again
        // The recreated activity must still show the masked bound phone.
        assertEquals("138****1234", screen.get().findViewById<TextView>(R.id.tvPhone).text.toString())
    }

    @Test
    fun closingTheBindDialogStopsItsCodeCountdown() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from the thread named getcodetimer are collected instead of crashing; any
        // other thread's exceptions go to the previous handler, which the finally block restores.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> if (t.name == "getcodetimer") crashes += e else handler?.uncaughtException(t, e) }
        try {
            UserManager.getInstance().userInfo.userToken = "tok-10002"
            val user = openUser()
            user.findViewById<View>(R.id.tvBindId).performClick()
            val dialog = user.dialogView("bindphone")
            dialog.findViewById<EditText>(R.id.etPhone).setText("13800001234")
            dialog.findViewById<View>(R.id.tvGetCode).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "验证码发送成功" }
            // The dialog is closed while its code countdown is running.
            dialog.findViewById<View>(R.id.icClose).performClick()
            repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } // two ticks of the countdown
            // An empty list means the countdown thread threw nothing after its dialog was gone.
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
