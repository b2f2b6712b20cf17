/*
 * Detection and decoding are separate steps, so the width check runs on the located code before
 * any decoding work is spent. ZXing's NotFound, Checksum and Format exceptions are not caught here
 * and reach the caller. The optional point callback reaches ZXing only through the hints map built
 * on each call.
 */
package com.ixletra.ado.flutter_plugin_scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.ResultPoint
import com.google.zxing.ResultPointCallback
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.detector.Detector
import com.google.zxing.qrcode.detector.FinderPattern

/**
 * 二维码解码前先定位二维码，把二维码宽度交给[checkContinueDecode]，返回false时不解码（返回null）
 */
class PreprocessQRCodeReader(private val checkContinueDecode: (Int) -> Boolean) {

    /**
     * When set, it goes into the NEED_RESULT_POINT_CALLBACK hint, so it receives candidate points
     * while the code is being located.
     */
    var resultPointCallback: ResultPointCallback? = null

    /**
     * One Decoder is reused across all decode calls.
     */
    private val decoder = Decoder()

    fun decode(image: BinaryBitmap): Result? {
        // Hints are rebuilt on each call, so a change to resultPointCallback takes effect on the
        // next decode.
        val hints = HashMap<DecodeHintType, Any>()
        resultPointCallback?.let { hints[DecodeHintType.NEED_RESULT_POINT_CALLBACK] = it }
        val detectorResult = Detector(image.blackMatrix).detect(hints)
        val points = detectorResult.points
        if (!checkContinueDecode(qrCodeWidth(points))) {
            return null
        }
        val decoderResult = decoder.decode(detectorResult.bits, hints)
        // The result carries the detector's points and is always tagged QR_CODE.
        val result = Result(decoderResult.text, decoderResult.rawBytes, points, BarcodeFormat.QR_CODE)
        decoderResult.byteSegments?.let { result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, it) }
        decoderResult.ecLevel?.let { result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, it) }
        return result
    }

    /**
     * 左上与右上定位点中心的距离加上两侧各3.5个模块
     */
    private fun qrCodeWidth(points: Array<ResultPoint>): Int {
        // ZXing orders detector points as bottom-left, top-left, top-right. With fewer than three
        // points the width is 0, and that 0 is still passed to the predicate.
        if (points.size < 3) return 0
        val topLeft = points[1]
        val topRight = points[2]
        // A point that is not a FinderPattern counts as module size 0, so the width is just the
        // distance between centres. Example: centres 200 px apart with module size 4 give 200 + 28
        // = 228.
        val moduleSize = (topLeft as? FinderPattern)?.estimatedModuleSize ?: 0f
        return (ResultPoint.distance(topLeft, topRight) + moduleSize * 7).toInt()
    }
}
