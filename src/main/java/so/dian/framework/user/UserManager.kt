/*
 * Holds one process-wide UserInfo plus in-memory user coordinates; init and clearUserInfo forward
 * loading and clearing to that UserInfo.
 */
package so.dian.framework.user

import android.content.Context
import kotlin.jvm.JvmStatic

class UserManager private constructor() {

    //用户信息
    @get:JvmName("userInfo0")
    val userInfo: UserInfo
    private var mContext: Context? = null

    var userLat: Double = 0.toDouble()
    var userLon: Double = 0.toDouble()

    init {
        userInfo = UserInfo()
    }

    /**
     * The property getter is renamed userInfo0 so that on the JVM it does not clash with this
     * getUserInfo.
     */
    fun getUserInfo(): UserInfo {
        return userInfo
    }

    //用户信息初始化
    fun init(context: Context) {
        this.userInfo.loadData(context)
    }

    //清空用户信息
    fun clearUserInfo() {
        this.userInfo.clearData()
    }

    companion object {

        @JvmStatic
        @get:JvmName("sharedInstance")
        val instance = UserManager()

        @JvmStatic
        fun getInstance(): UserManager {
            return instance
        }
    }
}
