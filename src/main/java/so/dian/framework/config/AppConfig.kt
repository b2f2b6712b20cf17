/*
 * Holds process-wide mutable settings (debug flag, environment and app type codes, project paths
 * and base URLs) that Java code sees as static fields.
 */
package so.dian.framework.config

import kotlin.jvm.JvmField

object AppConfig {
    @JvmField
    var DEBUG: Boolean = false

    @JvmField
    var ENV_TYPE = 2

    @JvmField
    var ENV_CUSTOM_IP: String? = ""

    @JvmField
    var APP_TYPE = 1

    @JvmField
    var API_PROJECT: String? = null  //项目接口路径

    @JvmField
    var WEB_PROJECT: String? = null   //H5项目路径

    @JvmField
    var PRODUCT_URL: String? = null   //生产环境路径

    @JvmField
    var DEBUG_URL: String? = null

    @JvmField
    var YF_URL: String? = null     //预发布路径

    /**
     * Nullable, so Kotlin callers must handle null separately from true or false.
     */
    @JvmField
    var LOG_ENABLE: Boolean? = true //打印开关，默认打开


}
