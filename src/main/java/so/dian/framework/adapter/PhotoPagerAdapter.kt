/*
 * Shows a list of images as swipeable pages, each in a zoomable PhotoView with a centred
 * ProgressBar that is hidden once Glide finishes loading. Strings that start with "http" are
 * loaded as network URLs, and any other string is loaded as a local File path. Callers register
 * tap, matrix-change and long-click listeners through the setters. Each page checks the current
 * listener field when an event arrives, so listeners can be set or replaced after pages exist.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page, and
 * downloadPic/download hand a URL to DownloadPicUtils together with the screen size read at
 * construction.
 */
package so.dian.framework.adapter

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File

import so.dian.framework.utils.DownloadPicUtils

import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * mData is kept by reference, so edits to the caller's list reach the pager but show only after
 * notifyDataSetChanged.
 */
class PhotoPagerAdapter(internal var mContext: Context, internal var mData: ArrayList<String>) : PagerAdapter() {
    /**
     * The three listener fields may stay null, in which case the matching page events are simply
     * dropped.
     */
    internal var mOnPhotoTapListener: PhotoViewAttacher.OnPhotoTapListener? = null
    internal var mOnMatrixChangedListener: PhotoViewAttacher.OnMatrixChangedListener? = null
    internal var onPhotoLongClickListener: OnPhotoLongClickListener? = null
    private val mInflater: LayoutInflater
    /**
     * Screen width and height are set once in init and are not refreshed if the display later
     * changes.
     */
    private val screen_width: Int
    private val screen_height: Int

    fun setOnPhotoTapListener(mOnPhotoTapListener: PhotoViewAttacher.OnPhotoTapListener?) {
        this.mOnPhotoTapListener = mOnPhotoTapListener
    }

    fun setOnPhotoLongClickListener(onPhotoLongClickListener: OnPhotoLongClickListener?) {
        this.onPhotoLongClickListener = onPhotoLongClickListener
    }

    fun setOnMatrixChangedListener(mOnMatrixChangedListener: PhotoViewAttacher.OnMatrixChangedListener?) {
        this.mOnMatrixChangedListener = mOnMatrixChangedListener
    }

    override fun getCount(): Int {
        return mData.size
    }

    init {
        mInflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dm = mContext.resources.displayMetrics
        screen_width = dm.widthPixels
        screen_height = dm.heightPixels
    }

    /**
     * Each page is a RelativeLayout holding the PhotoView and the spinner, and that layout is both
     * added to the container and returned as the page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val layout = RelativeLayout(container.context)
        val photo = PhotoView(container.context)
        val progressBar = ProgressBar(container.context)
        val photoUrl = mData.get(position)
        if (!TextUtils.isEmpty(photoUrl) && photoUrl.startsWith("http")) {
            Glide.with(mContext).load(photoUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false leaves failure handling to Glide, and the spinner stays
                        // visible because only onResourceReady hides it.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // Returning false lets Glide still place the drawable into photo; this
                        // callback only hides the spinner.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            if (progressBar.visibility == View.VISIBLE) {
                                progressBar.visibility = View.GONE
                            }
                            return false
                        }
                    }).into(photo)
        } else {
            Glide.with(mContext).load(File(photoUrl))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            if (progressBar.visibility == View.VISIBLE) {
                                progressBar.visibility = View.GONE
                            }
                            return false
                        }
                    }).into(photo)
        }

        photo.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View, x: Float, y: Float) {
                if (mOnPhotoTapListener != null) {
                    mOnPhotoTapListener!!.onPhotoTap(view, x, y)
                }
            }
        })

        // Taps outside the image area are also reported through onPhotoTap, so one listener
        // receives both kinds of tap.
        photo.setOnViewTapListener(object : PhotoViewAttacher.OnViewTapListener {
            override fun onViewTap(view: View, x: Float, y: Float) {
                if (mOnPhotoTapListener != null) {
                    mOnPhotoTapListener!!.onPhotoTap(view, x, y)
                }
            }
        })

        photo.setOnMatrixChangeListener(object : PhotoViewAttacher.OnMatrixChangedListener {
            override fun onMatrixChanged(rect: RectF) {
                if (mOnMatrixChangedListener != null) {
                    mOnMatrixChangedListener!!.onMatrixChanged(rect)
                }
            }
        })

        // The URL captured for this position is passed on, and returning false leaves the long
        // press unconsumed.
        photo.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (onPhotoLongClickListener != null) {
                    onPhotoLongClickListener!!.onLongClick(photoUrl)
                }
                return false
            }
        })

        layout.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        progressBar.layoutParams = params
        // The spinner is added after the photo, so it draws on top of it, centred by the rules
        // above.
        layout.addView(progressBar)
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return layout
    }

    /**
     * Removes the layout that instantiateItem returned for this page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * An index at or beyond mData.size is ignored without an error.
     */
    fun downloadPic(index: Int) {
        if (index < mData.size) {
            download(mData[index])
        }
    }

    fun download(photoUrl: String) {
        DownloadPicUtils.download(mContext, photoUrl, screen_width, screen_height)
    }

    interface OnPhotoLongClickListener {
        fun onLongClick(url: String)
    }

    /**
     * POSITION_NONE makes the ViewPager destroy and re-create all pages on every
     * notifyDataSetChanged, which reloads each image.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    /**
     * A page view matches its key only when it is the same layout that instantiateItem returned.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

}
