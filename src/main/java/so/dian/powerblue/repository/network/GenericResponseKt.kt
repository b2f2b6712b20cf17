/*
 * Turns response envelopes into Resource values, or into LiveData of their bare payload.
 */
@file:JvmName("GenericResponseKt")

package so.dian.powerblue.repository.network

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Transformations

fun <T> GenericResponse<T>.toResource(): Resource<T> {
    // Success needs both the flag and a non-null payload; any other case becomes an error carrying
    // the message.
    return if (data != null && success) {
        Resource.success(data!!)
    } else {
        Resource.error(msg ?: "")
    }
}

fun <T> LiveData<GenericResponse<T>>.unwrap(): LiveData<T> {
    return Transformations.map(this) { response ->
        response?.data
    }
}
