/*
 * Opens the barcode scanner from a bare activity through CommonModule with request code 5, then
 * checks three ways it answers. A decoded result is handed straight to handleResult. A photo
 * picked from inside the scanner is decoded from its pixels or refused. The torch button toggles
 * its label. For the torch test, the camera is read out of the scanner view by reflection and
 * given flash support before the label is checked.
 */
package so.dian.framework

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.BarcodeScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.constant.BaseConstant
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.waitFor
import java.io.File

/** The barcode scanner (route scan_qr_code) opened through CommonModule.scanQrCode. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    @Before
    fun camera() {
        // Registers back camera 0 and grants CAMERA before any scanner is built, so the scanner
        // view has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun open(): BarcodeScannerActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ModuleManager.getInstance().commonModule!!.scanQrCode(5, host)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(5, started.requestCode)
        return Robolectric.buildActivity(BarcodeScannerActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun aDecodedCodeComesBack() {
        val scanner = open()
        // Calls handleResult directly with a zxing Result, skipping the camera; the text comes
        // back under the "result" extra.
        scanner.handleResult(Result("DEV0001", null, null, BarcodeFormat.QR_CODE))
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("DEV0001", shadowOf(scanner).resultIntent.getStringExtra("result"))
        assertTrue(scanner.isFinishing)
    }

    /** A photo picked from the scanner (pick/photo with REQUEST_CODE_PICK_PHOTO) is decoded, or refused. */
    @Test
    fun aPickedPhotoIsDecodedOrRefused() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val matrix = QRCodeWriter().encode("DEV0002", BarcodeFormat.QR_CODE, 240, 240)
        val qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        // Copies the BitMatrix into the bitmap pixel by pixel: set modules are black and the rest
        // are white.
        for (x in 0 until 240) for (y in 0 until 240) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // A uniform grey image holds no code and must be refused.
        val plain = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }

        // The plain image runs first, and each image gets a fresh scanner; the string template
        // names the files pick-null.png and pick-DEV0002.png.
        for ((bitmap, text) in listOf(plain to null, qr to "DEV0002")) {
            val file = File(dir, "pick-$text.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val scanner = open()
            // The scanner itself is the host, so the pick result returns to the scanner's own
            // result handling under REQUEST_CODE_PICK_PHOTO.
            ModuleManager.getInstance().commonModule!!.pickSinglePhoto(false, BaseConstant.REQUEST_CODE_PICK_PHOTO, scanner)
            val pick = shadowOf(scanner).nextStartedActivityForResult
            // The picker activity is never built; the result intent carries the file path under
            // "images", the same extra the picker returns.
            shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK,
                    android.content.Intent().putStringArrayListExtra("images", arrayListOf(file.absolutePath)))
            if (text == null) {
                // Both branches poll for the outcome instead of checking right after
                // receiveResult; a refused image shows a toast and leaves the scanner open.
                waitFor { ShadowToast.getTextOfLatestToast() == "无法识别该图片" }
                assertTrue(!scanner.isFinishing)
            } else {
                waitFor { scanner.isFinishing }
                assertEquals(text, shadowOf(scanner).resultIntent.getStringExtra("result"))
            }
        }
    }

    @Test
    fun theTorchToggleFlipsItsLabel() {
        val scanner = open()
        val view = scanner.findViewById<BarcodeScannerView>(R.id.scanner_view)
        val wrapperField = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        // mCameraWrapper is read only once the view has set it, and mCamera is then taken out of
        // that wrapper.
        waitFor { wrapperField.get(view) != null }
        val wrapper = wrapperField.get(view)
        val camera = wrapper.javaClass.getDeclaredField("mCamera").apply { isAccessible = true }.get(wrapper) as Camera
        val params = camera.parameters
        // The shadow parameters get torch support and flash off, then are written back so the
        // camera reports them.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        params.flashMode = Camera.Parameters.FLASH_MODE_OFF
        camera.parameters = params

        val label = scanner.findViewById<TextView>(R.id.tv_open)
        assertEquals("打开手电", label.text.toString())
        // Each click on flashIcon flips the label between its two texts, starting from the first
        // one.
        scanner.findViewById<android.view.View>(R.id.flashIcon).performClick()
        assertEquals("关闭手电", label.text.toString())
        scanner.findViewById<android.view.View>(R.id.flashIcon).performClick()
        assertEquals("打开手电", label.text.toString())
    }
}
