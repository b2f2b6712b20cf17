/*
 * Provides the shared screens: QR scanning, environment settings, an image browser and a photo
 * picker, plus version updates. It is a single instance reached through getInstance. init stores
 * the context and registers with ModuleManager, whose register call files it as the common module
 * and runs addRouter to map four route paths to their activities. The other methods pack their
 * arguments into a Bundle and hand a route path to the shared Router, with or without a request
 * code, so they rely on those mappings being made first.
 */
package so.dian.framework.module

import android.app.Activity
import android.content.Context
import android.os.Bundle

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.activity.EnvSettingActivity
import so.dian.framework.activity.ImageBrowserActivity
import so.dian.framework.activity.PickPhotoActivity
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.download.UpdateUtils

class CommonModule private constructor(): ICommonModule {

    companion object {
        /**
         * Created eagerly with the companion, so every caller shares this one object; the private
         * constructor prevents any other instance.
         */
        private val instance = CommonModule()

        @JvmStatic
        fun getInstance(): CommonModule {
            return instance
        }
    }

    override var context: Context? = null

    override fun init(context: Context) {
        this.context = context
        // Registration also calls addRouter, so the routes opened below are mapped only after init
        // has run.
        ModuleManager.getInstance().register(this)
    }

    override fun scanQrCode(requestCode:Int, activity:Activity) {
        Router.sharedRouter().openFormResult(BarcodeScannerActivity.ROUTE_PATH, requestCode, activity)
    }

    override fun openEnvSetting(requestCode: Int, activity: Activity) {
        Router.sharedRouter().openFormResult(EnvSettingActivity.ROUTE_PATH, requestCode, activity)
    }

    override fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String) {
        // Sets both flags to false; for example, browserImages(urls, 2, "x") opens index 2 with
        // previewMode and useOriginImage off.
        browserImages(imageUrls, index, from, false, false)
    }

    override fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String, preview: Boolean, useOriImg: Boolean) {
        val bundle = Bundle().apply {
            putStringArrayList("photos", imageUrls)
            putInt("index", index)
            putBoolean("previewMode", preview)
            putBoolean("useOriginImage", useOriImg)
            putString("from", from)
        }
        // This path must match the one mapped to ImageBrowserActivity in addRouter; this overload
        // passes no request code.
        Router.sharedRouter().open("imageBrowser", bundle)
    }

    override fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String, preview: Boolean, useOriImg: Boolean, requestCode: Int, activity: Activity) {
        val bundle = Bundle().apply {
            putStringArrayList("photos", imageUrls)
            putInt("index", index)
            putBoolean("previewMode", preview)
            putBoolean("useOriginImage", useOriImg)
            putString("from", from)
        }
        Router.sharedRouter().openFormResult("imageBrowser", bundle, requestCode, activity)
    }

    override fun pickMultiPhoto(maxLen: Int,  supportOriginal: Boolean, requestCode: Int, activity: Activity){
        // Multi-select mode: isCheckbox is true, there is no action, and position is 0.
        pickPhoto(true, maxLen, null, supportOriginal, 0, requestCode, activity)
    }

    override fun pickSinglePhoto(supportOriginal: Boolean, requestCode: Int, activity: Activity) {
        // Single-select mode, with the limit fixed at 1.
        pickPhoto(false, 1, null, supportOriginal, 0, requestCode, activity)
    }

    override fun pickPhoto(isCheckbox: Boolean, maxLen: Int, action: String?, supportOriginal: Boolean, position: Int, requestCode: Int, activity: Activity) {
        val bundle = Bundle().apply {
            putBoolean("isCheckbox", isCheckbox)
            putInt("maxLength", maxLen)
            putBoolean("supportOriginal", supportOriginal)
            putInt("position", position)
            putString("action", action)
        }
        Router.sharedRouter().openFormResult("pick/photo", bundle, requestCode, activity)
    }

    override fun addRouter() {
        // Maps each path opened above to its activity; the string paths here and in the open calls
        // must stay identical.
        Router.sharedRouter().map(BarcodeScannerActivity.ROUTE_PATH, BarcodeScannerActivity::class.java)
        Router.sharedRouter().map(EnvSettingActivity.ROUTE_PATH, EnvSettingActivity::class.java)
        Router.sharedRouter().map("pick/photo", PickPhotoActivity::class.java)
        Router.sharedRouter().map("imageBrowser", ImageBrowserActivity::class.java)
    }

    override fun updateVersion(activity: Activity, showHint: Boolean, openBrowser: Boolean, info: UpdateInfo) {
        // Passes all arguments unchanged to the UpdateUtils singleton.
        UpdateUtils.getInstance().updateVersion(activity, showHint, openBrowser, info)
    }



}
