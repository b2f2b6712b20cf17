/*
 * Shows the first back-facing camera's preview in a TextureView and hands single preview frames to
 * a callback, while also tracking ambient brightness and display rotation. start() opens the
 * camera, fills the size map with its supported preview sizes, applies parameters and arms a
 * one-shot frame callback; stop() releases the camera. The texture listener and the orientation
 * listener both store view size, aspect ratio or display orientation and then call
 * adjustCameraParameters, which picks the preview size and focus mode and restarts a running
 * preview. Each frame goes first to the brightness check and then to the preview callback; without
 * a callback the next frame is requested automatically, otherwise the callback's owner must call
 * requestPreviewFrame again.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import java.util.SortedSet
import kotlin.math.abs

@Suppress("DEPRECATION")
class ScanCodeTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr) {
    /**
     * Filled by chooseCamera with the info of each camera it queries, so after a successful choice
     * it describes the chosen back camera; its orientation drives both rotation calculations.
     */
    private val mCameraInfo = Camera.CameraInfo()
    private var mCamera: Camera? = null

    private var mCameraId = INVALID_CAMERA_ID
    private var mCameraParameters: Camera.Parameters? = null

    private var mPreviewWidth: Int = 0
    private var mPreviewHeight: Int = 0
    private var mSurface: SurfaceTexture? = null
    private var mPreviewCallback: ((ByteArray, Int, Int) -> Unit)? = null
    /**
     * Set by start and cleared by stop; requestPreviewFrame does nothing while this is false.
     */
    var isOpen = false
        private set
    /**
     * True only after start obtained a camera; adjustCameraParameters stops and restarts the
     * preview around a parameter change only when this is set.
     */
    private var mShowingPreview = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The parent must be a ViewGroup with a display, or the cast or !! throws; the orientation
        // listener reads rotation from this display.
        mDisplay = ViewCompat.getDisplay(parent as ViewGroup)!!
        mOrientationEventListener.enable()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mOrientationEventListener.disable()
    }

    /**
     * The display orientation detector.
     */
    private val mOrientationEventListener: OrientationEventListener = object : OrientationEventListener(context) {
        // Starts at -1, which is no Surface rotation, so the first known orientation event always
        // passes on the current rotation.
        private var mLastKnownRotation = -1
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return // Ignore unknown orientation
            mDisplay?.let {
                val rotation = it.rotation
                if (mLastKnownRotation != rotation) {
                    mLastKnownRotation = rotation
                    // The sensor angle itself is ignored; only a change of display rotation is
                    // passed on, mapped to degrees, e.g. ROTATION_90 becomes 90.
                    onDisplayOrientationChanged(DISPLAY_ORIENTATIONS[rotation])
                }
            }
        }
    }
    /**
     * A display.
     */
    private var mDisplay: Display? = null

    /**
     * The current display orientation.
     */
    private var mLastKnownDisplayOrientation = 0


    /**
     * Supported preview sizes grouped by aspect ratio, cleared and refilled each time a camera is
     * opened.
     */
    private val mPreviewSizes = SizeMap()
    /**
     * Long side over short side of the view; adjustCameraParameters replaces it with
     * chooseAspectRatio when the camera offers no size with this ratio.
     */
    private var chosenPreviewSize: AspectRatio = AspectRatio.DEFAULT_ASPECT_RATIO

    companion object {
        private const val INVALID_CAMERA_ID = -1
        /**
         * Minimum milliseconds between two brightness samples.
         */
        private const val AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME = 150
        /**
         * An average luma at or below this value counts as a dark sample.
         */
        private const val AMBIENT_BRIGHTNESS_DARK = 80
        /**
         * Maps display rotations to degrees.
         */
        private val DISPLAY_ORIENTATIONS = SparseIntArray().apply {
            put(Surface.ROTATION_0, 0)
            put(Surface.ROTATION_90, 90)
            put(Surface.ROTATION_180, 180)
            put(Surface.ROTATION_270, 270)
        }

        /**
         * @param sizes      supported camera sizes.
         * @param width      The width of the view.
         * @param height     The height of the view.
         * @return An optimum camera size.
         */
        private fun getOptimalSize(sizes: List<Camera.Size>, width: Int, height: Int): Camera.Size {
            // Keeps only sizes whose width/height is within 0.1 of the view's ratio and picks the
            // one whose height is nearest the view height; e.g. for a 1920x1080 view (ratio 1.78),
            // 640x480 (1.33) is skipped, 1280x720 differs by 360 and 1920x1080 by 0, so 1920x1080
            // wins.
            val aspectTolerance = 0.1
            val targetRatio = width.toDouble() / height.toDouble()
            var optimalSize: Camera.Size? = null
            var minDiff = Double.MAX_VALUE

            val targetHeight = height
            // Try to find an size match aspect ratio and size
            for (size in sizes) {
                val ratio = size.width.toDouble() / size.height.toDouble()
                if (abs(ratio - targetRatio) > aspectTolerance) continue
                if (abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = abs(size.height - targetHeight).toDouble()
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                // No size matched the ratio, so pick the nearest height among all sizes; for a
                // non-empty list this always finds one.
                minDiff = Double.MAX_VALUE
                for (size in sizes) {
                    if (abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size
                        minDiff = abs(size.height - targetHeight).toDouble()
                    }
                }
            }
            // sizes.first() throws on an empty list.
            return optimalSize ?: sizes.first()
        }

        private const val LANDSCAPE_90 = 90
        private const val LANDSCAPE_270 = 270
    }

    /**
     * Records the view size and texture, recomputes the view aspect ratio and reapplies camera
     * parameters on every size change.
     */
    private inner class TextureListener : SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // The size is recorded first so the parameters are adjusted before the texture is
            // attached to an already open camera; if no camera is open, start attaches the stored
            // texture later.
            onSurfaceTextureSizeChanged(surface, width, height)
            mCamera?.setPreviewTexture(surface)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            mPreviewWidth = width
            mPreviewHeight = height
            mSurface = surface
            // A zero size keeps the previous ratio but still clears nothing else.
            if (width > 0 && height > 0) {
                // Orientation is normalised away, so a 1080x2160 view and a 2160x1080 view both
                // give 2160:1080.
                val ratioWidth = if (width > height) width else height
                val ratioHeight = if (width > height) height else width
                chosenPreviewSize = AspectRatio.of(ratioWidth, ratioHeight)
            }
            adjustCameraParameters()
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            mPreviewWidth = 0
            mPreviewHeight = 0
            mSurface = null
            // Returning true lets the TextureView release the texture itself; the camera is not
            // detached here.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    init {
        // Registered at construction so texture sizes are known before start is called.
        surfaceTextureListener = TextureListener()
    }

    /**
     * With a non-null callback, each frame is delivered once as raw preview bytes with the preview
     * width and height, and the next frame arrives only after requestPreviewFrame is called again.
     */
    fun setPreviewCallback(callback: ((ByteArray, Int, Int) -> Unit)?) {
        this.mPreviewCallback = callback
    }

    private fun onDisplayOrientationChanged(displayOrientation: Int) {
        // Only a real change reapplies parameters; because the stored value starts at 0, an
        // initial rotation of 0 triggers nothing.
        if (mLastKnownDisplayOrientation != displayOrientation) {
            mLastKnownDisplayOrientation = displayOrientation
            adjustCameraParameters()
            mCamera?.setDisplayOrientation(calcDisplayOrientation(mLastKnownDisplayOrientation))
        }
    }

    /**
     * start camera.
     */
    private fun openCamera() {
        // Any open camera is released first, so at most one camera is held.
        releaseCamera()
        mCameraId = chooseCamera()
        // Without a back camera mCamera stays null and start shows nothing.
        if (mCameraId == INVALID_CAMERA_ID) return
        // Camera.open throws a RuntimeException when the camera is in use or unavailable.
        val camera = Camera.open(mCameraId)
        val parameters = camera.parameters
        mPreviewSizes.clear()
        for (size in parameters.supportedPreviewSizes) {
            val preSize = Size(size.width, size.height)
            mPreviewSizes.add(preSize)
        }
        // Both fields must be set before adjustCameraParameters, which does nothing while either
        // is null.
        mCameraParameters = parameters
        mCamera = camera
        adjustCameraParameters()
        // start sets isOpen before calling openCamera, so this arms the first frame callback.
        requestPreviewFrame()
        camera.setDisplayOrientation(calcDisplayOrientation(mLastKnownDisplayOrientation))
    }

    /**
     * Ring of the last four brightness samples; starting at 255 means four dark samples are needed
     * before dark is reported.
     */
    private val AMBIENT_BRIGHTNESS_DARK_LIST = longArrayOf(255, 255, 255, 255)
    private var mAmbientBrightnessDarkIndex = 0
    private var mLastAmbientBrightnessRecordTime = System.currentTimeMillis()
    private var mBrightnessCallback: ((brightness: Boolean) -> Unit)? = null

    fun setBrightnessCallback(callback: (Boolean) -> Unit) {
        this.mBrightnessCallback = callback
    }

    private fun handleAmbientBrightness(data: ByteArray, camera: Camera) {
        val nowTime = System.currentTimeMillis()
        // Samples at most once every 150 ms; the timestamp moves even if the buffer is later
        // rejected.
        if (nowTime - mLastAmbientBrightnessRecordTime < AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME) return
        mLastAmbientBrightnessRecordTime = nowTime
        val cameraParameters = camera.parameters
        val size = cameraParameters.previewSize
        val width = size.width
        val height = size.height

        val area = width * height

        // Measures only buffers of width*height*1.5 bytes, the NV21 layout whose first
        // width*height bytes are luma; e.g. 640x480 needs 460800 bytes.
        if (abs(data.size - area * 1.5f) < 0.00001f) {
            var brightness: Long = 0
            var i = 0
            // Every 30th luma byte is summed; for 640x480 that is 10240 samples, and the sum is
            // divided by area/30 = 10240.
            while (i < area) {
                brightness += data[i].toLong() and 0xFF
                i += 30
            }
            brightness /= (area / 30).toLong()
            // The index wraps before writing, so it cycles 0 to 3.
            mAmbientBrightnessDarkIndex %= AMBIENT_BRIGHTNESS_DARK_LIST.size
            AMBIENT_BRIGHTNESS_DARK_LIST[mAmbientBrightnessDarkIndex] = brightness
            mAmbientBrightnessDarkIndex += 1
            // Reports true only when all four stored samples are at most 80.
            mBrightnessCallback?.invoke(AMBIENT_BRIGHTNESS_DARK_LIST.all { it <= AMBIENT_BRIGHTNESS_DARK })
        }
    }

    fun start() {
        isOpen = true
        openCamera()
        // The texture is attached only if it is already available; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (mPreviewWidth > 0 && mPreviewHeight > 0 && mSurface != null) {
            mCamera?.setPreviewTexture(mSurface)
        }
        println("scanCodeView--startPreview")
        mCamera?.startPreview()
        mShowingPreview = mCamera != null
    }

    fun stop() {
        isOpen = false
        releaseCamera()
    }


    /**
     * request frame.
     */
    fun requestPreviewFrame() {
        // Arms a one-shot callback, so each frame needs a fresh request.
        if (isOpen.not()) return
        val camera = mCamera
        if (camera != null) {
            val cameraParameters = mCameraParameters
            if (cameraParameters != null) {
                camera.setOneShotPreviewCallback { data, camera ->
                    val size = cameraParameters.previewSize
                    handleAmbientBrightness(data, camera)
                    mPreviewCallback?.invoke(data, size.width, size.height) ?: requestPreviewFrame()
                }
            }
        }
    }

    private fun chooseOptimalSize(sizes: SortedSet<Size>): Size {
        // With an unknown view size the first size in the set is used.
        if (mPreviewWidth <= 0 || mPreviewHeight <= 0) return sizes.first()
        val thisWidth = mPreviewWidth
        val thisHeight = mPreviewHeight
        val desiredWidth: Int
        val desiredHeight: Int
        // In landscape the view's width and height are swapped before comparing; e.g. at 90
        // degrees a 1920x1080 view needs width at least 1080 and height at least 1920.
        if (isLandscape(mLastKnownDisplayOrientation)) {
            desiredWidth = thisHeight
            desiredHeight = thisWidth
        } else {
            desiredWidth = thisWidth
            desiredHeight = thisHeight
        }
        var result: Size? = null
        for (size in sizes) { // Iterate from small to large
            // Returns the first size in set order that covers the desired size; if none does, the
            // last one in the set is returned.
            if (desiredWidth <= size.width && desiredHeight <= size.height) return size
            result = size
        }
        // An empty set throws.
        return result ?: throw NullPointerException()
    }

    /**
     * Prefers DEFAULT_ASPECT_RATIO when the camera offers it, otherwise the last ratio listed;
     * throws when the camera reported no sizes.
     */
    private fun chooseAspectRatio(): AspectRatio {
        var result: AspectRatio? = null
        for (ratio in mPreviewSizes.ratios()) {
            result = ratio
            if (ratio == AspectRatio.DEFAULT_ASPECT_RATIO) return ratio
        }
        return result ?: throw NullPointerException()
    }

    /**
     * update camera parameters.
     */
    private fun adjustCameraParameters() {
        // Does nothing until openCamera has stored both the camera and its parameters.
        val camera = mCamera
        if (camera != null) {
            val parameters = mCameraParameters
            if (parameters != null) {
                var sizes = mPreviewSizes.sizes(chosenPreviewSize)
                if (sizes == null) { // Not supported
                    chosenPreviewSize = chooseAspectRatio()
                    sizes = mPreviewSizes.sizes(chosenPreviewSize)
                }
                val previewSize = chooseOptimalSize(sizes!!)
                parameters.setPreviewSize(previewSize.width, previewSize.height)
                // The capture rotation uses calcCameraRotation, which differs from the preview
                // display orientation.
                parameters.setRotation(calcCameraRotation(mLastKnownDisplayOrientation))
                val modes = parameters.supportedFocusModes
                if (!modes.isEmpty()) {
                    // Continuous-picture focus is preferred; otherwise the first supported mode is
                    // used.
                    if (!modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.focusMode = modes[0]
                    } else {
                        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    }
                }
                // The preview is stopped and restarted around the change only when start has begun
                // it.
                if (mShowingPreview) camera.stopPreview()
                camera.parameters = parameters
                if (mShowingPreview) camera.startPreview()
            }
        }
    }

    private fun calcDisplayOrientation(screenOrientationDegrees: Int): Int {
        // Sensor orientation minus screen degrees, kept non-negative by +360; e.g. sensor 90 gives
        // 90 at screen 0 and 0 at screen 90.
        return (mCameraInfo.orientation - screenOrientationDegrees + 360) % 360
    }

    private fun calcCameraRotation(screenOrientationDegrees: Int): Int {
        // Landscape adds 180; e.g. sensor 90 at screen 90 gives (90+90+180)%360 = 0, and at screen
        // 0 gives 90.
        return (mCameraInfo.orientation + screenOrientationDegrees +
                if (isLandscape(screenOrientationDegrees)) 180 else 0) % 360
    }

    /**
     * toggle flashlight status.
     */
    fun setFlashlightEnable(enable: Boolean): Boolean {
        // Returns true only when the flash mode actually changed; false with no camera, when
        // already in that mode, or when the mode is unsupported.
        if (mCamera != null) {
            val cameraParameters = mCameraParameters
            if (cameraParameters != null) {
                val flashlight = if (enable) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                if (cameraParameters.flashMode != flashlight) {
                    val flashModes = cameraParameters.supportedFlashModes
                    if (flashModes != null && flashModes.contains(flashlight)) {
                        cameraParameters.flashMode = flashlight
                        mCamera!!.parameters = cameraParameters
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Reads the cached parameters rather than asking the camera.
     */
    fun isFlashlightEnable(): Boolean {
        if (mCamera != null) {
            val cameraParameters = mCameraParameters
            if (cameraParameters != null) {
                return cameraParameters.flashMode == Camera.Parameters.FLASH_MODE_TORCH
            }
        }
        return false
    }

    /**
     * toggle zoom between none and a quarter of the maximum.
     */
    fun toggleZoom() {
        // Reads fresh parameters from the camera; e.g. maxZoom 40 gives 10, so zoom 5 becomes 10
        // and zoom 10 becomes 0.
        if (mCamera != null) {
            val parameters = mCamera!!.parameters
            if (!parameters.isZoomSupported) return

            val zoom = parameters.zoom
            val fixedZoom = parameters.maxZoom / 4
            if (zoom < fixedZoom) {
                parameters.zoom = fixedZoom
            } else {
                parameters.zoom = 0
            }
            mCamera!!.parameters = parameters
        }
    }

    /**
     * auto adjust zoom.
     */
    fun autoFitZoom(): Boolean {
        // Any nonzero zoom becomes a quarter of the maximum, zero becomes an eighth; e.g. maxZoom
        // 40 takes 0 to 5, then 5 to 10.
        if (mCamera != null) {
            val parameters = mCamera!!.parameters
            if (!parameters.isZoomSupported) return false
            val zoom = parameters.zoom
            val maxZoom = parameters.maxZoom
            if (zoom != 0) {
                parameters.zoom = maxZoom / 4
            } else {
                parameters.zoom = maxZoom / 8
            }
            mCamera!!.parameters = parameters
            return true
        }
        return false
    }

    /**
     * get best camera id.
     */
    private fun chooseCamera(): Int {
        // Returns the first back-facing camera, leaving mCameraInfo describing it.
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, mCameraInfo)
            if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i
        }
        return INVALID_CAMERA_ID
    }

    /**
     * release camera.
     */
    private fun releaseCamera() {
        if (mCamera != null) {
            // The torch is turned off through the cached parameters before the camera is released.
            setFlashlightEnable(false)
            mCamera!!.stopPreview()
            mCamera!!.setPreviewCallback(null)
            mCamera!!.unlock()
            mCamera!!.release()
            mCamera = null
            // Cleared so a later adjustCameraParameters does not restart a preview on a new camera
            // before start.
            mShowingPreview = false
        }
    }

    /**
     * @param orientation Orientation to test for LANDSCAPE mode
     * @return true if landscape.
     */
    private fun isLandscape(orientation: Int): Boolean {
        // Only exactly 90 or 270 counts as landscape.
        return orientation == LANDSCAPE_90 || orientation == LANDSCAPE_270
    }
}
