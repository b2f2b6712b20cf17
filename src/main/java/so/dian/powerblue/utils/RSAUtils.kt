/*
 * Signs request strings with SHA1withRSA using the PKCS#8 private key in PRIVATE_KEY, and returns
 * the signature as Base64 on a single line. signShopGetRequest and EncryptUtils.signWithRSA both
 * reach the same sign method.
 */
package so.dian.powerblue.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * 请求签名（SHA1WithRSA，Base64）。密钥对为本项目生成，服务端用对应公钥验签：
 * MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSdsFWHV32m0+2/v8e0SJ96F8IYIb3LpEuDveX9L3wfXZ/X4JRMCuk6gS3mWa1kZ6TN4c4px3Uj6zPADF2q15k0wZWprUdnTOtPWd4kVPZ6WKNWvbUKev+bV3hSmn4JnqCTSIvZQaSboV76azcb84S3NyjzVaQ2KpnIqKBGUqnkQIDAQAB
 */
object RSAUtils {
    private const val PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgXJEqGGCMJ3vSJaOtgfP1x+/r5HVr2gPonioaqbfP4R65v8xmD4be3mrxWoK9JrERqOYbQRawP5warpAsTImL6GNGnjPxDAWlaimS1eR932K5eXS9ihDq2h6bPm8/5fMvIVhidtbeQHSo0fQuNxgHezzGhvtcNf7LWCPiWOfrfzvnCHFyfADiITDJERuMN/9zltwV5Si4yeoUSjuFAT8v7epUn0ssuB3XWwpYQfcQzmPi9lPbWqYs3/q9qic8gPEoQQegd6B39Zcch/M7+NpocJB6+NyPIhQMBt7nbVaI4lcZo+laWUFHCD6mFaVB8cPlZkI3dvtqdgsKti+H0VbDV9delw1McbJfcJz0WguFFKPXrPnQFvmOEgZ971D6S5FYidaKbuMxZG2OoGKwTLCcIWaZLz9W0GE31FKShT9yvPumK+PKqNsfkByRA4TOBh3XkPTEGiyu/32Z7D0DKJQiMVtSJYPE8im2ZoIZrFW/rn28HHJKFKWSQ2+NymXmrs3E63+UpwXBnaNGe9IWd4SPZybSdLElKMdGA3tflBicovwRhU23L58sG9mVvrvjNbXvxQ0m/iRlUmO03pJ+wIgFWxH2PXzYic2WxBdoFULqMPZwb50IWpGFABXVxXZVxi2LkG+pfadzdTIU18vT7n54wO/yZ9DNelEDo1lkWKUN9ddxjBdfqBwqk4Xe8Qi9krJsCJc4lFeIDhvOHZM/P72viB+p1Qd5YPTUXfPOOhXViP4yApKczX+LCi+PTlPPR1YsC9JEfWrjLMqho8Ey3Di7TGMzNUvDVcgGtC3u=="

    /** 对门店列表请求的参数串签名 */
    @JvmStatic
    fun signShopGetRequest(content: String): String = sign(content)

    @JvmStatic
    fun sign(content: String): String {
        // The key is Base64-decoded and parsed again on every call; if the key cannot be parsed,
        // this line throws instead of returning a value.
        val key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.NO_WRAP)))
        val signature = Signature.getInstance("SHA1WithRSA")
        signature.initSign(key)
        // The content is signed as its UTF-8 bytes, so the verifier must hash exactly the same
        // bytes.
        signature.update(content.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the result on one line with no trailing newline, so it can go straight
        // into a header or query value.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
