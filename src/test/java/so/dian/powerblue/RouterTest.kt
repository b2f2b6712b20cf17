/*
 * Checks that PowerModule.openUrl starts the activity registered for a known powerblue route and,
 * for an unknown route, starts nothing and shows a toast.
 */
package so.dian.powerblue

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.module.user.activity.UserActivity

/** PowerModule.openUrl over the routes PowerApp registers. */
@RunWith(RobolectricTestRunner::class)
class RouterTest {

    @Test
    fun openUrlOpensARouteAndRefusesAnUnknownOne() {
        val app = RuntimeEnvironment.getApplication()
        val power = ModuleManager.getInstance().powerModule!!
        power.openUrl("powerblue://user")
        assertEquals(UserActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // nextStartedActivity consumed the earlier start, so null here means the unknown route
        // started no screen at all.
        power.openUrl("powerblue://nowhere")
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals("无法打开", ShadowToast.getTextOfLatestToast())
    }
}
