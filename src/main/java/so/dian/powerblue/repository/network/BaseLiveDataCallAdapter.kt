/*
 * Retrofit CallAdapter that turns a call into LiveData, which sends the request the first time it
 * gets an active observer. The outcome is posted from the enqueue callback. Subclasses decide how
 * a response body or an error message becomes the emitted value.
 */
package so.dian.powerblue.repository.network

import android.arch.lifecycle.LiveData
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response

/**
 * 把Retrofit的Call转成LiveData：变为活跃时发起请求，成功和失败的值由子类给出
 */
abstract class BaseLiveDataCallAdapter<R, T>(private val responseType: Type) : CallAdapter<R, LiveData<T>> {

    abstract fun createSuccessValue(r: R): T?

    abstract fun createFailureValue(msg: String): T?

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<R>): LiveData<T> {
        return object : LiveData<T>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                super.onActive()
                // compareAndSet makes the request run once per LiveData, even if it goes inactive
                // and active again. A Retrofit Call can be enqueued only once.
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<R> {
                        override fun onResponse(call: Call<R>, response: Response<R>) {
                            val body = response.body()
                            // A successful status with a null body counts as failure and passes
                            // the HTTP status message.
                            postValue(if (response.isSuccessful && body != null) createSuccessValue(body)
                            else createFailureValue(response.message()))
                        }

                        override fun onFailure(call: Call<R>, t: Throwable) {
                            // A failure without a message passes an empty string.
                            postValue(createFailureValue(t.message ?: ""))
                        }
                    })
                }
            }
        }
    }
}
