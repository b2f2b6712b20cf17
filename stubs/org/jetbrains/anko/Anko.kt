// Stand-in for the parts of Anko (org.jetbrains.anko) the app calls: bundleOf(...) and dip(...).
package org.jetbrains.anko

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** A Bundle holding each pair under its key, put with the setter that fits the value's type. */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            else -> throw IllegalArgumentException("bundleOf: unsupported type ${value.javaClass.name} for key \"$key\"")
        }
    }
    return bundle
}

/** dp to px, rounded down as Android's (int) casts do. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
