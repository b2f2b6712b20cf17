/*
 * Base screen for reports that need a photo. When the picker returns under
 * PICK_PHOTO_REQUEST_CODE, the chosen files go to PickPhoto for upload. The first uploaded URL is
 * shown in iconPhoto, stored in uploadImageUrl and announced through afterUploadImage, and
 * checkFillData then gates submission on that URL.
 */
package so.dian.powerblue.module.charge.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.tbruyelle.rxpermissions2.RxPermissions

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.photo.PickPhoto
import so.dian.powerblue.R

/**
 * 需要上传异常图片的上报界面基类
 */
abstract class UnableActivity : ToolbarActivity() {

    var uploadImageUrl: String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes a successful result carries extras; without them the !! throws.
                val selectedImageLocalPath = data!!.extras!!
                        .getStringArrayList("images")
                val pickPhoto = PickPhoto(this, null, false)
                pickPhoto.setOnUploadSuccessListener(object : PickPhoto.OnUploadSuccessListener {
                    override fun onUploadSuccess(uploadedUrls: List<String>) {
                        // Only the first URL is used; an empty list leaves the earlier photo and
                        // URL in place.
                        if (uploadedUrls.size > 0) {
                            val url = uploadedUrls[0]
                            //显示图片
                            Glide.with(this@UnableActivity).load(url).into(findViewById<ImageView>(R.id.iconPhoto))
                            uploadImageUrl = url
                            afterUploadImage()
                        }
                    }
                })
                pickPhoto.showUploadingDialog(selectedImageLocalPath)
            }

        }
    }

    /**
     * Returns false until an upload has succeeded; needAlert decides whether the user is also told
     * to take a photo.
     */
    fun checkFillData(needAlert: Boolean): Boolean {
        if (TextUtils.isEmpty(uploadImageUrl)) {
            if (needAlert) {
                toast("请拍照上传异常图片")
            }
            return false
        }
        return true
    }

    /** Opens the photo picker once storage may be read; its result comes back under PICK_PHOTO_REQUEST_CODE. */
    protected fun pickReportPhoto() {
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
            ModuleManager.getInstance().commonModule?.pickSinglePhoto(false, PICK_PHOTO_REQUEST_CODE, this)
        }
    }

    protected open fun afterUploadImage() {

    }

    companion object {
        var PICK_PHOTO_REQUEST_CODE = 101
            private set
    }
}
