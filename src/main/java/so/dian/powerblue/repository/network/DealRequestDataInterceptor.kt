/*
 * OkHttp interceptor that rewrites POST form requests. It regroups form fields by name and reads
 * annotations from the Retrofit interface method in the request's Invocation tag. It then builds a
 * new form body from those fields, in which the packed JSON travels as one field beside any plain
 * fields and an optional signature. Requests that are not POST, and POST bodies that are not
 * forms, pass through unchanged.
 */
package so.dian.powerblue.repository.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation

/**
 * 把表单参数合并成一个data JSON字段，并按接口方法上的注解处理：
 * [SignParameters] 加签名，[MarkAsJson] 字段按JSON放入data，[ExcludeDataJson] 字段不放入data
 */
class DealRequestDataInterceptor(private val tokenProvider: UserTokenProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(dealRequestData(chain.request()))
    }

    private fun dealRequestData(request: Request): Request {
        if (request.method() != "POST") return request
        val body = request.body()
        // A POST without a body still gets rewritten and ends up with only data={}.
        if (body != null && body !is FormBody) return request
        // Without an Invocation tag no annotations apply, so every field goes into data.
        val method = request.tag(Invocation::class.java)?.method()
        val fields = LinkedHashMap<String, MutableList<String>>()
        if (body is FormBody) {
            for (i in 0 until body.size()) {
                // Repeated names keep their order. For example, ids=1 and ids=2 become ["1","2"]
                // in data, while a single value stays a plain string.
                fields.getOrPut(body.name(i)) { mutableListOf() }.add(body.value(i))
            }
        }
        val exclude = method?.getAnnotation(ExcludeDataJson::class.java)
        val asJson = method?.getAnnotation(MarkAsJson::class.java)?.value?.toSet() ?: emptySet()
        val sign = method?.getAnnotation(SignParameters::class.java)

        // The ordered flag keeps data's keys in form order.
        val data = JSONObject(true)
        val outside = FormBody.Builder()
        for ((name, values) in fields) {
            if (exclude != null && (exclude.all || name in exclude.value)) {
                values.forEach { outside.add(name, it) }
                continue
            }
            val value: Any = when {
                // Only the first value is parsed. A value that is not valid JSON makes the parse
                // throw, and the request fails.
                name in asJson -> JSON.parse(values[0])
                values.size > 1 -> values
                else -> values[0]
            }
            data[name] = value
        }
        if (sign != null) {
            // The signature covers every original field, excluded or not, except those in
            // sign.exclude, with repeated values joined by commas; ids=[1,2] is signed as "1,2".
            val signed = fields.filterKeys { it !in sign.exclude }.mapValues { it.value.joinToString(",") }
            val signValue = sign.strategy.sign(tokenProvider.getUserToken(), signed)
            // A null signature adds nothing.
            if (signValue != null) {
                if (sign.inDataJson) data[sign.value] = signValue else outside.add(sign.value, signValue)
            }
        }
        // With exclude.all every field is already outside, so no data field is sent.
        if (exclude?.all != true) {
            outside.add("data", data.toJSONString())
        }
        return request.newBuilder().post(outside.build()).build()
    }
}
