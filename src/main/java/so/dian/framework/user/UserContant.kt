/*
 * Groups action strings and numeric state codes for login and new-version events. The login and
 * version codes both use 0 and 1, so a code alone does not say which kind of state it is.
 */
package so.dian.framework.user

object UserContant {
    val ACTION_FINISH_GET_USER_INFO = "com.example.action.FINISH_GET_USER_INFO"
    val ACTION_HIDE_LEFT_MENU = "com.example.action.ACTION_HIDE_LEFT_MENU"
    val ACTION_WX_USER_LOGIN = "com.example.action.WX_USER_LOGIN"
    val ACTION_ALI_USER_LOGIN = "com.example.action.ALI_USER_LOGIN"
    val ACTION_USER_LOGOUT = "com.example.action.USER_LOGOUT"
    val ACTION_USER_NEED_LOGIN = "com.example.action.USER_NEED_LOGIN"
    val ACTION_NEW_VERSION = "com.example.action.NEW_VERSION"


    val KEY_VERSION_STATE = "version"

    val KEY_LOGIN_STATE = "state"
    val STATE_SUCCESS = 0
    val STATE_FAILED = 1

    val STATE_NO_NEW_VERSION = 0
    val STATE_HAS_NEW_VERSION = 1
}
