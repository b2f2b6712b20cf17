/*
 * Feeds a three-column photo picker grid: position 0 is a camera button and each later position
 * shows one image path, newest list entry first. Every inflated cell carries a HashMap tag holding
 * its view type and its holder, and a recycled cell is reused only when that type matches. Images
 * load through Glide, and a checkbox glyph and colour mark paths found in the selection list. Taps
 * go to the registered OnClickListener and do nothing while none is set.
 */
package so.dian.framework.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import java.io.File

import so.dian.common.utils.ConvertUtils
import so.dian.framework.R

class PhotoGridAdapter(private val mContext: Context, private val mImages: ArrayList<String>) : BaseAdapter() {
    private val mInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var itemWidth: Int = 0
    private var itemHeight: Int = 0
    private var mOnClickListener: OnClickListener? = null
    private var selectImages: ArrayList<String>? = null

    init {
        // three columns separated by four 6dp gaps
        itemWidth = Math.round((mContext.resources.displayMetrics.widthPixels.toFloat() - (ConvertUtils.dip2px(mContext, 6) * 4).toFloat()) / 3)
        // Cells are square; for example, a 1080 px wide screen where dip2px(6) returns 18 gives
        // (1080 - 72) / 3 = 336 px per side.
        itemHeight = itemWidth
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.mOnClickListener = listener
    }


    /**
     * The list is kept by reference and read on each bind, so a change shows only once cells are
     * rebound; null counts as nothing selected.
     */
    fun setSelectImages(selectImages: ArrayList<String>?) {
        this.selectImages = selectImages
    }

    override fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    override fun getCount(): Int {
        // One extra slot for the camera cell, so an empty image list still yields a single cell.
        return mImages.size + 1
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView_: View?, parent: ViewGroup): View {
        var convertView = convertView_
        // Position 0 is always the camera cell; image positions start at 1.
        if (position == 0) {
            convertView = genOpenCameraView(convertView, parent)

            @Suppress("UNCHECKED_CAST")
            val map = convertView!!.tag as HashMap<Any, Any>
            val holder = map["holder"] as ButtonHolder

            val btnOpenCamera = holder.button!!

            val param = btnOpenCamera.layoutParams
            param.width = itemWidth
            param.height = itemHeight
            btnOpenCamera.layoutParams = param
            // The captured position is always 0 here; with no listener set the tap is ignored.
            btnOpenCamera.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (mOnClickListener != null) {
                        mOnClickListener!!.onTakePhoto(v, position)
                    }
                }
            })
        } else {
            convertView = genImageView(convertView, parent)

            @Suppress("UNCHECKED_CAST")
            val map = convertView!!.tag as HashMap<Any, Any>

            var holder = map["holder"] as ImageHolder
            val image = holder.image!!

            val param = image.layoutParams
            param.width = itemWidth
            param.height = itemHeight
            image.layoutParams = param

            // newest images are shown first, right after the camera item
            val relPos = mImages.size - 1 - (position - 1)
            // For example, with 5 paths position 1 maps to index 4 and position 5 to index 0.
            val path = mImages[relPos]
            val suffix: String = path.lowercase()


            // The extension check runs on the lowercased path, so ".GIF" also shows the flag.
            if (suffix.endsWith(".gif")) {
                holder.flag_gif!!.visibility = View.VISIBLE
            } else {
                holder.flag_gif!!.visibility = View.GONE
            }

            val file = File(mImages[relPos])

            val uri = Uri.fromFile(file)

            val options = RequestOptions.centerCropTransform()

            // Loading with the application context ties the request to the application's lifetime
            // rather than to a screen's.
            val requestBuilder: RequestBuilder<Drawable> = Glide.with(mContext.applicationContext)
                    .load(uri)
                    .apply(options)
            requestBuilder.into(holder.image!!)

            // Each bind sets both text and colour in every branch, so a recycled cell never keeps
            // the previous path's checked state.
            if (selectImages != null && selectImages!!.isNotEmpty()) {
                if (selectImages!!.contains(mImages[relPos])) {
                    holder.checkbox!!.setText(R.string.icon_checkbox_active)
                } else {
                    holder.checkbox!!.setText(R.string.icon_checkbox_normal)
                }
                holder.checkbox!!.setTextColor(if (selectImages!!.contains(mImages[relPos])) -0x2d00 else -0xf0f10)
            } else {
                holder.checkbox!!.setText(R.string.icon_checkbox_normal)
                holder.checkbox!!.setTextColor(-0xf0f10)
            }
        }

        // The whole cell is clickable, but position 0 is skipped; the index uses the same reversal
        // as the bind above.
        convertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mOnClickListener != null && position != 0) {
                    val relPos = mImages.size - 1 - (position - 1)
                    mOnClickListener!!.onTogglePhoto(v, position, mImages[relPos])
                }
            }
        })
        return convertView
    }

    /**
     * Returns the recycled view when its tag says it is a camera cell; otherwise inflates a new
     * one and stores its holder in the tag.
     */
    private fun genOpenCameraView(convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_grid_item_camera, parent, false)
            val holder = ButtonHolder()
            holder.button = convertView.findViewById<View>(R.id.btnOpenCamera) as Button?

            val map = HashMap<String, Any>()
            map["type"] = VIEW_TYPE_BUTTON
            map["holder"] = holder
            convertView.tag = map
            return convertView
        } else {
            @Suppress("UNCHECKED_CAST")
            val map = convertView!!.tag as HashMap<Any, Any>

            // A recycled image cell cannot serve here, so a null view is passed to force a fresh
            // inflate.
            if (map["type"] as Int != VIEW_TYPE_BUTTON) {
                return genOpenCameraView(null, parent)
            }
        }

        return convertView
    }


    /**
     * Image counterpart of genOpenCameraView: it reuses only cells tagged as image cells and
     * otherwise inflates the layout with image, checkbox and gif flag.
     */
    private fun genImageView(convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_grid_item, parent, false)
            val holder = ImageHolder()
            holder.image = convertView.findViewById<View>(R.id.image) as ImageView?
            holder.checkbox = convertView.findViewById<View>(R.id.checkbox) as TextView?
            holder.flag_gif = convertView.findViewById<View>(R.id.flag_gif) as TextView?

            val map = HashMap<String, Any>()
            map["type"] = VIEW_TYPE_IMAGE
            map["holder"] = holder
            convertView.tag = map
            return convertView
        } else {

            @Suppress("UNCHECKED_CAST")
            val map = convertView!!.tag as HashMap<Any, Any>

            if (map["type"] as Int != VIEW_TYPE_IMAGE) {
                return genImageView(null, parent)
            }
        }

        return convertView
    }

    /**
     * Filled once when the cell is inflated, so getView avoids repeated view lookups on rebind.
     */
    class ImageHolder {
        var image: ImageView? = null
        var checkbox: TextView? = null
        var flag_gif: TextView? = null
    }


    class ButtonHolder {
        var button: Button? = null
    }

    // click event listener interface
    interface OnClickListener {
        fun onTakePhoto(v: View, position: Int)
        fun onTogglePhoto(v: View, position: Int, path: String)
    }

    /**
     * The type values are what the tag's "type" entry holds and what the reuse checks compare
     * against.
     */
    companion object {
        private val TYPE_COUNT = 2
        private val VIEW_TYPE_BUTTON = 1
        private val VIEW_TYPE_IMAGE = 2
    }

}
