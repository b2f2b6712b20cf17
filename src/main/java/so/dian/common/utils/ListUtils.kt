/*
 * Null-tolerant helpers that read or remove list elements by position and test emptiness. Each
 * accessor returns null instead of throwing when the list is null or too short, so a null result
 * cannot tell a missing element from a stored null.
 */
package so.dian.common.utils

import kotlin.jvm.JvmStatic

object ListUtils {
    @JvmStatic
    fun <T> getLast(dataList: List<T>?): T? {
        return if (dataList == null || dataList.size == 0) {
            null
        } else dataList[dataList.size - 1]

    }

    /**
     * removeLast shrinks the caller's list by one and returns the removed element; a null or empty
     * list is left as it is.
     */
    @JvmStatic
    fun <T> removeLast(dataList: MutableList<T>?): T? {
        return if (dataList == null || dataList.size == 0) {
            null
        } else dataList.removeAt(dataList.size - 1)

    }

    @JvmStatic
    fun <T> getFirst(dataList: List<T>?): T? {
        return if (dataList == null || dataList.size == 0) {
            null
        } else dataList[0]

    }

    @JvmStatic
    fun <T> getByIndex(dataList: Array<T>?, index: Int): T? {
        // An index at or past the size gives null: for three elements, index 3 yields null and
        // index 2 the last one.
        return if (dataList == null || dataList.isEmpty() || dataList.size <= index) {
            null
        } else dataList[index]

    }

    @JvmStatic
    fun <T> getByIndex(dataList: List<T>?, index: Int): T? {
        return if (dataList == null || dataList.size == 0 || dataList.size <= index) {
            null
        } else dataList[index]

    }

    @JvmStatic
    fun <T> isNotEmpty(dataList: List<T>): Boolean {
        return dataList.size != 0
    }

    @JvmStatic
    fun <T> isEmpty(dataList: List<T>): Boolean {
        return !(dataList.size != 0)
    }
}
