/*
 * Holds one value of any type T, fixed once constructed.
 */
package so.dian.powerblue.repository.network

class JsonStringEntity<T>(val value: T)
