/*
 * Two signing variants: DEFAULT hashes the sorted parameter string plus the token, and RSA signs
 * the sorted string alone.
 */
package so.dian.powerblue.repository.network

enum class SignStrategyImpl : SignStrategy {
	DEFAULT {
		override fun sign(userToken: String?, keyValues: Map<String, String>): String? {
			// An empty map returns null instead of a signature over an empty string.
			if (keyValues.isEmpty()) return null
			val sortMap = keyValues.toSortedMap()
			val text = sortMap.entries.joinToString(separator = "&") { "${it.key}=${it.value ?: ""}" }
			// The token is appended with no separator, so {a=1} with token "t" hashes "a=1t".
			return EncryptUtils.getMD5("$text${userToken ?: ""}")
		}
	},
	RSA {
		override fun sign(userToken: String?, keyValues: Map<String, String>): String? {
			// userToken plays no part in this variant.
			if (keyValues.isEmpty()) return null
			val content = SignStrategy.generateSignContent(keyValues)
			return EncryptUtils.signWithRSA(content)
		}
	}
}
