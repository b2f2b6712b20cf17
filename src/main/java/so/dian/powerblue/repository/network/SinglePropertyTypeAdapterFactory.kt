/*
 * Lets Gson map SingleProperty<T> to and from a JSON object with one key. The factory handles only
 * SingleProperty itself with a type argument. It looks up the value's adapter from the same Gson
 * instance and wraps it in Adapter. Adapter writes the name as the key and reads back only the
 * first key. INSTANCE is a shared factory to register with Gson.
 */
package so.dian.powerblue.repository.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import java.lang.reflect.ParameterizedType

class SinglePropertyTypeAdapterFactory : TypeAdapterFactory {
	override fun <T : Any?> create(gson: Gson, typeToken: TypeToken<T>): TypeAdapter<T>? {
		val rawType = typeToken.rawType

		// Returning null lets Gson fall through to its other factories for unrelated types.
		if (!SingleProperty::class.java.isAssignableFrom(rawType)) return null

		val parameterizedType = typeToken.type

		if (rawType == SingleProperty::class.java &&
				parameterizedType is ParameterizedType) {
			// The first type argument selects the adapter for the value, so SingleProperty<Int>
			// uses Gson's Int adapter.
			val valueType = parameterizedType.actualTypeArguments[0]
			@Suppress("UNCHECKED_CAST")
			val adapter = gson.getAdapter(TypeToken.get(valueType)) as TypeAdapter<Any>
			@Suppress("UNCHECKED_CAST")
			return Adapter<Any>(adapter) as TypeAdapter<T>
		}


		// Reached for a subclass or a raw SingleProperty with no type argument; the throw happens
		// when Gson asks for the adapter.
		throw IllegalStateException("$typeToken:SingleProperty 不能被继承且必须有泛型参数")
	}

	private class Adapter<E : Any> constructor(
			private val propertyTypeAdapter: TypeAdapter<E>) : TypeAdapter<SingleProperty<E>>() {

		/**
		 * A null property is written as JSON null; otherwise the name becomes the object's only
		 * key.
		 */
		override fun write(writer: JsonWriter, value: SingleProperty<E>?) {
			if (value == null) {
				writer.nullValue()
				return
			}

			writer.beginObject()
			writer.name(value.name)
			propertyTypeAdapter.write(writer, value.value)
			writer.endObject()
		}

		/**
		 * Example: {"count":3,"x":1} read as SingleProperty<Int> gives ("count", 3), and the "x"
		 * entry is skipped.
		 */
		override fun read(reader: JsonReader): SingleProperty<E>? {
			if (reader.peek() == JsonToken.NULL) {
				return null
			}

			var propertyName: String? = null
			var propertyValue: E? = null
			var isFirstProperty = true

			reader.beginObject()
			while (reader.hasNext()) {
				val name = reader.nextName()
				if (isFirstProperty) {
					propertyName = name
					propertyValue = propertyTypeAdapter.read(reader)
					isFirstProperty = false
				} else {
					reader.skipValue()
				}
			}
			reader.endObject()
			// An empty object, or a first value that reads as null, yields null instead of a
			// SingleProperty.
			return if (propertyName == null || propertyValue == null) {
				null
			} else {
				SingleProperty(propertyName, propertyValue)
			}
		}
	}

	companion object {
		val INSTANCE = SinglePropertyTypeAdapterFactory()
	}
}
