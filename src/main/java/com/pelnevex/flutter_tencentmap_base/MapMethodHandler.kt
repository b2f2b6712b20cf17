/*
 * Method-call handler that receives its map option through with before handling calls.
 */
package com.pelnevex.flutter_tencentmap_base

import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import io.flutter.plugin.common.MethodChannel

interface MapMethodHandler: MethodChannel.MethodCallHandler {
     fun with(option: MethodChannelOption):MapMethodHandler;
}
