package com.ixletra.ado.flutter_plugin_scan

/**
 * 结果占位（ScanView中声明但未使用）
 */
class Completer<T>
