package so.dian.framework.photo

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File

import so.dian.framework.R
import so.dian.framework.adapter.BaseAdapter
import so.dian.framework.view.RoundProgressBar

class ImageUploadingGridAdapter(context: Context, list: MutableList<String>?): BaseAdapter<String>(context, list) {
    override fun onBindViewHolder(baseViewHolder: BaseViewHolder, pos: Int) {
        val holder = baseViewHolder as ViewHolder
        val url = getItem(pos) as String
        // For an empty entry nothing is loaded and the progress bar gets no position tag.
        if (!TextUtils.isEmpty(url)) {
            val uri: Uri = if (url.matches(Regex("http://.*")) || url.matches(Regex("https://.*"))) {
                Uri.parse(url)
            }else{
                Uri.fromFile(File(url))
            }
            Glide.with(mContext)
                    .load(uri)
                    .apply(RequestOptions.centerCropTransform())
                    .into(holder.imageView)
            // the position tag lets the uploader find this item's progress bar
            holder.roundProgressBar.tag = pos
        }
    }

    override fun onCreateViewHolder(pos: Int, parent: ViewGroup): BaseViewHolder {
        val view = mInflater.inflate(R.layout.grid_item_image_uploading, parent, false)
        return ViewHolder(view)
    }

    /**
     * The casts throw if the inflated layout's views with these ids are not an ImageView and a
     * RoundProgressBar.
     */
    private class ViewHolder(itemView: View): BaseViewHolder(itemView) {
        internal var imgIndex: TextView? = null
        internal var imageView: ImageView = itemView.findViewById<View>(R.id.image_uploading) as ImageView
        internal var roundProgressBar: RoundProgressBar = itemView.findViewById<View>(R.id.roundProgressBar) as RoundProgressBar
    }
}
