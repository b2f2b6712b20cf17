/*
 * Maps map method names to their handlers, one shared instance each, created once for all lookups.
 */
package com.pelnevex.flutter_tencentmap_base

val MAP_METHOD_HANDLER: Map<String, MapMethodHandler> = mapOf(
        "map#maploaction" to GetLocation(),
        "map#resetCenter" to ResetCenter(),
        "map#setCenterCoordinate" to SetCenterCoordinate()
)
