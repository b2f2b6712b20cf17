/*
 * Response envelope holding a success flag, a payload, a numeric code and a message; toString
 * prints all four fields.
 */
package so.dian.powerblue.repository.network

open class GenericResponse<T> {
    var success: Boolean = false
    var data: T? = null
    var code: Int = 0
    var msg: String? = null
    override fun toString(): String {
        return "success=$success, data=$data, code=$code, msg=$msg"
    }

    companion object {
        const val CODE_TOKEN_EXPIRED = 206
    }
}
