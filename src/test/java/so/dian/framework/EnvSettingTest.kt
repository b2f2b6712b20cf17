/*
 * Opens the env setting screen from a bare activity, checks the state of its checkboxes and
 * address field, then saves a choice and reads it back through PrefManager and AppConfig. The
 * checkboxes act as one exclusive group, and the address field is enabled only while the custom
 * box is ticked. Preferences persist across the two open() calls in one test, so the second screen
 * shows what the first one saved.
 */
package so.dian.framework

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import so.dian.framework.activity.EnvSettingActivity
import so.dian.framework.config.AppConfig
import so.dian.framework.constant.SP
import so.dian.framework.module.ModuleManager
import so.dian.framework.storage.PrefManager
import standin.StandinServer

/** The env setting (route set_env) opened through CommonModule.openEnvSetting. */
@RunWith(RobolectricTestRunner::class)
class EnvSettingTest {

    private fun open(): EnvSettingActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ModuleManager.getInstance().commonModule!!.openEnvSetting(7, host)
        // The request code given to openEnvSetting comes back on the started intent, and that
        // intent builds the real screen.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        return Robolectric.buildActivity(EnvSettingActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun opensWithTheSavedChoiceAndSavesACustomAddress() {
        val env = open()
        val custom = env.findViewById<CheckBox>(R.id.cbCustom)
        val field = env.findViewById<EditText>(R.id.etCustom)
        assertTrue(custom.isChecked)
        assertFalse(env.findViewById<CheckBox>(R.id.cbCs).isChecked)
        assertTrue(field.isEnabled)
        // The field shows the saved custom address with its trailing slash removed.
        assertEquals(StandinServer.baseUrl.trimEnd('/'), field.text.toString())

        env.findViewById<CheckBox>(R.id.cbCs).performClick()
        assertFalse(custom.isChecked)
        assertFalse(field.isEnabled)
        custom.performClick()
        assertTrue(field.isEnabled)
        field.setText("127.0.0.1:9/")
        env.findViewById<android.view.View>(R.id.tvOk).performClick()

        val pref = PrefManager(env)
        assertEquals(4, pref.getInt(SP.ENV_TYPE))
        assertEquals("http://127.0.0.1:9/", pref.getString(SP.ENV_CUSTOM_IP))
        assertEquals("http://127.0.0.1:9/", AppConfig.ENV_CUSTOM_IP)
        assertEquals(Activity.RESULT_OK, shadowOf(env).resultCode)
        assertTrue(env.isFinishing)
    }

    @Test
    fun anotherChoiceDropsTheAddressAndOpensTicked() {
        val env = open()
        env.findViewById<CheckBox>(R.id.cbYf).performClick()
        env.findViewById<android.view.View>(R.id.tvOk).performClick()
        val pref = PrefManager(env)
        assertEquals(3, pref.getInt(SP.ENV_TYPE))
        // A non-custom choice stores an empty custom address instead of keeping the old one.
        assertEquals("", pref.getString(SP.ENV_CUSTOM_IP))

        val again = open()
        // The reopened screen reads the stored choice back, so only cbYf is ticked and the field
        // is disabled.
        assertTrue(again.findViewById<CheckBox>(R.id.cbYf).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.cbCustom).isChecked)
        assertFalse(again.findViewById<EditText>(R.id.etCustom).isEnabled)
    }
}
