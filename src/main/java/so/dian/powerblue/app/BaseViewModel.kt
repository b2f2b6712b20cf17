/*
 * Base class for the app's view models. It turns a token-expired server error into an app-local
 * broadcast that asks the home screen to log in again.
 */
package so.dian.powerblue.app

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.javalong.rr.lib.HttpError

import so.dian.framework.user.UserContant
import so.dian.powerblue.repository.network.GenericResponse

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * 服务端返回登录失效时通知首页重新登录
     */
    fun checkGlobalError(e: HttpError) {
        // Only this error code triggers the broadcast. Errors with no parsed response and all
        // other codes are ignored, and each matching error sends its own broadcast.
        if (e.response?.errorCode == GenericResponse.CODE_TOKEN_EXPIRED) {
            LocalBroadcastManager.getInstance(getApplication<Application>())
                    .sendBroadcast(Intent(UserContant.ACTION_USER_NEED_LOGIN))
        }
    }
}
