/*
 * Keeps the user's fields and selected city in a private SharedPreferences file named user_info,
 * shared through one instance from sharedHelper. setContext must run first, because every read,
 * write or clear reopens the file through that context. Each property reads its key and gives an
 * empty string when the key is absent, and each write is a one-key edit.
 */
package so.dian.framework.user

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * 各个页面如果要使用用户信息，从这里获取，如果更改了用户信息，要调用这里的更新方法
 */
class UserInfoHelper {
    /**
     * Null until setContext is called; before that, the !! below throws NullPointerException.
     */
    private var mContext: Context? = null

    /**
     * Looked up again on every access rather than cached, so it always uses the context that was
     * set last.
     */
    private val userSharedPreferences: SharedPreferences
        get() = mContext!!.getSharedPreferences("user_info", Context.MODE_PRIVATE)

    var userToken: String
        get() = getString(TOKEN)
        set(token) {
            setString(TOKEN, token)
        }

    var deviceId: String
        get() = getString(DEVICE_ID)
        set(deviceId) {
            setString(DEVICE_ID, deviceId)
        }

    var id: String
        get() = getString(USER_ID_KEY)
        set(userId) {
            setString(USER_ID_KEY, userId)
        }

    var nick: String
        get() = getString(USER_NICK)
        set(userNick) {
            setString(USER_NICK, userNick)
        }

    var mobile: String
        get() = getString(USER_MOBILE)
        set(mobile) {
            setString(USER_MOBILE, mobile)
        }

    var avatar: String
        get() = getString(USER_AVATAR)
        set(avatar) {
            setString(USER_AVATAR, avatar)
        }

    var gender: String
        get() = getString(USER_GENDER)
        set(gender) {
            setString(USER_GENDER, gender)
        }

    fun setContext(context: Context) {
        this.mContext = context
    }

    private fun getString(key: String): String {
        // A key never written, or removed by clear, reads as "", so callers cannot tell an unset
        // value from an empty one.
        return userSharedPreferences.getString(key, "") ?: ""
    }

    private fun setString(key: String, value: String) {
        val editor = userSharedPreferences.edit()
        editor.putString(key, value)
        // apply exists from API 9 and updates memory at once, then writes to disk in the
        // background; older versions fall back to the blocking commit.
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply()
        } else {
            editor.commit()
        }
    }

    fun clear() {
        val editor = userSharedPreferences.edit()
        // Removes every key in user_info, including the selected city values, not only the user
        // fields.
        editor.clear()
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply()
        } else {
            editor.commit()
        }
    }

    fun setSelectedCityCode(cityCode: String) {
        setString(SELECT_CITY_CODE, cityCode)
    }

    fun setSelectedCityName(cityName: String) {
        setString(SELECT_CITY_NAME, cityName)
    }

    fun setSelectedLatitudeAndLongitude(la: String, lo: String) {
        // These are two separate edits, so a read in between can see the new longitude with the
        // old latitude.
        setString(SELECT_CITY_LONGITUDE, lo)
        setString(SELECT_CITY_LATITUDE, la)
    }

    /**
     * The holder is initialised on the first sharedHelper call, which gives one instance without
     * explicit locking.
     */
    private object InstanceHolder {
        val INSTANCE = UserInfoHelper()
    }

    companion object {
        //for user info state
        private const val TOKEN = "TOKEN"
        private const val DEVICE_ID = "DEVICE_ID"
        private const val USER_ID_KEY = "USER_ID"
        private val USER_ID = "userid"
        private var USER_NICK = "nick"
        private var USER_MOBILE = "mobile"
        private var USER_AVATAR = "picUrl"
        private var USER_GENDER = "gender"
        private val USER_GROWGRADE = "growgrade"

        private var SELECT_CITY_CODE = "select_city_code"
        private var SELECT_CITY_NAME = "select_city_name"
        private var SELECT_CITY_LONGITUDE = "select_city_lng"
        private var SELECT_CITY_LATITUDE = "select_city_lat"

        fun sharedHelper(): UserInfoHelper {
            return InstanceHolder.INSTANCE
        }
    }
}
