/*
 * Builds the Retrofit services behind ApiProvider. One OkHttp client and one Gson converter are
 * shared across every base URL. The client adds the header interceptor and a
 * DealRequestDataInterceptor that gets this object as its UserTokenProvider. Gson registers a
 * generic response adapter factory, which gets this object as its response code callback, and a
 * single property adapter factory. Both are lazy, and they are first built while the service
 * fields below are being initialized.
 */
package so.dian.powerblue.repository

import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import so.dian.framework.user.UserManager
import so.dian.powerblue.api.MarketApi
import so.dian.powerblue.api.VipMemberApi
import so.dian.powerblue.repository.network.DealRequestDataInterceptor
import so.dian.powerblue.repository.network.GenericResponseCodeCallback
import so.dian.powerblue.repository.network.GenericResponseTypeAdapterFactory
import so.dian.powerblue.repository.network.LiveDataCallAdapterFactory
import so.dian.powerblue.repository.network.NetworkUtils
import so.dian.powerblue.repository.network.SinglePropertyTypeAdapterFactory
import so.dian.powerblue.repository.network.UserTokenProvider

class DefaultApiProvider : ApiProvider, UserTokenProvider, GenericResponseCodeCallback {

    private val defaultClient: OkHttpClient by lazy {
        NetworkUtils.createOkHttpClient(false) {
            it.addInterceptor(CustomHeaderInterceptor())
            it.addInterceptor(DealRequestDataInterceptor(this@DefaultApiProvider))
        }
    }

    private val defaultGsonConverterFactory: GsonConverterFactory by lazy {
        val gson = GsonBuilder()
                .registerTypeAdapterFactory(GenericResponseTypeAdapterFactory(this))
                .registerTypeAdapterFactory(SinglePropertyTypeAdapterFactory.INSTANCE).create()
        GsonConverterFactory.create(gson)
    }

    /**
     * Property initializers run in declaration order, so the lazy delegates above must stay
     * declared first. If this field moved above them, createRetrofit would read delegates that are
     * still null.
     */
    override val marketApi: MarketApi =
            createRetrofit(BaseUrlConstants.URL_MARKET).create(MarketApi::class.java)

    override val vipMemberApi: VipMemberApi =
            createRetrofit(BaseUrlConstants.URL_VIP_MEMBER).create(VipMemberApi::class.java)


    /**
     * Every Retrofit built here uses the LiveData call adapter and the shared client and
     * converter; only the base URL differs.
     */
    fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
                .addConverterFactory(defaultGsonConverterFactory)
                .addCallAdapterFactory(LiveDataCallAdapterFactory.INSTANCE).baseUrl(baseUrl).client(defaultClient).build()
    }

    /**
     * Reads the user info on every call, so a token that changes after startup is still picked up.
     */
    override fun getUserToken(): String? {
        return UserManager.instance.userInfo.userToken
    }

    override fun onGetResponseCode(code: Int) {

    }


}
