/*
 * Holds the app's shared constants in one companion object: request codes for pairing a started
 * screen with its result, string keys for intent extras, and numeric codes for certification,
 * feed, square and location types. Kotlin reads them as BaseConstant.NAME. From Java, the
 * @JvmField members are plain static fields, while the others are reached through
 * BaseConstant.Companion getters. The var members can be reassigned at runtime, and every reader
 * then sees the new value.
 */
package so.dian.framework.constant

class BaseConstant {

    companion object {

        /**
         * A result handler tells screens apart only by these numbers, so each new request code
         * must differ from every other one here. The codes are grouped in ranges by feature, for
         * example 13–22 for profile and publishing, and 300–301 for sign-in.
         */
        val REQUEST_CODE_PICK_LOCATION: Int = 13
        val REQUEST_CODE_CHANGE_ADDRESS: Int = 14
        val REQUEST_CODE_CHANGE_NICKNAME: Int = 15
        val REQUEST_CODE_CHANGE_PERSONAL_INTRODUCE: Int = 16
        val REQUEST_CODE_CHANGE_WORK_NUMBER: Int = 17
        val REQUEST_CODE_CHANGE_PROFILE_LABEL: Int = 18
        val REQUEST_CODE_PUBLISH_OPUS: Int = 19
        val REQUEST_CODE_PICK_SERVICE: Int = 20
        val REQUEST_CODE_PUBLISH_SERVICE: Int = 21
        val REQUEST_CODE_SERVICE_CERT: Int = 22

        val REQUEST_CODE_CAPTURE_VIDEO = 35
        val REQUEST_CODE_PICK_VIDEO = 37

        val REQUEST_CODE_TIME_MANAGE: Int = 50

        val REQUEST_CODE_EXPRESS_COMPANY: Int = 70

        val REQUEST_CODE_REWARD = 80
        val REQUEST_CODE_REWARD_PAY = 81

        val REQUEST_CODE_SQUARE_EXAM = 90
        val REQUEST_CODE_JOIN_SQUARE = 100
        val REQUEST_CODE_ASK_DETAIL = 101

        val REQUEST_CODE_SET_SERVICE_PROP = 110

        val REQUEST_CODE_CONFIRM_CAREER: Int = 120
        val REQUEST_CODE_SELECT_CAREER: Int = 121
        val REQUEST_CODE_UPDATE_CAREER: Int = 122
        val REQUEST_CODE_PRE_ORDER = 130

        /**
         * This is an adapter mode flag, not a request code. It sits outside the request-code
         * ranges.
         */
        val ADDRESS_ADAPTER_TYPE_MANAGE = 1

        val REQUEST_CODE_SIGNIN: Int = 300
        val REQUEST_CODE_PERFECT_INFO: Int = 301

        val REQUEST_CODE_PUBLISH_NOTICE: Int = 400
        val REQUEST_CODE_DELETE_SQUARE: Int = 401

        /**
         * 通用extra tag
         */
        val EXTRA_TAG_SHARE_TITLE = "shareTitle"
        val EXTRA_TAG_SHARE_CONTENT = "shareContent"
        val EXTRA_TAG_SHARE_ICON = "shareIcon"
        val EXTRA_TAG_SHARE_URL = "shareUrl"

        /**
         * An extra is read back by the same string that wrote it, so two tags with equal text
         * share a single slot in an Intent.
         */
        val EXTRA_TAG_ORDER_NO = "orderNo"
        val EXTRA_TAG_AMOUNT = "amount"
        val EXTRA_TAG_DESC = "desc"
        val EXTRA_TAG_REMARK_FLAG = "remarkFlag"
        val EXTRA_TAG_REMARK_CONTENT = "remarkContent"
        /**
         * The key string is "geziId" even though the constant is named for squares. A receiver
         * must read it with this constant or this exact text.
         */
        val EXTRA_TAG_SQUARE_ID = "geziId"
        val EXTRA_TAG_ADDRESS = "address"
        val EXTRA_TAG_ADDRESS_ID = "addressId"
        val EXTRA_TAG_ADDRESS_STATUS = "addressStatus"
        val EXTRA_TAG_CAREER_ID = "careerId"
        val EXTRA_TAG_SKILL_ID = "skillId"
        val EXTRA_TAG_STD_CAT_ID = "stdCatId"
        val EXTRA_TAG_SQUARE_LIST = "squareList"
        val EXTRA_TAG_CITY_LIST = "cityList"
        val EXTRA_TAG_PROP_LIST = "propList"
        val EXTRA_TAG_SERVICE_CONTENT = "serviceContent"
        val EXTRA_TAG_SERVICE_TYPE = "serviceType"
        val EXTRA_TAG_SERVICE_FEE_RATE = "feeRateAgree"
        val EXTRA_TAG_EDIT_MODE = "editMode"
        val EXTRA_TAG_TITLE = "title"
        val EXTRA_TAG_PICKED_SERVICE = "pickedService"
        val EXTRA_TAG_PRE_ORDER_FORM = "preOrderFormVO"
        /**
         * This has the same text, "careerId", as EXTRA_TAG_CAREER_ID. If both go into one Intent,
         * the later put overwrites the earlier one.
         */
        val EXTRA_TAG_CAREER_IDS = "careerId"
        val EXTRA_TAG_RECOMMEND_KEYWORD = "recommendKeyword"
        val EXTRA_TAG_KEYWORD = "keyword"
        val EXTRA_TAG_FROM_NOTIFICATION = "fromNotification"
        val EXTRA_TAG_NOTIFICATION_ID = "notificationId"
        val EXTRA_TAG_ID = "id"

        val EXTRA_TAG_VIDEO_PATH = "videoPath"

        val CERT_TYPE_OFFICIAL = 1
        val CERT_TYPE_PERSONAL = 2
        val CERT_TEMPLATE_ENTERPRISE = 3

        val CERT_STATUS_UNCOMMIT = -1 // 未提交
        val CERT_STATUS_AUDIT = 1     // 审核中
        val CERT_STATUS_PASS = 2      // 审核通过
        val CERT_STATUS_DENY = 3      // 审核不通过

        val FEED_TYPE_AUDIO = 1
        val FEED_TYPE_VIDEO_LIVE = 2
        val FEED_TYPE_VIDEO_RECORD = 3
        /**
         * The codes 1–9 and the picture code 0 are all distinct, so a feed item's type can be
         * matched against exactly one of them.
         */
        val FEED_TYPE__VIDEO = 4
        val FEED_TYPE_TEXT_ONLY = 5

        val FEED_TYPE_SINGLE_PIC = 6
        val FEED_TYPE_MULTI_PICS = 7
        val FEED_TYPE_PIC = 0
        val FEED_TYPE_ARTICLE = 8
        val FEED_TYPE_RICH_TEXT = 9

        /**
         * Index 0 is Monday and index 6 is Sunday. A weekday number that starts at Sunday must be
         * shifted before indexing, or every name is off by one. Both the reference and the array
         * contents are mutable.
         */
        var DAY_OF_WEEK = arrayOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

        /**
         * This is a mutable upper limit on how many images can be picked. Changing it at runtime
         * affects every later reader.
         */
        var MAX_IMAGE_LENGTH = 9
        var MAX_IMAGE_ORDER_UPLOAD_LENGTH = 3
        val KEY_TYPE = "type"
        /**
         * This has the same text, "videoPath", as EXTRA_TAG_VIDEO_PATH, so the two keys are
         * interchangeable.
         */
        val KEY_VIDEO_PATh = "videoPath"
        /**
         * These are the values stored under KEY_TYPE: 1 marks a network source and 0 marks a local
         * one.
         */
        val NETWORK = 1
        val LOCAL = 0

        @JvmField
        var REQUEST_CODE_PICK_PHOTO: Int = 0x1e
        val REQUEST_CODE_CROP_PHOTO: Int = 0x1f
        val REQUEST_CODE_PICK_CITY = 40
        val REQUEST_CODE_PICK_MULTI_CITY = 41

        val REQUEST_CODE_PICK_SQUARE = 42
        val REQUEST_CODE_PICK_RED_PACK = 43

        val REQUEST_CODE_PICK_BACKGROUND_PIC = 44

        val REQUEST_CODE_BARCODE_SCAN = 60

        val REQUEST_CODE_ZM_AUTH_CLOSE = 1000
        @JvmField
        val REQUEST_CODE_ADD_SHOP = 1001
        @JvmField
        val REQUEST_CODE_SEARCH_SHOP = 1002

        val INTENT_MEDIA_PLAY = "INTENT_MEDIA_PLAY"

        @JvmField
        val GPS_LAT = "latitude"
        @JvmField
        val GPS_LONG = "longitude"

        val LBS_NAME = "lbsName"

        val SQUARE_TYPE_POSITION = 1
        val SQUARE_TYPE_INTEREST = 2


        @JvmField
        val REQUEST_CODE_PICK_ADDRESS = 10
        val REQUEST_CODE_CREATE_ADDRESS = 11
        val REQUEST_CODE_CHANGE_GENDER = 12

        val TIME_DISPLAY_TYPE_MS = 1

        /**
         * This is a String, not an Int, so it must be compared and sent as text.
         */
        val APP_ID_ANDROID = "2"
    }

}
