/*
 * Gives the package one shared Gson instance to reuse.
 */
package com.ixletra.ado.flutter_plugin_scan

import com.google.gson.Gson

val gson = Gson()
