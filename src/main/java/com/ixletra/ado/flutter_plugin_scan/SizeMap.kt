/*
 * Groups preview sizes under their reduced aspect ratio in a map sorted by ratio value, with each
 * group sorted by Size ordering.
 */
package com.ixletra.ado.flutter_plugin_scan

import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet

/**
 * 按宽高比分组的预览尺寸
 */
class SizeMap {
    private val ratios = TreeMap<AspectRatio, SortedSet<Size>>()

    fun add(size: Size): Boolean {
        val ratio = AspectRatio.of(size.width, size.height)
        // A group is created on the first size with that ratio. add returns false for a size
        // already present, for example a second 1920x1080.
        val sizes = ratios.getOrPut(ratio) { TreeSet() }
        return sizes.add(size)
    }

    /**
     * Returns the map's live key view, which changes after add or clear.
     */
    fun ratios(): Set<AspectRatio> = ratios.keys

    fun sizes(ratio: AspectRatio): SortedSet<Size>? = ratios[ratio]

    fun clear() {
        ratios.clear()
    }

    fun isEmpty(): Boolean = ratios.isEmpty()
}
