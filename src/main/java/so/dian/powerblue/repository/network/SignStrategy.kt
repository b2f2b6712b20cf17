/*
 * Contract for turning request parameters and a user token into a signature string.
 */
package so.dian.powerblue.repository.network

interface SignStrategy {
	fun sign(userToken: String?, keyValues: Map<String, String>): String?

	companion object {
		// Sorts by key before joining, so {b=2, a=1} yields "a=1&b=2".
		fun generateSignContent(keyValues: Map<String, String>): String {
			val sortMap = keyValues.toSortedMap()
			return sortMap.entries.joinToString(separator = "&") { "${it.key}=${it.value ?: ""}" }
		}
	}
}
