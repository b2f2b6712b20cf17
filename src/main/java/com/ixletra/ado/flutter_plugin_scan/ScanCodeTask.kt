/*
 * Decodes camera preview frames for codes on a dedicated HandlerThread, reporting results through
 * ScanCallback. Callers post frames with dispatchPreviewData or requests with generateBitmap, and
 * the handler runs processPreviewData or handleGenerateBitmap off the caller's thread. After every
 * frame, whether decoded, empty or failed, the callback is asked for the next frame, which paces
 * the stream one frame at a time. Finder patterns seen during decoding are forwarded as points.
 * Registered as a lifecycle observer, quit stops the thread on ON_DESTROY.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.zxing.BinaryBitmap
import com.google.zxing.ResultPoint
import com.google.zxing.ResultPointCallback
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.detector.FinderPattern

import java.io.ByteArrayOutputStream

/**
 * 处理二维码识从相机中的解码的工作
 *
 */
class ScanCodeTask (
    private val callback: ScanCallback
) : LifecycleObserver {

    companion object {
        private const val TAG = "ScanCodeViewModel"
        private const val MSG_HANDLE_PREVIEW_DATA = 101
        private const val MSG_GENERATE_BITMAP = 102
    }

    /**
     * 用于处理解码预览照片的线程
     *
     */
    private val previewHandlerThread = HandlerThread("PaymentViewModel")

    /**
     * Bound to the background thread's looper, so every message is processed there in arrival
     * order.
     */
    private val handler: Handler

    /**
     * 处理二维码图片解码的Reader
     *
     */
    private val qrCodeReader by lazy {
        // Created lazily on first decode, which happens on the handler thread; the lambda forwards
        // each check to onCheckContinueDecode.
        PreprocessQRCodeReader {
            callback.onCheckContinueDecode(it)
        }.apply {
            resultPointCallback = object : ResultPointCallback {
                override fun foundPossibleResultPoint(point: ResultPoint) {
                    // Only FinderPattern points reach onPointFound; other result points are
                    // ignored.
                    if (point is FinderPattern) {
                        callback.onPointFound(point.x, point.y)
                    }
                }
            }
        }
    }

    init {
        // The thread must be started before its looper is read for the handler.
        previewHandlerThread.start()
        handler = object : Handler(previewHandlerThread.looper) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_HANDLE_PREVIEW_DATA -> {
                        val previewDataWrapper = msg.obj as PreviewDataWrapper
                        processPreviewData(previewDataWrapper)
                    }
                    MSG_GENERATE_BITMAP -> {
                        val previewDataWrapper = msg.obj as PreviewDataWrapper
                        // Bitmap requests without a region are dropped.
                        if (previewDataWrapper.rect != null) {
                            handleGenerateBitmap(
                                    previewDataWrapper.data,
                                    previewDataWrapper.width,
                                    previewDataWrapper.height,
                                    previewDataWrapper.rect
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 停止handler的后台线程
     *
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun quit() {
        // Clearing the queue first keeps frames still waiting from being decoded after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        // quitSafely exists only from API 18 and lets messages already due finish; older systems
        // use quit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            previewHandlerThread.quitSafely()
        } else {
            previewHandlerThread.quit()
        }
    }

    /**
     * 处理生成bitmap
     *
     * @param data
     * 相机预览数据
     * @param width
     * 相机预览数据宽
     * @param height
     * 相机预览数据高
     * @param rect
     * 相机预览数据中的扫码区域
     */
    private fun handleGenerateBitmap(data: ByteArray, width: Int, height: Int, rect: Rect) {

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // ToImage
        val image = YuvImage(
                data,
                ImageFormat.NV21, width, height, null
        )
        val stream = ByteArrayOutputStream()
        // Encodes only the rect portion of the NV21 frame as a JPEG at quality 100, then decodes
        // those bytes as an RGB_565 bitmap.
        image.compressToJpeg(rect, 100, stream)
        val bmp =
                stream.toByteArray()
        // 数据转换
        val bitmapFactoryOptions =
                BitmapFactory.Options()
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565
        BitmapFactory.decodeByteArray(bmp, 0, bmp.size, bitmapFactoryOptions)
    }

    fun generateBitmap(data: ByteArray, width: Int, height: Int, rect: Rect, callback: (Bitmap) -> Unit) {
        // While one request is still queued, further requests are ignored, so at most one waits at
        // a time.
        if (handler.hasMessages(MSG_GENERATE_BITMAP)) {
            return
        }
        val previewDataWrapper = PreviewDataWrapper(
            data, width, height, rect
        )
        handler.obtainMessage(MSG_GENERATE_BITMAP, previewDataWrapper)
            .sendToTarget()
    }

    /**
     * 处理扫码预览数据的解析
     */
    private fun processPreviewData(previewDataWrapper: PreviewDataWrapper) {
        try {
            val rect = previewDataWrapper.rect
            // A null region means the luminance source covers the full frame.
            val source = if (rect != null) {
                PlanarYUVLuminanceSource(
                    previewDataWrapper.data, previewDataWrapper.width, previewDataWrapper.height,
                    rect.left, rect.top, rect.width(), rect.height(), false
                )
            } else {
                PlanarYUVLuminanceSource(
                    previewDataWrapper.data, previewDataWrapper.width, previewDataWrapper.height,
                    0, 0, previewDataWrapper.width, previewDataWrapper.height, false
                )
            }
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            val result = qrCodeReader.decode(bitmap)
            val text = result?.text
            if (text != null) {
                callback.onDecodeSuccess(text)
            }
        } catch (e: Exception) {
            callback.onDecodeFailed(e)
        }
        // Runs after both success and failure, so the caller always gets a request for the next
        // frame.
        callback.onRequestNextPreviewFrame()
    }

    /**
     * 分发预览数据的解析
     *
     * @param data          预览照片数据
     * @param previewWidth  预览照片的宽
     * @param previewHeight 预览照片的高
     * @param rect          扫码区域
     */
    fun dispatchPreviewData(data: ByteArray, previewWidth: Int, previewHeight: Int, rect: RectF?) {
        // The wrapper is built with a null region, so processPreviewData decodes the whole frame.
        val previewDataWrapper = PreviewDataWrapper(
            data, previewWidth, previewHeight, null
        )

        handler.obtainMessage(MSG_HANDLE_PREVIEW_DATA, previewDataWrapper)
            .sendToTarget()
    }

    /**
     * Carries one frame and its size between threads through Message.obj.
     */
    private class PreviewDataWrapper(val data: ByteArray, val width: Int, val height: Int, val rect: Rect?)
}
