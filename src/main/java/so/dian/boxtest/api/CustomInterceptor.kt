/*
 * Adds identifying headers to every outgoing request and rewrites the request body before it is
 * sent. createRequestHeader reads the current user's token, black-box id, device id, channel and
 * IMEI from UserManager. It also builds a User-Agent from the app version name and the device
 * model and release. dealRequestData packs a form body into a single "data" field holding a JSON
 * object, and replaces the body of a POST without a form body with data={}. Any other request goes
 * to the base class unchanged.
 */
package so.dian.boxtest.api

import android.content.Context
import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.javalong.rr.lib.TWInterceptor
import okhttp3.FormBody
import okhttp3.Request
import so.dian.common.utils.AppUtils
import so.dian.framework.user.UserManager

class CustomInterceptor(private val mContext: Context) : TWInterceptor() {

    /**
     * UserManager is read again on each call, so a changed token applies to the next request; the
     * timestamp is the time the request is built.
     */
    override fun createRequestHeader(builder: Request.Builder): Request.Builder {
        builder.addHeader("User-Agent", "xiaodian/" + AppUtils.getVersionName(mContext) + " (" + Build.MODEL + "; " + "Android " + Build.VERSION.RELEASE + "; en_GB)")
        builder.addHeader("X-LHC-AppId", "2")
        builder.addHeader("X-LHC-BBId", UserManager.getInstance().userInfo.blackBoxId)
        builder.addHeader("X-LHC-Token", UserManager.getInstance().userInfo.userToken)
        builder.addHeader("X-LHC-Timestamp", System.currentTimeMillis().toString())
        builder.addHeader("X-LHC-DeviceId", UserManager.getInstance().userInfo.deviceId + ":2")
        builder.addHeader("X-LHC-ChannelName", UserManager.getInstance().userInfo.channel)
        builder.addHeader("X-LHC-IMEI", UserManager.getInstance().userInfo.imei)
        return builder
    }

    /**
     * Example: fields a=1, b=2, a=3 become {"a":["1","3"],"b":"2"}. At i=0, "a" finds a repeat at
     * index 2, giving ["3"], and then "1" is put in front. At i=1, "b" has no repeat, so it stays
     * a string. At i=2, "a" is skipped.
     */
    override fun dealRequestData(newRequest: Request): Request {
        if (newRequest.body() is FormBody) {
            val body = newRequest.body() as FormBody
            val builder = FormBody.Builder()
            val json = JSONObject()

            for (i in 0 until body.size()) {
                // Only the first occurrence of a name collects values; later duplicates are
                // skipped because the key is already in the JSON.
                if (!json.containsKey(body.name(i))) {
                    val valueList = ArrayList<String>()
                    if (i + 1 < body.size()) {
                        (i + 1 until body.size()).forEach {
                            if (body.name(i) == body.name(it)) {
                                valueList.add(body.value(it))
                            }
                        }
                        // The first value is added only when a repeat was found, so a name that
                        // appears once stays a plain string.
                        if (valueList.size > 0) {
                            valueList.add(0, body.value(i))
                        }
                    }
                    if (valueList.size > 0) {
                        json.put(body.name(i), valueList)
                    } else {
                        json[body.name(i)] = body.value(i)
                    }
                }
            }

            builder.add("data", json.toJSONString())
            // The rebuilt request is always a POST carrying only the "data" field.
            return newRequest.newBuilder().post(builder.build()).build()
        } else {
            // A POST whose body is not a form has its body dropped and replaced by an empty JSON
            // object.
            if (newRequest.method() == "POST") {
                val builder = FormBody.Builder()
                builder.add("data", "{}")
                return newRequest.newBuilder().post(builder.build()).build()
            }
        }

        return super.dealRequestData(newRequest)
    }

}
