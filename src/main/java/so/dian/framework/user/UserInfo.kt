package so.dian.framework.user

import android.content.Context
import android.text.TextUtils

/**
 *  Get all the user information
 *
 */

class UserInfo {
    private val mHelper = UserInfoHelper.sharedHelper()
    private var deviceId: String = ""

    // Plain fields; the setters below also persist through mHelper
    private var id: String = ""
    private var nick: String = ""
    private var avatar: String = ""
    private var gender: String = ""
    private var mobile: String = ""
    private var userToken: String = ""

    fun getId(): String {
        return id
    }

    fun setId(id: String?) {
        this.id = id ?: ""
        mHelper.setId(this.id)
    }

    fun getNick(): String {
        return nick
    }

    fun setNick(nick: String?) {
        this.nick = nick ?: ""
        mHelper.setNick(this.nick)
    }

    fun getAvatar(): String {
        return avatar
    }

    fun setAvatar(avatar: String?) {
        this.avatar = avatar ?: ""
        mHelper.setAvatar(this.avatar)
    }

    fun getGender(): String {
        return gender
    }

    fun setGender(gender: String?) {
        this.gender = gender ?: ""
        mHelper.setGender(this.gender)
    }

    fun getMobile(): String {
        return mobile
    }

    fun setMobile(mobile: String?) {
        this.mobile = mobile ?: ""
        mHelper.setMobile(this.mobile)
    }

    fun getUserToken(): String {
        return userToken
    }

    fun setUserToken(userToken: String?) {
        this.userToken = userToken ?: ""
        mHelper.setUserToken(this.userToken)
    }

    var growGrade: Int = 1

    var imei: String = ""

    var uuid: String = ""

    var blackBoxId: String = ""

    var channel: String = ""

    private var selectedCityCode: String = ""
    private var selectedCityName: String = ""

    fun getSelectedCityCode(): String {
        return selectedCityCode
    }

    fun setSelectedCityCode(selectedCityCode: String) {
        this.selectedCityCode = selectedCityCode
        this.mHelper.setSelectedCityCode(selectedCityCode)

    }

    fun getSelectedCityName(): String {
        return selectedCityName
    }

    fun setSelectedCityName(selectedCityName: String) {
        this.selectedCityName = selectedCityName
        mHelper.setSelectedCityName(selectedCityName)

    }

    var selectedLatitude: String = ""
        private set
    var selectedLongitude: String = ""
        private set

    var isMember: Boolean = false

    var memberType: Int = 0

    var launchIcon: Int = 0
    var wxUnionid: String? = null


    init {
        init()
    }

    private fun init() {
        id = ""
        nick = ""
        avatar = ""
        gender = ""
        mobile = ""
        userToken = ""

        imei = ""
        uuid = ""
        blackBoxId = ""
        this.deviceId = ""
        channel = ""
        selectedCityCode = ""
        selectedCityName = ""
        selectedLatitude = ""
        selectedLongitude = ""
        launchIcon = 0
        wxUnionid = ""
    }

    fun loadData(context: Context) {

        mHelper.setContext(context)

        userToken = mHelper.getUserToken()
        this.deviceId = mHelper.getDeviceId()

        id = mHelper.getId()
        avatar = mHelper.getAvatar()
        nick = mHelper.getNick()
        gender = mHelper.getGender()
        mobile = mHelper.getMobile()


    }

    fun hasUserToken(): Boolean {
        return !TextUtils.isEmpty(userToken)
    }

    fun setSelectedLatitudeAndLongitude(selectedLatitude: String, selectedLongitude: String) {
        this.selectedLatitude = selectedLatitude
        this.selectedLongitude = selectedLongitude
        mHelper.setSelectedLatitudeAndLongitude(this.selectedLatitude, this.selectedLongitude)
    }

    fun getDeviceId(): String {
        return this.deviceId
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId ?: ""
        mHelper.setDeviceId(this.deviceId)
    }

    internal fun clearData() {
        init()
        mHelper.clear()
    }

    companion object {

        //accountMode
        const val MEMBER_TYPE_BUSINESS = 1
        const val MEMBER_TYPE_MONTH = 2
        const val MEMBER_TYPE_WEEK = 3

        //key
        val USER_ID = "userid"
        val USER_NICK = "nick"
        val USER_MOBILE = "mobile"
        val USER_AVATAR = "picUrl"
        val USER_GENDER = "gender"
    }

}
