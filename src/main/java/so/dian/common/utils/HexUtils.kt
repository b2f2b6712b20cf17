package so.dian.common.utils

/** Hex text of bytes and back. */
object HexUtils {
    private val DIGITS_LOWER = "0123456789abcdef".toCharArray()
    private val DIGITS_UPPER = "0123456789ABCDEF".toCharArray()

    /** "0a1b..." (lower case), null for null. */
    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String? {
        if (bytes == null) {
            return null
        }
        return String(encodeHex(bytes, true))
    }

    /** The bytes of a hex string ("0A1b..."; an odd length gets a leading 0), null for an empty one. */
    @JvmStatic
    fun hexStringToBytes(hex: String?): ByteArray? {
        if (hex == null || hex.isEmpty()) {
            return null
        }
        var s = hex.trim().replace(" ", "")
        if (s.length % 2 == 1) {
            s = "0$s"
        }
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            out[i] = ((Character.digit(s[2 * i], 16) shl 4) or Character.digit(s[2 * i + 1], 16)).toByte()
        }
        return out
    }

    /** Hex of [value] zero-padded on the left to [len] characters. */
    @JvmStatic
    fun int2HexStringWithZero(value: Int, len: Int): String {
        val hex = Integer.toHexString(value)
        val sb = StringBuilder()
        for (i in hex.length until len) {
            sb.append('0')
        }
        return sb.append(hex).toString()
    }

    @JvmStatic
    fun encodeHex(data: ByteArray, toLowerCase: Boolean): CharArray {
        val digits = if (toLowerCase) DIGITS_LOWER else DIGITS_UPPER
        val out = CharArray(data.size * 2)
        var j = 0
        for (b in data) {
            out[j++] = digits[(b.toInt() ushr 4) and 0x0f]
            out[j++] = digits[b.toInt() and 0x0f]
        }
        return out
    }
}
