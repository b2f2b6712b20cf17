/*
 * List adapter that shows one row per album, with its bucket name and an item count filled into a
 * string resource. Each row keeps a ViewHolder in its view tag, so the child views are looked up
 * only once per inflated row and reused when the list recycles it.
 */
package so.dian.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.File

import so.dian.framework.R
import so.dian.framework.bean.Album

class AlbumListAdapter(private val mContext: Context,
                       private val albumList: List<Album>) : android.widget.BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return albumList.size
    }

    override fun getItem(position: Int): Any {
        return albumList[position]
    }

    /**
     * Ids are plain positions, so they change whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // A recycled view with no tag is inflated again, since there would be no holder to reuse.
        if (convertView == null || convertView.tag == null) {
            // Passing parent gives the row its layout params, while attachToRoot false leaves
            // attaching to the list.
            view = mInflater.inflate(R.layout.album_item, parent, false)
            holder = ViewHolder()
            holder.cover = view.findViewById<View>(R.id.album_cover) as ImageView
            holder.albumTitle = view.findViewById<View>(R.id.album_title) as TextView
            holder.albumCount = view.findViewById<View>(R.id.album_count) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val album = albumList[position]
        holder.albumTitle!!.text = album.bucketName
        // album.size fills the album_count format string.
        holder.albumCount!!.text = String.format(mContext.getString(R.string.album_count), album.size)
        val cover = album.cover
        if (cover != null) {
            Glide.with(mContext).load(File(cover)).into(holder.cover!!)
        }
        return view
    }

    class ViewHolder {
        var cover: ImageView? = null
        var albumTitle: TextView? = null
        var albumCount: TextView? = null
    }
}
