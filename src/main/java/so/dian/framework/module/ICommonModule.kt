/*
 * Contract for the shared screens that CommonModule implements and ModuleManager keeps in its
 * commonModule slot. The browserImages overloads add the preview flags, then a request code with
 * an activity; pickSinglePhoto and pickMultiPhoto are fixed forms of pickPhoto.
 */
package so.dian.framework.module

import android.app.Activity

import java.util.ArrayList

import so.dian.framework.bean.UpdateInfo

interface ICommonModule: IModule{
    fun scanQrCode(requestCode: Int, activity: Activity)

    fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String)

    fun browserImages(imageUrls:ArrayList<String>, index:Int, from:String, preview:Boolean, useOriImg:Boolean)

    fun browserImages(imageUrls:ArrayList<String>, index:Int, from:String, preview:Boolean, useOriImg:Boolean, requestCode: Int, activity:Activity)

    fun pickSinglePhoto(supportOriginal:Boolean, requestCode: Int, activity:Activity)

    fun pickMultiPhoto( maxLen: Int, supportOriginal:Boolean, requestCode: Int, activity:Activity)

    /**
     * CommonModule names the fourth parameter supportOriginal, so named arguments passed through
     * this type must use isFromIm.
     */
    fun pickPhoto(isCheckbox: Boolean, maxLen: Int, action: String?, isFromIm:Boolean, position:Int, requestCode: Int, activity:Activity)

    fun openEnvSetting(requestCode: Int, activity: Activity)
    fun updateVersion(activity: Activity, showHint:Boolean, openBrowser: Boolean, info: UpdateInfo)
}
