package me.dm7.barcodescanner.view

import android.content.Context
import android.util.AttributeSet

import me.dm7.barcodescanner.zxing.ZXingScannerView

/** The scanner view of BarcodeScannerActivity's layout: the served ZXingScannerView (camera preview, frame, decoding). */
open class ScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ZXingScannerView(context, attrs)
