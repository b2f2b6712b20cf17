/*
 * Binds GenericResponse's type argument to String in a named, non-generic class.
 */
package so.dian.powerblue.repository.network

class StringResponse : GenericResponse<String>()
