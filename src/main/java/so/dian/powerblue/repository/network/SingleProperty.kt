/*
 * Holds one named, non-null value, read and written as a single-key JSON object.
 */
package so.dian.powerblue.repository.network

data class SingleProperty<out T : Any>(val name: String, val value: T)
