package so.dian.powerblue

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.user.UserManager
import so.dian.powerblue.module.home.activity.MapActivity
import so.dian.powerblue.module.home.activity.SplashActivity
import standin.StandinServer

/**
 * Runs the main looper until [done] holds: the app's server answers come back from OkHttp's threads onto it.
 * Fails after [seconds].
 */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Signs the user of [token] in, as a finished sign-in leaves it. */
fun signIn(token: String) {
    UserManager.instance.userInfo.userToken = token
}

/** The stand-in server's order [orderNo]. */
fun order(orderNo: String): JSONObject = StandinServer.state!!.objs("orders").first { it["orderNo"] == orderNo }

/** Grants location and gives the device a GPS fix. */
fun giveFix(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
    })
}

/** Starts the launcher's splash and follows it to the map. */
fun startAtMap(): MapActivity {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    waitFor { shadowOf(app).peekNextStartedActivity() != null }
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(MapActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
}
