/*
 * Retrofit call-adapter factory for service methods that return LiveData. It unwraps the LiveData
 * type argument. When that argument is Resource<X>, the adapter targets X and wraps each outcome
 * as Resource.success or Resource.error. For any other argument, it targets that type directly,
 * passes results through unchanged and turns failures into null. Return types that are not
 * LiveData get null, so Retrofit tries its other factories.
 */
package so.dian.powerblue.repository.network

import android.arch.lifecycle.LiveData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

class LiveDataCallAdapterFactory private constructor() : CallAdapter.Factory() {

    companion object {
        val INSTANCE = LiveDataCallAdapterFactory()
    }

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val rawType = CallAdapter.Factory.getRawType(returnType)
        if (rawType != LiveData::class.java) {
            return null
        }

        val observableType = if (returnType is ParameterizedType) {
            // The upper bound handles wildcards, so LiveData<? extends User> yields User.
            CallAdapter.Factory.getParameterUpperBound(0, returnType)
        } else {
            throw IllegalStateException("LiveData return type must be parameterized as LiveData<Foo> or LiveData<? extends Foo>")
        }

        val rawObservableType = CallAdapter.Factory.getRawType(observableType)
        // For example, LiveData<User> lands here with User as the response type, and a failure
        // delivers null.
        if (rawObservableType != Resource::class.java) {
            return object : BaseLiveDataCallAdapter<Any, Any>(observableType) {
                override fun createFailureValue(msg: String): Any? {
                    return null
                }

                override fun createSuccessValue(r: Any): Any? {
                    return r
                }
            }
        }

        if (observableType !is ParameterizedType) {
            throw IllegalStateException("Resource must be parameterized as Resource<Foo> or Resource<? extends Foo>")
        }

        // For LiveData<Resource<List<User>>>, the body type is List<User>.
        val bodyType = CallAdapter.Factory.getParameterUpperBound(0, observableType)
        return object : BaseLiveDataCallAdapter<Any, Resource<Any>>(bodyType) {
            override fun createFailureValue(msg: String): Resource<Any>? {
                return Resource.error(msg)
            }

            override fun createSuccessValue(r: Any): Resource<Any>? {
                return Resource.success(r)
            }
        }

    }

}
