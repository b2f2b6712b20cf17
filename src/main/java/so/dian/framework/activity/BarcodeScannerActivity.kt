/*
 * Hosts a camera scanner screen that hands the decoded text back to its caller and then closes.
 * The camera is started in onResume and after each permission answer, and stopped in onPause. Each
 * decoded frame arrives in handleResult, which puts the text in the "result" extra, sets RESULT_OK
 * and finishes. A picked photo takes a second path: onActivityResult passes the photo's path to
 * QRCodeReadTask, which decodes it off the main thread and feeds the same handleResult.
 * initComponent wires the back button and a flashlight toggle, and subclasses fill the right-side
 * button through initRightButton.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.Result

import me.dm7.barcodescanner.view.ScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView

import qiu.niorgai.StatusBarCompat

import so.dian.common.utils.ConvertUtils
import so.dian.common.utils.StausBarUtils
import so.dian.framework.PermissionManager
import so.dian.framework.R
import so.dian.framework.constant.BaseConstant
import so.dian.framework.utils.QRCodeUtil
import so.dian.framework.view.IconTextView

/**
 * 扫条形码
 */
open class BarcodeScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    /**
     * Assigned in onCreate from the layout; every later use asserts non-null, so all lifecycle
     * callbacks rely on onCreate having run first.
     */
    protected var mScannerView: ScannerView? = null
    private var mPermissionManager: PermissionManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StausBarUtils.StatusBarLightMode(this, false)
        StatusBarCompat.translucentStatusBar(this, true)

        setContentView(R.layout.activity_barcode_scanner)

        mScannerView = findViewById<View>(R.id.scanner_view) as ScannerView?
        mScannerView!!.setShouldScaleToFill(true)
        // Must come after mScannerView is assigned, because initComponent reads its flash state
        // straight away.
        initComponent()

        mPermissionManager = PermissionManager(this)
        // Asks for camera permission; the answer comes back through onRequestPermissionsResult.
        mPermissionManager!!.cameraPermission()

        startScanAnimation()
    }

    private fun startScanAnimation() {
        val animation = TranslateAnimation(0f, 0f, 0f, ConvertUtils.dip2px(this, 340f).toFloat())
        animation.duration = 2500
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // The camera is restarted here whatever the request code or grant result. Any
            // exception from starting it is only printed.
            mScannerView!!.setResultHandler(this)
            mScannerView!!.startCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onResume() {
        super.onResume()
        try {
            mScannerView!!.setResultHandler(this)
            mScannerView!!.startCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onPause() {
        super.onPause()
        try {
            mScannerView!!.stopCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A null result skips setResult, so the caller gets the platform default RESULT_CANCELED, but
     * the screen always finishes.
     */
    override fun handleResult(rawResult: Result?) {
        if (rawResult != null) {
            val intent = Intent()
            intent.putExtra("result", rawResult.text)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BaseConstant.REQUEST_CODE_PICK_PHOTO && Activity.RESULT_OK == resultCode) {

            try {
                // Missing data or extras throws here and is caught below. An empty or absent
                // "images" list does nothing, and only the first path is decoded.
                val extras = data!!.extras!!
                val selected = extras.getStringArrayList("images")
                if (selected != null && selected.size > 0) {
                    val path = selected[0]
                    QRCodeReadTask().execute(path)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * doInBackground runs the file decode on a worker thread, and onPostExecute runs on the main
     * thread, so handleResult and finish run on the UI thread.
     */
    inner class QRCodeReadTask : AsyncTask<String, String, Result>() {
        override fun doInBackground(vararg params: String): Result? {
            val path = params[0]
            return QRCodeUtil.decodeFromFile(this@BarcodeScannerActivity, path)
        }

        override fun onPostExecute(result: Result?) {
            if (result != null) {
                handleResult(result)
            } else {
                toast("无法识别该图片")
            }
        }
    }

    /**
     * 初始化组件
     */
    private fun initComponent() {

        // Passes the possibly null tv_right view to the subclass hook; the default does nothing.
        initRightButton(findViewById<View>(R.id.tv_right) as TextView?)

        val back = findViewById<View>(R.id.backButton) as IconTextView
        back.setOnClickListener { finish() }

        val open = findViewById<View>(R.id.tv_open) as TextView
        // The label and the overlay alpha (1 when on, 0 when off) start out matching the scanner's
        // current flash state.
        open.setText(if (this!!.mScannerView!!.flash) "关闭手电" else "打开手电")

        val powerTopView = findViewById<View>(R.id.v_power_top) as ImageView
        powerTopView.alpha = if (this!!.mScannerView!!.flash) 1f else 0f


        val flashLightImg = findViewById<View>(R.id.flashIcon) as IconTextView
        flashLightImg.setOnClickListener {
            // Flips the flash, then reads the new state back to set the label and fade the overlay
            // to 1 or 0 over 500 ms.
            this!!.mScannerView!!.flash = !this!!.mScannerView!!.flash

            val tvOpen = findViewById<View>(R.id.tv_open) as TextView
            tvOpen.setText(if (this!!.mScannerView!!.flash) "关闭手电" else "打开手电")

            if (this!!.mScannerView!!.flash) {
                ViewCompat.animate(findViewById<View>(R.id.v_power_top) as ImageView)
                        .alpha(1f).setDuration(500).start()
            } else {
                ViewCompat.animate(findViewById<View>(R.id.v_power_top) as ImageView)
                        .alpha(0f).setDuration(500).start()
            }
        }
    }

    /**
     * 右键的点击事件
     */
    open fun initRightButton(rightButton: TextView?) {

    }

    companion object {
        @JvmStatic
        val ROUTE_PATH = "scan_qr_code"
    }
}
