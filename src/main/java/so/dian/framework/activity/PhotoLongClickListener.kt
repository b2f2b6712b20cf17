/*
 * Handles long presses on pager photos by ignoring the given URL.
 */
package so.dian.framework.activity

import so.dian.framework.adapter.PhotoPagerAdapter

class PhotoLongClickListener internal constructor() : PhotoPagerAdapter.OnPhotoLongClickListener {

    override fun onLongClick(url: String) {
    }

}
