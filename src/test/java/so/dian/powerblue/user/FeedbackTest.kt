/*
 * Exercises the device error report and the market questionnaire, checking what reached the server
 * through the feedbackLog array in StandinServer's state. report() plays the whole error flow: it
 * starts the screen through the power module from a caller activity so the request code can be
 * checked, and builds FeedbackExceptionActivity from the captured intent. It then picks a reason
 * row, fills a phone number, submits, and waits with the main looper ticking until the screen
 * finishes. The Bluetooth test swaps BleManager.BOX_RESPONDER to record what is sent and puts the
 * saved one back in a finally block.
 */
package so.dian.powerblue.user

import android.Manifest
import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.clj.fastble.BleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.powerblue.R
import so.dian.powerblue.module.user.activity.FeedbackExceptionActivity
import so.dian.powerblue.module.user.activity.FeedbackQuestionnaireActivity
import so.dian.powerblue.waitFor
import standin.StandinServer

/** Reporting a device error (opened for result) and the market questionnaire. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun RecyclerView.row(pos: Int): View {
        // Measuring and laying the list out at a fixed 1080x1920 binds its visible rows before
        // findViewHolderForAdapterPosition is asked; a position that is still unbound throws on
        // the !!.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Casts each entry of the server state's feedbackLog array to JSONObject; it throws if state
     * is null or an entry is of another type.
     */
    private fun feedbackLog() = StandinServer.state!!.arr("feedbackLog").map { it as com.alibaba.fastjson.JSONObject }

    /** Opens the error report for result from a caller screen, picks option [pick] and submits. */
    private fun report(deviceType: Int, deviceNo: String, pick: Int): FeedbackExceptionActivity {
        // The token is set directly on UserManager rather than through a sign-in flow.
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        // Bluetooth permissions are granted up front, because the report for device type 16 in the
        // Bluetooth test talks to the box over BLE.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ModuleManager.getInstance().powerModule!!.gotoReportError(deviceType, deviceNo, 7, caller)
        val forResult = shadowOf(caller).nextStartedActivityForResult
        // The request code 7 handed to gotoReportError must come back on the intent started for
        // result.
        assertEquals(7, forResult.requestCode)
        // Building the screen from that same intent gives it the device type and number the caller
        // passed.
        val screen = Robolectric.buildActivity(FeedbackExceptionActivity::class.java, forResult.intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvError)
        // Waits for the reason list to load before row(pick) is laid out and tapped.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        list.row(pick).performClick()
        screen.findViewById<EditText>(R.id.etPhone).setText("13800000001")
        screen.findViewById<View>(R.id.btSubmit).performClick()
        // waitTicking also advances the main looper clock, so delayed posts on the BLE path get to
        // run before the screen can finish.
        waitTicking { screen.isFinishing }
        return screen
    }

    @Test
    fun deviceErrorReportReturnsOkToItsCaller() {
        val screen = report(1, "B1001", 1)

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // single() proves the submit reached the server exactly once; the entry's id is 2 for the
        // reason chosen at row 1.
        assertEquals(2, feedbackLog().single()["id"])
        // Only the class name's ending is compared, which is enough to tell the success screen was
        // started.
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.endsWith("ReturnCommitSuccessActivity"))
    }

    @Test
    fun bluetoothChargerReportSwitchesItOffByBle() {
        val heard = mutableListOf<String>()
        val box = BleManager.BOX_RESPONDER
        // The responder records each packet's type and Base64 payload, then echoes the payload
        // back as the box's answer.
        BleManager.BOX_RESPONDER = BleManager.BoxResponder { type, payload -> heard += "$type:" + Base64.encodeToString(payload, Base64.NO_WRAP); payload }
        // The finally block restores the saved responder even if report() throws, so other tests
        // see the original one.
        val screen = try { report(16, "D2002", 1) } finally { BleManager.BOX_RESPONDER = box }

        // Exactly one BLE packet, of type 1, must have been sent, with the recorded Base64
        // payload.
        assertEquals(listOf("1:VaoCRDIwMDI="), heard)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.endsWith("ReturnCommitSuccessActivity"))
    }

    @Test
    fun questionnaireSubmitsTheChosenAnswersAndNothingWhenEmpty() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        ModuleManager.getInstance().powerModule!!.gotoMarketSurvey("D2001")
        // gotoMarketSurvey starts the screen through the application, so its intent is taken from
        // the app's started activities, not from a caller.
        val screen = Robolectric.buildActivity(FeedbackQuestionnaireActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvQuestionnaire)
        // Waits for all four questionnaire rows before tapping any of them.
        waitFor { (list.adapter?.itemCount ?: 0) == 4 }
        screen.findViewById<View>(R.id.btSubmit).performClick() // nothing chosen, no comment: nothing is sent
        list.row(0).performClick()
        // The chosen rows are at positions 0 and 2, while the log must hold ids 31 and 33, so
        // answer ids are sent rather than positions.
        list.row(2).performClick()
        screen.findViewById<EditText>(R.id.editComment).setText("太贵")

        screen.findViewById<View>(R.id.btSubmit).performClick()

        waitFor { screen.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // single() also proves that the empty submit above sent nothing.
        val entry = feedbackLog().single()
        assertEquals(listOf("31", "33"), entry.getJSONArray("ids").map { it.toString() })
        assertEquals("太贵", entry["comment"])
    }

    @Test
    fun questionnaireCommentIsSentWhenTheListFailedToLoad() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        StandinServer.state!!.db.remove("feedback") // the server cannot list the questions
        ModuleManager.getInstance().powerModule!!.gotoMarketSurvey("D2001")
        val screen = Robolectric.buildActivity(FeedbackQuestionnaireActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Any toast marks the failed question load as handled before the comment is typed.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        screen.findViewById<EditText>(R.id.editComment).setText("太贵")
        screen.findViewById<View>(R.id.btSubmit).performClick()
        waitFor { screen.isFinishing }
        // With no question list, the typed comment alone must still be logged.
        assertEquals("太贵", feedbackLog().single()["comment"])
    }
}
