/*
 * Signs URLs with an MD5 hash and splits query strings into Android Bundles. urlSign appends the
 * timestamp and the stored key to the URL. It hashes the bytes with one MessageDigest created in
 * the initializer and hex-encodes the digest through byteArrayToHex. parseUrlParams takes the text
 * after the first '?' via parseUrlParam and hands it to parseParams, which splits it on '&' and
 * '=' into string entries.
 */
package so.dian.common.utils

import android.os.Bundle
import android.util.Log
import java.security.MessageDigest

object UrlUtils {
    private var key = "YOUR_URL_SIGN_KEY"
    private val hexDigits =
            charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    private var md5: MessageDigest? = null

    init {
        try {
            md5 = MessageDigest.getInstance("MD5")
        } catch (e: Exception) {
        }
    }

    // MD5 of url + timestamp + key, as lowercase hex
    fun urlSign(url: String, timestamp: String): String {
        var url = url
        url = url + timestamp + key
        return byteArrayToHex(md5!!.digest(url.toByteArray()))
    }

    @JvmStatic
    fun byteArrayToHex(byteArray: ByteArray): String {
        val resultCharArray = CharArray(byteArray.size * 2)
        var index = 0
        for (b in byteArray) {
            // Each byte yields two lowercase hex characters, high nibble first. Masking with 0xf
            // after ushr on the sign-extended int keeps only bits 4 to 7, so byte -1 becomes "ff".
            resultCharArray[index++] = hexDigits[b.toInt() ushr 4 and 0xf]
            resultCharArray[index++] = hexDigits[b.toInt() and 0xf]
        }
        return String(resultCharArray)
    }

    /**
     * 获取url参数
     */
    private fun parseUrlParam(strURL: String): String? {
        var primaryParam: String? = null
        // For "a?b?c" only "b" is kept as the query, and a URL without '?' gives null.
        val array = strURL.split("[?]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (strURL.length > 1) {
            if (array.size > 1) {
                if (array[1] != null) {
                    primaryParam = array[1]
                }
            }
        }
        return primaryParam
    }

    /**
     * 获取URL路径
     */
    fun parseUrlPath(strURL: String): String {
        var pritimaryPath: String? = null
        val array = strURL.split("[?]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (strURL.length > 0) {
            if (array.size > 0) {
                if (array[0] != null) {
                    pritimaryPath = array[0]
                }
            }
        }
        return if (pritimaryPath != null) {
            pritimaryPath
        } else strURL

    }

    /**
     * 将参数表转换成Bundle
     */
    fun parseParams(url: String?): Bundle {
        val requestArray = Bundle()
        if (url == null) {
            return requestArray
        }
        val parameterArray = url.split("[&]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in parameterArray.indices) {
            // Only text up to a second '=' is kept, so "k=v=w" stores k as "v". A bare "k" or "k="
            // stores an empty string, and a repeated key keeps its last value.
            val param = parameterArray[i].split("[=]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (param.size > 1) {
                Log.i(TAG, String.format("%s, %s", param[0], param[1]))
                requestArray.putString(param[0], param[1])
            } else {
                if (param.isNotEmpty() && param[0] != "") {
                    requestArray.putString(param[0], "")
                }
            }
        }
        return requestArray
    }

    private var TAG = "UrlUtil"

    @JvmStatic
    fun parseUrlParams(URL: String): Bundle {
        val params = parseUrlParam(URL)
        return parseParams(params)
    }

    @JvmStatic
    fun main(args: Array<String>) {
    }
}
