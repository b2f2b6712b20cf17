/*
 * Login or registration response, adding the returned token to user info.
 */
package so.dian.powerblue.vo

class LoginResp : UserInfoResp() {
  /**注册/登录接口返回的token*/
  var returnToken: String? = null
}
