/*
 * Tracks which icon of several gray and lit name pairs a marker shows, and flips or resets it.
 * showIcon holds the current name and isSelect whether it is lit. switchShowIcon toggles within
 * the pair that showIcon matches, or between two prebuilt descriptors when showIcon is empty.
 * initShowIcon turns a lit marker back to gray, and both methods write the result straight to the
 * marker.
 */
package com.pelnevex.flutter_tencentmap_base.model

import android.text.TextUtils

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets

class OptionsIcon {
  var pinIcon = "" //默认icon  灰色
  var pinSelectedIcon = "" //默认icon  点亮
  var pinBatteryIcon = ""//低电量icon 灰色
  var pinBatterySelectIcon = ""//低电量icon 点亮
  var redPacketIcon = ""//红包icon 灰色
  var redPacketSelectedIcon = ""//红包icon 点亮
  var mapChickenIcon = ""//地图鸡icon 灰色
  var mapChickenSelectedIcon = ""//地图鸡icon 点亮
  var mapActivityIcon = ""//活动icon 灰色
  var mapActivitySelectedIcon = ""//活动icon 点亮
  var skinPinIcon = ""//皮肤icon 灰色
  var skinPinSelectedIcon = ""//皮肤icon 点亮
  var showIcon = "" //展示的icon
  /**
   * The two descriptors are used only while showIcon is empty, as the gray and lit images.
   */
  var showBitmapDescriptor: BitmapDescriptor? = null
  var showBitmapDescriptorSelect: BitmapDescriptor? = null
  var isSelect = false //是否点亮
  fun switchShowIcon(marker: Marker) {
    if (TextUtils.isEmpty(showIcon)) {
      // If either descriptor is null, nothing changes and the method still returns.
      if (showBitmapDescriptor != null && showBitmapDescriptorSelect != null) {
        if (isSelect) {
          marker.setIcon(showBitmapDescriptor)
          isSelect = false
        } else {
          marker.setIcon(showBitmapDescriptorSelect)
          isSelect = true
        }
      }
      return
    }
    if (!TextUtils.isEmpty(showIcon)) {
      // Branches are tried in order and the first equal name wins. If a gray and a lit name hold
      // the same string, say pinIcon = pinSelectedIcon = "a", the gray branch always matches, so
      // showIcon stays "a" and isSelect becomes true on every call.
      when (showIcon) {
        pinIcon -> {
          showIcon = pinSelectedIcon //展示点亮
          isSelect = true
        }
        pinSelectedIcon -> {
          showIcon = pinIcon //展示灰色
          isSelect = false
        }
        pinBatteryIcon -> {
          showIcon = pinBatterySelectIcon //展示点亮
          isSelect = true
        }
        pinBatterySelectIcon -> {
          showIcon = pinBatteryIcon //展示灰色
          isSelect = false
        }
        redPacketIcon -> {
          showIcon = redPacketSelectedIcon //展示点亮
          isSelect = true
        }
        redPacketSelectedIcon -> {
          showIcon = redPacketIcon //展示灰色
          isSelect = false
        }
        mapChickenIcon -> {
          showIcon = mapChickenSelectedIcon //展示点亮
          isSelect = true
        }
        mapChickenSelectedIcon -> {
          showIcon = mapChickenIcon //展示灰色
          isSelect = false
        }
        mapActivityIcon -> {
          showIcon = mapActivitySelectedIcon //展示点亮
          isSelect = true
        }
        mapActivitySelectedIcon -> {
          showIcon = mapActivityIcon //展示灰色
          isSelect = false
        }
        skinPinIcon -> {
          showIcon = skinPinSelectedIcon //展示点亮
          isSelect = true
        }
        skinPinSelectedIcon -> {
          showIcon = skinPinIcon //展示灰色
          isSelect = false
        }
      }
    }
    // Example: showIcon equal to redPacketIcon becomes redPacketSelectedIcon with isSelect true,
    // and that asset is set on the marker. A name that matches no field leaves showIcon and
    // isSelect as they were, but the same icon is still set again.
    marker.setIcon(
      UnifiedAssets.getBitmapDescriptor(
        showIcon
      )
    )
  }

  /**
   * Does nothing unless isSelect is true, in which case the marker goes back to gray. With a
   * non-empty showIcon only the lit names are matched, so a gray name while isSelect is true
   * leaves both the marker and isSelect unchanged.
   */
  fun initShowIcon(marker: Marker) {
    if (isSelect) {
      if (TextUtils.isEmpty(showIcon)) {
        // Only the gray descriptor is needed here; if it is null, isSelect stays true.
        if (showBitmapDescriptor != null) {
          marker.setIcon(showBitmapDescriptor)
          isSelect = false
        }
      } else {
        when (showIcon) {
          pinSelectedIcon -> {
            showIcon = pinIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
          pinBatterySelectIcon -> {
            showIcon = pinBatteryIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
          redPacketSelectedIcon -> {
            showIcon = redPacketIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
          mapChickenSelectedIcon -> {
            showIcon = mapChickenIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
          mapActivitySelectedIcon -> {
            showIcon = mapActivityIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
          skinPinSelectedIcon -> {
            showIcon = skinPinIcon //展示灰色
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                showIcon
              )
            )
            isSelect = false
          }
        }
      }
    }
  }

  /**
   * Leaves out the skin names, the descriptors and isSelect.
   */
  override fun toString(): String {
    return "OptionsIcon(pinIcon='$pinIcon', pinSelectedIcon='$pinSelectedIcon', pinBatteryIcon='$pinBatteryIcon', pinBatterySelectIcon='$pinBatterySelectIcon', redPacketIcon='$redPacketIcon', redPacketSelectedIcon='$redPacketSelectedIcon', mapChickenIcon='$mapChickenIcon', mapChickenSelectedIcon='$mapChickenSelectedIcon', mapActivityIcon='$mapActivityIcon', mapActivitySelectedIcon='$mapActivitySelectedIcon', showIcon='$showIcon')"
  }


}
