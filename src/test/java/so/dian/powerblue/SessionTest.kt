/*
 * Verifies that a server reply carrying the needs-login code makes the app send
 * ACTION_USER_NEED_LOGIN through LocalBroadcastManager. A receiver registered for that action
 * collects every action it gets. The user token is set to one the server rejects, and then a
 * wallet request is made. waitFor pumps the main looper until the broadcast arrives.
 */
package so.dian.powerblue

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.powerblue.module.pay.viewmodel.WalletViewModel

/** A server answer with the needs-login code (206) raises ACTION_USER_NEED_LOGIN. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun expiredTokenRaisesNeedLogin() {
        val app = RuntimeEnvironment.getApplication()
        val actions = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.action)
            }
        }, IntentFilter(UserContant.ACTION_USER_NEED_LOGIN))
        // Set before the request, so the request carries this token.
        UserManager.instance.userInfo.userToken = "expired-token"

        WalletViewModel(app).getWalletData()

        waitFor { actions.isNotEmpty() }
        // Comparing the whole list also checks that the action was sent exactly once.
        assertEquals(listOf(UserContant.ACTION_USER_NEED_LOGIN), actions)
    }
}
