/*
 * Holds the current user's profile and device values in memory and mirrors most of them into the
 * helper from UserInfoHelper.sharedHelper(). Each setter turns null into "", updates its field,
 * then passes the value to the helper. loadData(context) goes the other way: it gives the helper
 * the context and copies the token, device id and profile fields back. Constructing an instance
 * clears fields only and not the helper, while clearData clears both. Gson maps JSON keys straight
 * onto the underscored fields, so deserialization fills them without reaching the helper.
 */
package so.dian.framework.user

import android.content.Context
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

/**
 *  Get all the user information
 *
 */

class UserInfo {
    /**
     * Declared before the init block, so it is assigned by the time init() runs.
     */
    private val mHelper = UserInfoHelper.sharedHelper()
    @SerializedName("deviceId") private var _deviceId: String = ""

    // Plain fields; the setters below also persist through mHelper
    @SerializedName("id") private var _id: String = ""
    @SerializedName("nick") private var _nick: String = ""
    @SerializedName("avatar") private var _avatar: String = ""
    @SerializedName("gender") private var _gender: String = ""
    @SerializedName("mobile") private var _mobile: String = ""
    @SerializedName("userToken") private var _userToken: String = ""

    fun getId(): String {
        return _id
    }

    /**
     * Null becomes "", so getId never returns null and the helper receives "" instead of null.
     */
    fun setId(id: String?) {
        this._id = id ?: ""
        mHelper.id = this._id
    }

    fun getNick(): String {
        return _nick
    }

    fun setNick(nick: String?) {
        this._nick = nick ?: ""
        mHelper.nick = this._nick
    }

    fun getAvatar(): String {
        return _avatar
    }

    fun setAvatar(avatar: String?) {
        this._avatar = avatar ?: ""
        mHelper.avatar = this._avatar
    }

    fun getGender(): String {
        return _gender
    }

    fun setGender(gender: String?) {
        this._gender = gender ?: ""
        mHelper.gender = this._gender
    }

    fun getMobile(): String {
        return _mobile
    }

    fun setMobile(mobile: String?) {
        this._mobile = mobile ?: ""
        mHelper.mobile = this._mobile
    }

    fun getUserToken(): String {
        return _userToken
    }

    fun setUserToken(userToken: String?) {
        this._userToken = userToken ?: ""
        mHelper.userToken = this._userToken
    }

    /**
     * This field and the ones below up to wxUnionid, apart from the city and coordinate values,
     * live only in memory because no helper call writes or reads them.
     */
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

    /**
     * Takes a non-null String, unlike the profile setters. Setting the code does not change the
     * name, so callers keep the two consistent.
     */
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

    /**
     * With a private setter, only setSelectedLatitudeAndLongitude and init() can change the
     * coordinates, so they are always written and mirrored as a pair.
     */
    var selectedLatitude: String = ""
        private set
    var selectedLongitude: String = ""
        private set

    var isMember: Boolean = false

    var memberType: Int = 0

    var launchIcon: Int = 0
    /**
     * Declared null, but init() sets it to "", so it is null only after a caller assigns null.
     */
    var wxUnionid: String? = null


    init {
        init()
    }

    /**
     * Resets fields without touching the helper. growGrade, isMember and memberType keep their
     * current values.
     */
    private fun init() {
        _id = ""
        _nick = ""
        _avatar = ""
        _gender = ""
        _mobile = ""
        _userToken = ""

        imei = ""
        uuid = ""
        blackBoxId = ""
        this._deviceId = ""
        channel = ""
        selectedCityCode = ""
        selectedCityName = ""
        selectedLatitude = ""
        selectedLongitude = ""
        launchIcon = 0
        wxUnionid = ""
    }

    /**
     * Until this runs, the getters return the "" set by init(). City and coordinates are not
     * reloaded here, so they stay "" until their setters are called.
     */
    fun loadData(context: Context) {

        mHelper.setContext(context)

        _userToken = mHelper.userToken
        this._deviceId = mHelper.deviceId

        _id = mHelper.id
        _avatar = mHelper.avatar
        _nick = mHelper.nick
        _gender = mHelper.gender
        _mobile = mHelper.mobile


    }

    /**
     * TextUtils.isEmpty checks only for null or zero length, so "" gives false while " " gives
     * true.
     */
    fun hasUserToken(): Boolean {
        return !TextUtils.isEmpty(_userToken)
    }

    fun setSelectedLatitudeAndLongitude(selectedLatitude: String, selectedLongitude: String) {
        this.selectedLatitude = selectedLatitude
        this.selectedLongitude = selectedLongitude
        mHelper.setSelectedLatitudeAndLongitude(this.selectedLatitude, this.selectedLongitude)
    }

    fun getDeviceId(): String {
        return this._deviceId
    }

    fun setDeviceId(deviceId: String?) {
        this._deviceId = deviceId ?: ""
        mHelper.deviceId = this._deviceId
    }

    /**
     * init() runs first so the in-memory fields are blank before the helper's stored values are
     * cleared.
     */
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

    // Property forms of the accessors above (user.id = ..., user.id), for Kotlin callers
    @get:JvmName("idProperty") @set:JvmName("idProperty")
    var id: String?
        get() = getId()
        set(value) = setId(value)

    /**
     * The JvmName renames stop these accessors from clashing with the explicit getNick/setNick
     * methods, which would otherwise share the same JVM signatures. The same holds for the other
     * properties here.
     */
    @get:JvmName("nickProperty") @set:JvmName("nickProperty")
    var nick: String?
        get() = getNick()
        set(value) = setNick(value)

    @get:JvmName("avatarProperty") @set:JvmName("avatarProperty")
    var avatar: String?
        get() = getAvatar()
        set(value) = setAvatar(value)

    @get:JvmName("genderProperty") @set:JvmName("genderProperty")
    var gender: String?
        get() = getGender()
        set(value) = setGender(value)

    @get:JvmName("mobileProperty") @set:JvmName("mobileProperty")
    var mobile: String?
        get() = getMobile()
        set(value) = setMobile(value)

    @get:JvmName("userTokenProperty") @set:JvmName("userTokenProperty")
    var userToken: String?
        get() = getUserToken()
        set(value) = setUserToken(value)

    @get:JvmName("deviceIdProperty") @set:JvmName("deviceIdProperty")
    var deviceId: String?
        get() = getDeviceId()
        set(value) = setDeviceId(value)
}
