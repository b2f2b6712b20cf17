/*
 * Describes one media bucket with its id, name, cover and item count. Two albums are equal when
 * their bucketId values match, and two null ids also count as equal.
 */
package so.dian.framework.bean

class Album {

    // ----------------------基本属性----------------------//

    val bucketId: String?
    val bucketName: String?
    var size: Int = 1
    val cover: String?

    constructor(bucketId: String?, bucketName: String?, cover: String?) {
        this.bucketId = bucketId
        this.bucketName = bucketName
        this.cover = cover
    }

    // ----------------------内部方法----------------------//

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other is Album) {
            if (other.bucketId != null) other.bucketId == this.bucketId
            else this.bucketId == null
        } else false
    }

    /**
     * Builds an SQL ORDER BY clause that puts the newest items first. It uses datetaken when that
     * value is non-zero. Otherwise it uses date_modified times 1000, which turns seconds into
     * milliseconds. Ties are broken by _id, descending.
     */
    fun sortOrder() = StringBuilder().append("case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end")
            .append(" DESC")
            .append(", _id")
            .append(" DESC")
            .toString()

    // ----------------------伴随对象----------------------//

    companion object {

        private const val TAG: String = "Album"
    }

}
