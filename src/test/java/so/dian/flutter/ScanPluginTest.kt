/*
 * Drives the scanner plug-in's platform views through the example host. Each test creates a view,
 * pulls its camera out by reflection, and feeds that camera NV21 preview frames with a QR code
 * drawn into them. Method calls go to the per-view channel, which is
 * "plugins.flutter.dian.so/scan" followed by the view id. Decoded text comes back as the call's
 * reply, and for the plain scan view it also comes back on the matching scan_result event channel.
 * Frames arrive in one of two ways: showQr goes through the shadow camera's own preview callback,
 * while frameOnce takes the registered callback out of the shadow, clears it and then calls it, as
 * a one-shot callback behaves.
 */
package so.dian.flutter

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixletra.ado.flutter_plugin_scan.ScanCodeTextureView
import com.ixletra.ado.flutter_plugin_scan.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.flutter.example.PluginHostActivity
import so.dian.powerblue.waitFor

/** The scanner plug-in's two platform views on plugins.flutter.dian.so/scan<id>, fed frames by the camera. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ScanPluginTest {

    /** A device with a back camera that focuses and has a torch; CAMERA granted. */
    @Before
    fun camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The focus and flash mode lists are written on an opened instance of camera 0, which is
        // released again before any test creates a view.
        Camera.open(0).apply {
            parameters.set("focus-mode-values", "auto")
            parameters.set("flash-mode-values", "off,torch")
            release()
        }
    }

    private fun camera(host: PluginHostActivity, id: Int): Camera {
        // Reads the view's private mCamera field by reflection, so renaming that field in
        // ScanCodeTextureView breaks every test that uses this; the !! fails the test when no view
        // exists for the id.
        val view = host.platformViewView(id)!!.findViewById<ScanCodeTextureView>(R.id.scanCodeView)
        return ScanCodeTextureView::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(view) as Camera
    }

    /** Shows [text] as a QR code in an NV21 preview frame of the camera's preview size. */
    private fun showQr(camera: Camera, text: String) {
        val size = camera.parameters.previewSize
        // NV21 layout: width*height luma bytes at -1 (0xFF, white) followed by width*height/2
        // chroma bytes at -128 (0x80, no colour); a 640x480 preview gives 307200 + 153600 = 460800
        // bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        for (y in 0 until code.height) for (x in 0 until code.width)
            // Dark modules become luma 0, with the 200x200 code shifted 60 pixels right and 20
            // down, so the preview must be at least 260 by 220 for the code to sit whole inside
            // the luma plane.
            if (code[x, y]) frame[(y + 20) * size.width + x + 60] = 0
        shadowOf(camera).invokePreviewCallback(frame)
    }

    @Test
    fun scanViewAnswersStartScanWithTheCodeInTheFrame() {
        val host = startHost()
        val id = host.createPlatformView("plugins.flutter.dian.so/scan")
        val events = host.events("plugins.flutter.dian.so/scan_result$id")
        // The call is made before any frame is shown, so its reply can only come from the frame
        // that follows.
        val answer = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        showQr(camera(host, id), "https://m.dian.so/d/QR-1001")
        waitFor { answer.replies > 0 }
        assertEquals("https://m.dian.so/d/QR-1001", answer.value)
        // The same text is also pushed exactly once on the event channel, so a listener sees the
        // code without the method reply.
        assertEquals(listOf("https://m.dian.so/d/QR-1001"), events.list)
    }

    @Test
    fun flashTurnsTheTorchOnAndOff() {
        val host = startHost()
        val id = host.createPlatformView("plugins.flutter.dian.so/scan")
        val camera = camera(host, id)
        // Only the camera parameters are checked after each call; the replies themselves are not
        // asserted.
        host.call("plugins.flutter.dian.so/scan$id", "flash#turn_on")
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        host.call("plugins.flutter.dian.so/scan$id", "flash#turn_off")
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun scanScreenViewPlacesItsRectAndAnswersOnceThenStopsTheCamera() {
        val host = startHost()
        // Creation arguments arrive as a JSON string; rectWidth and rectHeight are in dp, as the
        // pixel check below shows.
        val id = host.createPlatformView("plugins.flutter.dian.so/scan_screen",
                """{"fillColor":"#80000000","rectTop":100,"rectWidth":240,"rectHeight":240}""")
        val density = host.resources.displayMetrics.density
        val rect = host.platformViewView(id)!!.findViewById<android.view.View>(R.id.scanRectView).layoutParams
        // dp to pixels, rounded half up: at density 1.5, 240 * 1.5 + 0.5 = 360.5, which truncates
        // to 360.
        assertEquals((240 * density + 0.5f).toInt(), rect.width)
        val camera = camera(host, id)
        val answer = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        showQr(camera, "QR-2002")
        waitFor { answer.replies > 0 }
        assertEquals("QR-2002", answer.value)
        // After its single answer the scan_screen view releases its camera.
        assertEquals(true, shadowOf(camera).isReleased)
    }

    @Test
    fun aSecondStartScanOnTheScanViewAnswersWithTheNextCode() {
        val host = startHost()
        val id = host.createPlatformView("plugins.flutter.dian.so/scan")
        val camera = camera(host, id)
        val first = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        showQr(camera, "QR-1")
        waitFor { first.replies > 0 }
        // A new start_scan after the first reply must be served by a later frame, which shows the
        // view keeps previewing between scans.
        val second = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        showQr(camera, "QR-2")
        waitFor(5) { second.replies > 0 }
        assertEquals("QR-2", second.value)
        // The first call must not be answered a second time by the second code.
        assertEquals(1, first.replies)
    }

    /**
     * Reads the shadow camera's private previewCallback field by reflection; null means no
     * callback is registered and a frame would go nowhere.
     */
    private fun slot(camera: Camera) = shadowOf(camera).javaClass.getDeclaredField("previewCallback").apply { isAccessible = true }.get(shadowOf(camera)) as Camera.PreviewCallback?

    /** Delivers one preview frame as a camera does to a one-shot callback: the callback is cleared, then called. */
    private fun frameOnce(camera: Camera, text: String?) {
        // With no callback waiting, the frame is skipped, because a camera would deliver it to no
        // one.
        val callback = slot(camera) ?: return
        // Clearing before the call lets the view register a fresh one-shot callback from inside
        // onPreviewFrame without that callback being wiped afterwards.
        camera.setOneShotPreviewCallback(null)
        val size = camera.parameters.previewSize
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        // This is the same blank NV21 frame as in showQr; a null text leaves it without a code.
        if (text != null) {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            for (y in 0 until code.height) for (x in 0 until code.width)
                if (code[x, y]) frame[(y + 20) * size.width + x + 60] = 0
        }
        callback.onPreviewFrame(frame, camera)
    }

    @Test
    fun aSecondStartScanAfterFramesWithNoScanWaitingAnswersWithTheNextCode() {
        val host = startHost()
        val id = host.createPlatformView("plugins.flutter.dian.so/scan")
        val camera = camera(host, id)
        val first = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        frameOnce(camera, "QR-1")
        // Waits for both the reply and the view re-arming its callback, since frameOnce skips the
        // frame while the slot is empty.
        waitFor { first.replies > 0 && slot(camera) != null }
        frameOnce(camera, null) // the preview runs on while no scan waits
        val second = host.call("plugins.flutter.dian.so/scan$id", "scan#start_scan")
        frameOnce(camera, "QR-2")
        waitFor(5) { second.replies > 0 }
        assertEquals("QR-2", second.value)
    }

    @Test
    fun disposedScanViewsLeaveLaterCameraGrantsAlone() {
        val host = startHost()
        val scan = host.createPlatformView("plugins.flutter.dian.so/scan")
        val screen = host.createPlatformView("plugins.flutter.dian.so/scan_screen",
                """{"fillColor":"#80000000","rectTop":100,"rectWidth":240,"rectHeight":240}""")
        // Each texture view is captured before disposal so that its isOpen can still be read
        // afterwards.
        val views = listOf(scan, screen).map { host.platformViewView(it)!!.findViewById<ScanCodeTextureView>(R.id.scanCodeView) }
        host.disposePlatformView(scan)
        host.disposePlatformView(screen)
        // Camera grants with request codes 98 and 99 arrive only after both views are disposed,
        // and neither view may open its camera in response.
        host.onRequestPermissionsResult(98, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.onRequestPermissionsResult(99, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(false, false), views.map { it.isOpen })
    }
}
