/*
 * Handles long presses on pager photos by saving the pressed photo through the adapter's download.
 */
package so.dian.framework.activity

import so.dian.framework.adapter.PhotoPagerAdapter

class PhotoLongClickListener internal constructor(private val adapter: PhotoPagerAdapter) : PhotoPagerAdapter.OnPhotoLongClickListener {

    override fun onLongClick(url: String) {
        adapter.download(url)
    }

}
