/*
 * Shows a non-cancelable dialog with a grid of the chosen images and uploads them one at a time,
 * each as a multipart request whose progress is posted on the UI thread to that image's progress
 * bar. uploadedImages maps each local path to its returned URL and is the shared record of what is
 * done, while isUploading keeps a second request from starting. Each successful response starts
 * the next unmapped path, so the chain runs until every nonempty path is mapped or a request
 * fails. The confirm button hands the collected URLs to the bridge callback and then to the
 * listener, and closes the dialog.
 */
package so.dian.framework.photo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.IProgressListener
import com.javalong.rr.lib.RequestBodyWithProgress

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

import okhttp3.MultipartBody
import okhttp3.RequestBody

import so.dian.framework.R
import so.dian.framework.api.CommonApi
import so.dian.framework.view.RoundProgressBar

class PickPhoto(private val mActivity: Activity, private val mImageUploadingCallback: CallBackFunction?, needWatermark: Boolean) {
    private val mContext: Context = mActivity.applicationContext

    /**
     * Set just before a request and cleared in onNext or onError, so this object runs at most one
     * upload at a time.
     */
    private var isUploading = false

    private var mImageList: MutableList<String>? = null
    private var mImageGridAdapter: ImageUploadingGridAdapter? = null
    private var mUploadingGridView: GridView? = null

    private var mNeedWatermark = true

    /**
     * Maps local path to uploaded URL. As a HashMap, its iteration order, and so the order of URLs
     * handed out on confirm, need not follow the selection order.
     */
    private val uploadedImages = HashMap<String, String>()
    init {
        mNeedWatermark = needWatermark
    }

    /**
     * Handler() binds to the Looper of the thread that builds PickPhoto, so construction has to
     * happen on a thread with a Looper, normally the main thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_HIDE) {
                val bar = msg.obj as RoundProgressBar
                bar?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * paths must be nonempty, because uploadImage reads index 0 when nothing is uploaded yet.
     */
    fun showUploadingDialog(paths: MutableList<String>) {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_image_uploading, null, false)
        mUploadingGridView = view.findViewById<View>(R.id.grid_view_images) as GridView
        mImageList = ArrayList()
        mImageList!!.addAll(paths)
        mImageGridAdapter = ImageUploadingGridAdapter(mContext, mImageList)
        mUploadingGridView!!.adapter = mImageGridAdapter
        val builder = AlertDialog.Builder(mActivity)
        builder.setView(view)
        builder.setCancelable(false)
        // The button is added with a null listener and a click handler is attached after show().
        // getButton returns null before show, and a handler attached this way lets the dialog stay
        // open when a click is refused.
        builder.setPositiveButton("确认", null)
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // A click is refused only while a request is running and paths remain. After a failed
            // request isUploading is false, so confirm goes through with a partial list and
            // success false.
            if (!isUploadCompleted(paths) && isUploading) {
                Toast.makeText(mContext, "正在上传，请稍后～", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val list = mutableListOf<String>()
            val set = uploadedImages.keys
            for (path in set) {
                list.add(uploadedImages[path]!!)
            }
            // Sends {"data": [urls], "success": completed} to the bridge, then gives the same list
            // to the listener.
            mImageUploadingCallback?.onCallBack(JSON.toJSONString(JSONObject().apply {
                put("data", list)
                put("success", isUploadCompleted(paths))
            }))
            onUploadSuccessListener?.onUploadSuccess(list)
            dialog.dismiss()
        }
        Toast.makeText(mContext, "进行中", Toast.LENGTH_SHORT).show()
        uploadImages(paths)
    }

    private fun uploadImages(paths: MutableList<String>) {
        if (isUploadCompleted(paths)) {
            Toast.makeText(mContext, "完成", Toast.LENGTH_SHORT).show()
            return
        }
        uploadImage(paths, 0)
    }

    /**
     * Empty paths are skipped, so an empty list, or one holding only empty strings, counts as
     * complete.
     */
    private fun isUploadCompleted(paths: MutableList<String>): Boolean {
        for (path in paths) {
            if (!TextUtils.isEmpty(path)) {
                if (!uploadedImages.containsKey(path)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * index is also the grid position used for progress, which works because mImageList copies
     * paths in the same order. If the entry at index is already mapped, the call restarts at the
     * first unmapped path.
     */
    private fun uploadImage(paths: MutableList<String>, index: Int) {
        if (isUploading) return
        val path = paths[index]
        if (uploadedImages.containsKey(path)) {
            for (i in paths.indices) {
                if (!uploadedImages.containsKey(paths[i])) {
                    uploadImage(paths, i)
                    return
                }
            }
        }
        isUploading = true
        val imageFile = File(path)
        // The part is sent under the form name "file" with the file's own name, and its body
        // reports bytes written through the listener below.
        val imgPart = MultipartBody.Part.createFormData("file", imageFile.name,
                RequestBodyWithProgress(RequestBody.create(MultipartBody.FORM, imageFile), object : IProgressListener{
                    override fun onProgressUpdated(progress: Long, max: Long) {
                        mActivity.runOnUiThread(object: Runnable{
                            override fun run() {
                                Log.e("PickPhoto", "$progress : $max")
                                // Converts bytes to a percentage with Long math before truncating,
                                // for example 512 of 2048 gives 512*100/2048 = 25.
                                onUploadImageProgressUpdated(index, (progress * 100 / max).toInt(), 100)
                            }
                        })
                    }
                }))
        val api = RetrofitHelper.getInstance().getApi(CommonApi::class.java)
        api.imageUpload(Random().nextFloat(), imgPart)
                .subscribe(object: Observer<String>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    // The path is left unmapped and no next upload is started, so the chain stops
                    // here until a later call to uploadImage.
                    override fun onError(e: Throwable) {
                        isUploading = false
                        Log.e("err", "onFail: 上传图片失败")
                        Toast.makeText(mContext, "上传图片失败", Toast.LENGTH_LONG).show()
                    }

                    // Records the URL first so the scan below skips this path. The break starts
                    // only the first unmapped path, keeping uploads sequential.
                    override fun onNext(url: String) {
                        isUploading = false
                        uploadedImages[path] = url
                        for (i in paths.indices) {
                            if (!uploadedImages.containsKey(paths[i])) {
                                uploadImage(paths, i)
                                break
                            }
                        }
                        if (isUploadCompleted(paths)) {
                            Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * The view is found by the position tag set in the adapter. If no bound cell carries that tag,
     * the update is dropped.
     */
    fun onUploadImageProgressUpdated(position: Int, progress: Int, max: Int) {
        val view = mUploadingGridView!!.findViewWithTag<View>(position)
        view?.let {
            val roundProgressBar = it as RoundProgressBar
            if (roundProgressBar.max != 100) {
                roundProgressBar.max = max
            }
            roundProgressBar.setProgressDelayed(progress)
            // The listener is attached once per bar. When progress reaches max it hides the bar
            // through mHandler after 300 ms.
            if (roundProgressBar.progressUpdatedListener == null) {
                roundProgressBar.progressUpdatedListener = object : RoundProgressBar.OnProgressUpadtedListener{
                    override fun onUpdate(progress: Int, max: Int) {
                        if (progress == max) {
                            val msg = Message()
                            msg.what = MSG_HIDE
                            msg.obj = roundProgressBar
                            mHandler.sendMessageDelayed(msg, 300)
                        }
                    }
                }
            }
            // Brings a bar back into view when a new upload on the same cell reports progress
            // below max.
            if (progress < max && roundProgressBar.visibility != View.VISIBLE) {
                roundProgressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called on confirm with the same URL list that goes to the bridge callback, and after it.
     */
    private var onUploadSuccessListener: OnUploadSuccessListener? = null

    fun setOnUploadSuccessListener(onUploadSuccessListener: OnUploadSuccessListener) {
        this.onUploadSuccessListener = onUploadSuccessListener
    }

    interface OnUploadSuccessListener {
        fun onUploadSuccess(uploadedUrls: List<String>)
    }

    companion object {
        @JvmField
        var MSG_HIDE = 101
    }
}
