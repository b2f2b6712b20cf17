/*
 * Holds a preview width and height. Sizes order first by pixel area, then by width, so equal-area
 * sizes such as 1600x900 and 1200x1200 still get a fixed order.
 */
package com.ixletra.ado.flutter_plugin_scan

/**
 * 相机预览尺寸，按面积从小到大排序
 */
class Size(val width: Int, val height: Int) : Comparable<Size> {
    override fun compareTo(other: Size): Int {
        val byArea = (width * height).compareTo(other.width * other.height)
        return if (byArea != 0) byArea else width.compareTo(other.width)
    }

    override fun equals(other: Any?): Boolean = other is Size && other.width == width && other.height == height

    override fun hashCode(): Int = width * 31 + height

    override fun toString(): String = "${width}x$height"
}
