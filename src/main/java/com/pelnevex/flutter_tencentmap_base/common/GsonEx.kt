/*
 * Serializes any object to a JSON string through one shared Gson instance.
 */
package com.pelnevex.flutter_tencentmap_base.common

import com.google.gson.Gson

val gson = Gson()

/**
 * 按字段序列化为JSON字符串（传给Flutter）
 */
fun Any.toFieldJson(): String = gson.toJson(this)
