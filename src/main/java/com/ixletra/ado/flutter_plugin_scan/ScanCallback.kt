/*
 * Defines what a scanner reports: the decode outcome, a gate before decoding, requests for the
 * next preview frame and points it has found.
 */
package com.ixletra.ado.flutter_plugin_scan

/**
 * 扫码解析回调
 */
interface ScanCallback {
    fun onDecodeSuccess(result: String)

    fun onDecodeFailed(exception: Exception)

    /**
     * 检测到二维码后、解码前调用，[qrcodeWidth]为二维码在预览帧中的宽度（像素），返回false则跳过本帧
     */
    fun onCheckContinueDecode(qrcodeWidth: Int): Boolean

    fun onRequestNextPreviewFrame()

    fun onPointFound(x: Float, y: Float)
}
