/*
 * Wraps a request outcome as a status plus optional data and message; callers create instances
 * only through the companion factories, because the constructor is private.
 */
package so.dian.powerblue.repository.network

class Resource<T> private constructor(val status: Status,
                                      val data: T?,
                                      val message: String?) {
	enum class Status {
		SUCCESS,
		ERROR,
		LOADING,
	}

	val isSuccess = status === Status.SUCCESS

	companion object {

		fun <T> success(data: T): Resource<T> =
				Resource(Status.SUCCESS, data, null)

		fun <T> error(msg: String, data: T? = null) =
				Resource(Status.ERROR, data, msg)

		fun <T> loading(data: T? = null): Resource<T> =
				Resource(Status.LOADING, data, null)
	}
}
