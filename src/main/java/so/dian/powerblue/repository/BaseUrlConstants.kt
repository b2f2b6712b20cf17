/*
 * Chooses the market and VIP member base URLs once, when the object loads: if AppConfig.ENV_TYPE
 * is 4, both use AppConfig.ENV_CUSTOM_IP; otherwise AppConfig.DEBUG picks the dev or prod host.
 */
package so.dian.powerblue.repository

import so.dian.framework.config.AppConfig

object BaseUrlConstants {
    private const val URL_BASE_DEBUG = "http://base-dev.example/lhc/"
    private const val URL_BASE_PROD = "https://base.example/lhc/"
    private const val URL_MARKET_DEBUG = "http://market-dev.example/"
    private const val URL_MARKET_PROD = "https://market.example/"

    /**
     * Retrofit requires a base URL that ends in a slash, so one is appended to the custom host.
     */
    val URL_MARKET = if (AppConfig.ENV_TYPE == 4) "${AppConfig.ENV_CUSTOM_IP}/" else if (AppConfig.DEBUG) URL_MARKET_DEBUG else URL_MARKET_PROD

    private val URL_BASE = if (AppConfig.ENV_TYPE == 4) "${AppConfig.ENV_CUSTOM_IP}/lhc/" else if (AppConfig.DEBUG) URL_BASE_DEBUG else URL_BASE_PROD
    val URL_VIP_MEMBER = URL_BASE
}
