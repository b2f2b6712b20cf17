/*
 * Supplies the current user token, which may be null, for signing.
 */
package so.dian.powerblue.repository.network

interface UserTokenProvider {
	fun getUserToken(): String?
}
