@file:JvmName("FlutterPowerListenerPluginKt")

package so.dian.flutter.flutter_power_listener

const val JOB_Id = 900000
