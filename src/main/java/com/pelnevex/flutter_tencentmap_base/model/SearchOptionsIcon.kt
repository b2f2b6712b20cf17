/*
 * Holds one gray and lit icon name pair for a search marker and flips or resets which name
 * showIcon holds.
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets

class SearchOptionsIcon {
  var optionIcon = "" //默认icon  灰色
  var optionSelectedIcon = "" //默认icon  点亮
  var showIcon = "" //展示的icon

  /**
   * Changes only showIcon, never a marker. It returns true only when going from lit to gray, and
   * if both names are equal the first branch wins and returns false.
   */
  fun switchShowIcon(): Boolean {
    when (showIcon) {
      optionIcon -> {
        showIcon = optionSelectedIcon //展示点亮
      }
      optionSelectedIcon -> {
        showIcon = optionIcon //展示灰色
        return true
      }
    }
    return false
  }

  fun initShowIcon(marker: Marker) {
    when (showIcon) {
      optionSelectedIcon -> {
        showIcon = optionIcon //展示灰色
        marker.setIcon(
          UnifiedAssets.getBitmapDescriptor(
            showIcon
          )
        )
      }
    }
  }
}
