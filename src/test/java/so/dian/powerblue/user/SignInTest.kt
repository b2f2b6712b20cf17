/*
 * Holds the helpers shared by the user tests, plus the two sign-in tests. openUser() goes through
 * openUrl and builds UserActivity from the intent the app started, so the screen receives the same
 * extras a real launch gives it. dialogView() drains the main looper before looking up a dialog
 * fragment. The WeChat test makes the SDK see WeChat installed, captures the auth request, and
 * feeds an auth response into WxManager. The Alipay test listens for the local auth broadcast and
 * expects a failure, with no token stored.
 */
package so.dian.powerblue.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.alibaba.AliConstant
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.module.user.activity.UserActivity
import so.dian.powerblue.waitFor

/** Opens the user screen as a user does: powerblue://user through PowerModule.openUrl. */
fun openUser(): UserActivity {
    ModuleManager.getInstance().powerModule!!.openUrl("powerblue://user")
    // openUrl only starts an activity, so the intent is taken from the application's started
    // activities and built into a live, set-up UserActivity.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    return Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
}

/** The view of the dialog fragment shown under [tag]. */
fun UserActivity.dialogView(tag: String): View {
    // Idling the main looper lets pending fragment transactions run so findFragmentByTag sees the
    // dialog; a missing tag or a fragment of another type throws on the cast.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog.window!!.decorView
}

/** Signing in from the user screen: WeChat with a delivered auth answer, Alipay not authorised. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun weChatSignInEndsSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        // WeChat on the phone: its package with the signature the SDK checks before it hands WeChat a request
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
                .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(signature)) })
        val user = openUser()
        val login = user.dialogView("dialog_login")
        // The login dialog offers both ways to sign in.
        assertTrue(login.findViewById<View>(R.id.aliLogin) != null)

        login.findViewById<View>(R.id.wxLogin).performClick()
        // The WeChat button must start an activity in WeChat's package.
        val toWeChat = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", toWeChat.component?.packageName)
        // The request is rebuilt from the extras to read the scope it asked for.
        assertEquals("snsapi_userinfo", SendAuth.Req(toWeChat.extras).scope)
        // The response is handed straight to WxManager.onResp, as if WeChat had returned; errCode
        // 0 is the WeChat SDK's success code.
        WxManager.getInstance().onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-code-10001"; state = "powerblue_login" })

        // Sign-in completes asynchronously, so the test waits until the user name is filled.
        waitFor { user.findViewById<TextView>(R.id.tvUserName).text.isNotEmpty() }
        assertEquals("小明", user.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("tok-10001", UserManager.getInstance().userInfo.userToken)
        // The phone is shown with its middle four digits masked.
        assertEquals("138****0001", user.findViewById<TextView>(R.id.tvPhone).text.toString())
    }

    @Test
    fun alipaySignInIsNotAuthorised() {
        val app = RuntimeEnvironment.getApplication()
        val results = mutableListOf<Int>()
        // The receiver is registered before the screen opens, so no auth broadcast sent during the
        // flow is missed; the default of -1 would mark a broadcast that carried no result.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(intent.getIntExtra(AliConstant.KEY_AUTH_RESULT, -1))
            }
        }, IntentFilter(AliConstant.ACTION_AUTH_FROM_ALI))
        val user = openUser()

        user.dialogView("dialog_login").findViewById<View>(R.id.aliLogin).performClick()

        waitFor { results.isNotEmpty() }
        // Exactly one auth broadcast must arrive, and it must carry RESULT_FAIL.
        assertEquals(listOf(AliConstant.RESULT_FAIL), results)
        // A failed authorisation leaves no token stored.
        assertFalse(UserManager.getInstance().userInfo.hasUserToken())
    }
}
