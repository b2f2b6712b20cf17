/*
 * Serves the market and VIP member Retrofit APIs from one provider that instance() creates lazily
 * under a lock.
 */
package so.dian.powerblue.repository

import so.dian.powerblue.api.MarketApi
import so.dian.powerblue.api.VipMemberApi

/**
 * 具体API的服务
 */
interface ApiProvider {
    val marketApi: MarketApi
    val vipMemberApi: VipMemberApi

    companion object {
        private var instance: ApiProvider? = null
        private val lock = Any()

        // 首次调用时在锁内创建单例
        fun instance(): ApiProvider {
            synchronized(lock) {
                if (instance == null) {
                    instance = DefaultApiProvider()
                }
                return instance!!
            }
        }

        /**
         * Casts the singleton to DefaultApiProvider, so it relies on instance() building that
         * type, and reuses its shared client and converter.
         */
        private inline fun <reified T> createService(baseUrl: String): T {
            val retrofit = (instance() as DefaultApiProvider).createRetrofit(baseUrl)
            return retrofit.create(T::class.java)
        }
    }
}
