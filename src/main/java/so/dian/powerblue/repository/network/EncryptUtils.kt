/*
 * Hashes text as UTF-8 into a lowercase MD5 hex string, two digits per byte, and passes RSA
 * signing on to RSAUtils.
 */
package so.dian.powerblue.repository.network

import java.security.MessageDigest
import so.dian.powerblue.utils.RSAUtils

object EncryptUtils {

    /** 32位小写MD5 */
    fun getMD5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
                    .joinToString("") { String.format("%02x", it) }

    fun signWithRSA(content: String): String = RSAUtils.sign(content)
}
