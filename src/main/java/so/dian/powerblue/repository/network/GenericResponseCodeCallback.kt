/*
 * Receives the numeric code of each parsed response envelope.
 */
package so.dian.powerblue.repository.network

interface GenericResponseCodeCallback {
    fun onGetResponseCode(code: Int)
}
