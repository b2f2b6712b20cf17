package com.pelnevex.flutter_tencentmap_base.common

// Logging is disabled; this is a no-op.
fun Any.log( content: String){
}
