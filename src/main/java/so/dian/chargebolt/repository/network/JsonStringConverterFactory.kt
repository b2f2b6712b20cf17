/*
 * Lets Retrofit turn parameters whose raw type is JsonStringEntity into strings by serializing the
 * wrapped value with Gson. For any other type it returns null, so Retrofit tries its other
 * converter factories.
 */
package so.dian.chargebolt.repository.network

import com.google.gson.Gson
import java.lang.reflect.Type
import retrofit2.Converter
import retrofit2.Retrofit
import so.dian.powerblue.repository.network.JsonStringEntity

class JsonStringConverterFactory: Converter.Factory() {
    companion object {
        val INSTANCE = JsonStringConverterFactory()
    }

    override fun stringConverter(type: Type, annotations:
    Array<Annotation>, retrofit: Retrofit): Converter<*, String>? {
        return if (getRawType(type) == JsonStringEntity::class.java) {
            JsonStringConverter()
        } else null

    }

    private class JsonStringConverter : Converter<JsonStringEntity<*>,
            String>{
        /**
         * Each converter, created per stringConverter call, holds its own Gson.
         */
        private val gson = Gson()
        override fun convert(value: JsonStringEntity<*>): String? {
            return gson.toJson(value.value)
        }
    }
}
