/*
 * Hides the item's marker info window when run. It does nothing if there is no marker.
 */
package com.pelnevex.flutter_tencentmap_base

import com.pelnevex.flutter_tencentmap_base.model.MapAnnotationItem

internal class HideInfoWindowRunnable(private val item: MapAnnotationItem) : Runnable {
    override fun run() {
        item.marker?.hideInfoWindow()
    }


}
