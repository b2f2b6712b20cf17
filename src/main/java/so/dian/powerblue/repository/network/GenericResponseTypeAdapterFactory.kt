/*
 * Gson factory that wraps the default adapter for GenericResponse and its subclasses, and reports
 * the code of each decoded response to an optional callback. Writing passes straight through to
 * the default adapter. Reading calls the callback only after the delegate has fully parsed a
 * non-null value. For every other type create returns null, so Gson moves on to the next factory.
 */
package so.dian.powerblue.repository.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

@Suppress("UNCHECKED_CAST")
class GenericResponseTypeAdapterFactory(private val callback: GenericResponseCodeCallback?) :
    TypeAdapterFactory {

    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (GenericResponse::class.java.isAssignableFrom(type.rawType)) {
            // getDelegateAdapter skips this factory, so the lookup cannot loop back into create.
            val delegate = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    delegate.write(out, value)
                }

                override fun read(reader: JsonReader): T? {
                    val value = delegate.read(reader)
                    // Report the response code of every parsed response
                    if (value != null) {
                        callback?.onGetResponseCode((value as GenericResponse<*>).code)
                    }
                    return value
                }
            }
        }
        return null
    }

}
