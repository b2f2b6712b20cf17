/*
 * Holds the scan screen settings: whether to draw the scan rectangle and the laser line, their
 * icon strings, the fill colour outside the rectangle, scan and sound switches, and the
 * rectangle's width, height and top offset; toString lists every field.
 */
package com.ixletra.ado.flutter_plugin_scan

class ScanScreenOption {
    // 是否需要扫描区域
    var needScanRect: Boolean = true
    // 是否需要扫描激光栏
    var needScanLaser: Boolean = true
    // 扫描区域图标
    var scanRectIcon: String? = null
    // 扫描线
    var scanLaserIcon: String? = null
    // 区域外填充颜色
    var fillColor: String? = null
    // 是否开启扫描功能
    var scan : Boolean = true
    // 是否开启播放声音
    var playSound: Boolean  = false
    // 扫描区域宽度
    var rectWidth: Double = 0.0
    // 扫描区域高度
    var rectHeight: Double = 0.0
    // 扫描区域距离顶部距离
    var rectTop: Double = 0.0

    override fun toString(): String {
        return "ScanScreenOption(needScanRect=$needScanRect, needScanLaser=$needScanLaser, scanRectIcon=" +
                "$scanRectIcon, scanLaserIcon=$scanLaserIcon, fillColor=$fillColor, scan=$scan" +
                ", playSound=$playSound, rectWidth=$rectWidth, rectHeight=$rectHeight, rectTop=" +
                "$rectTop)"
    }
}
