/*
 * A Gson TypeToken subclass that carries the type MapSettingOption for deserialisation.
 */
package com.pelnevex.flutter_tencentmap_base

import com.google.gson.reflect.TypeToken
import com.pelnevex.flutter_tencentmap_base.model.MapSettingOption

class MapSettingOptionType : TypeToken<MapSettingOption>()
