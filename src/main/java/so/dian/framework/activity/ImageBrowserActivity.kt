/*
 * Full-screen pager for browsing a list of image paths or URLs, passed in through intent extras,
 * which the caller can also use as a picker. onCreate reads the extras, fills the selection map
 * and swaps in any originals already cached. It then wires the adapter, indicator and page
 * listener. The shared index field drives the indicator, the counter, showViewOrigin and
 * downloads. A SharedPreferences file keyed by image URL records which originals were viewed, so
 * later launches load them directly. The confirm button returns the selected paths plus the
 * original-image flag, and an upward swipe, a tap or Back closes the screen with the same exit
 * animation.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.curioustechizen.ago.RelativeTimeTextView

import java.io.File

import so.dian.common.utils.ConvertUtils
import so.dian.framework.R
import so.dian.framework.adapter.PhotoPagerAdapter
import so.dian.framework.module.Router
import so.dian.framework.utils.ImgUtil
import so.dian.framework.view.CirclePageIndicator
import so.dian.framework.view.IconTextView

import uk.co.senab.photoview.PhotoViewAttacher

import android.support.v4.view.ViewPager

class ImageBrowserActivity : BaseActivity() {

    /**
     * Displayed sources, one per page; an entry may be replaced by its original URL at launch or
     * when the view-original button is clicked.
     */
    private var photos: ArrayList<String> = ArrayList()
    internal var adapter: PhotoPagerAdapter? = null
    internal var index: Int = 0
    private var showIndicator: Boolean = false
    internal var previewMode: Boolean = false
    /**
     * Page position mapped to path; a position counts as selected only while it holds a non-null
     * entry.
     */
    private val selectedPhotos = SparseArray<String>()
    internal var rootView: View? = null
    internal var useOriginImage: Boolean = false
    /**
     * Per-page metadata matched to photos by position; each map is read for the keys imageUrl,
     * imageSize and isOriginal.
     */
    private var imageInfoList: ArrayList<Map<String, String>>? = ArrayList()
    private var isMultiDown: Boolean = false
    /**
     * Set by the matrix listener so that dispatchTouchEvent ignores swipes while the picture is
     * zoomed.
     */
    private var isPicMagnified: Boolean = false
    private var picDefaultWidth: Int = 0
    private var picDefaultHeight: Int = 0
    internal var itemId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browser)
        initComponents()

        // Every photo starts selected, because each position is copied into selectedPhotos.
        photos = intent.getStringArrayListExtra("photos") ?: ArrayList()
        for (i in 0 until photos.size) {
            selectedPhotos.put(i, photos[i])
        }
        index = intent.getIntExtra("index", 0)
        showIndicator = intent.getBooleanExtra("showIndicator", true)
        previewMode = intent.getBooleanExtra("previewMode", false)
        useOriginImage = intent.getBooleanExtra("useOriginImage", false)
        if ("opus" == intent.getStringExtra("from")) {
            val downloadView = findViewById(R.id.downloadView) as LinearLayout
            downloadView.visibility = View.VISIBLE
        }
        if (previewMode) {
            val bottomLayout = findViewById(R.id.previewBottomLayout) as LinearLayout
            bottomLayout.visibility = View.VISIBLE

            val maxLength = findViewById(R.id.maxLength) as TextView
            maxLength.text = photos.size.toString()
            val titleBar = findViewById(R.id.titleBar) as RelativeLayout
            titleBar.visibility = View.VISIBLE
        }
        // Where a page's original was opened before, as recorded by setOriginImage, the stored URL
        // replaces the entry at the same position.
        imageInfoList = intent.getSerializableExtra("imageInfoList") as ArrayList<Map<String, String>>?
        if (null != imageInfoList && !imageInfoList!!.isEmpty()) {
            val size = imageInfoList!!.size
            for (i in 0 until size) {
                val imageUrl = imageInfoList!![i]["imageUrl"]
                if (hasOriginImage(imageUrl!!)) {
                    photos[i] = imageUrl
                }
            }
        }

        val viewPager = findViewById(R.id.viewPager) as ViewPager
        adapter = PhotoPagerAdapter(this@ImageBrowserActivity, photos)
        adapter!!.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View, x: Float, y: Float) {
                // Tapping closes the screen only in plain viewing: not in preview mode and without
                // image metadata.
                if (!previewMode && (null == imageInfoList || imageInfoList!!.isEmpty())) {
                    finish()
                    this@ImageBrowserActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
                }
            }
        })
        // Captures the pager size after the first layout and then unregisters itself, so the zoom
        // check below compares against the unzoomed size.
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                picDefaultWidth = viewPager.width
                picDefaultHeight = viewPager.height
                viewPager.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })

        adapter!!.setOnPhotoLongClickListener(PhotoLongClickListener(adapter!!))

        // Counts as magnified only when both width and height differ from the pager size; if
        // either matches, swipes still close the screen.
        adapter!!.setOnMatrixChangedListener(PhotoViewAttacher.OnMatrixChangedListener { rect -> isPicMagnified = picDefaultWidth.toFloat() != rect.width() && picDefaultHeight.toFloat() != rect.height() })
        viewPager.adapter = adapter
        viewPager.currentItem = index
        (findViewById(R.id.selectCount) as TextView).text = (index + 1).toString()
        val cpi = findViewById(R.id.photoIndicator) as CirclePageIndicator
        cpi.setViewPager(viewPager)
        (findViewById(R.id.photoIndicator) as CirclePageIndicator).setCurrentItem(index)
        // The dot indicator appears only when it is requested and there are at least two photos.
        if (showIndicator && photos.size > 1) {
            findViewById<View>(R.id.photoIndicator).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.photoIndicator).visibility = View.GONE
        }

        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps index in step with the pager; the counter is 1-based, so position 0 shows 1.
            override fun onPageSelected(position: Int) {
                index = position
                (findViewById(R.id.photoIndicator) as CirclePageIndicator).setCurrentItem(index)
                (findViewById(R.id.selectCount) as TextView).text = (index + 1).toString()
                showViewOrigin()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Only a positive timestamp is shown; otherwise the view goes invisible and still keeps
        // its space.
        if (intent.getLongExtra("time", 0) > 0) {
            (findViewById(R.id.textCreateTime) as RelativeTimeTextView).setReferenceTime(intent.getLongExtra("time", 0))
        } else {
            (findViewById(R.id.textCreateTime) as RelativeTimeTextView).visibility = View.INVISIBLE
        }

        if (intent.getStringExtra("description") != null) {
            (findViewById(R.id.textDescription) as TextView).text = intent.getStringExtra("description")
            (findViewById(R.id.textDescription) as TextView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.textDescription) as TextView).visibility = View.GONE
        }

        // With a title present, the service block is shown and a click opens the route detail/
        // followed by itemId, which is 0 when that extra is missing.
        if (intent.getStringExtra("title") != null) {
            itemId = intent.getLongExtra("itemId", 0)
            (findViewById(R.id.fromService) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.serviceTitle) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.serviceTitle) as TextView).text = intent.getStringExtra("title")

            (findViewById(R.id.serviceInfoLayout) as LinearLayout).setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    Router.sharedRouter().open("detail/"+itemId)
                }
            })
        } else {
            (findViewById(R.id.fromService) as TextView).visibility = View.GONE
            (findViewById(R.id.serviceTitle) as TextView).visibility = View.GONE
        }

        if (useOriginImage) {
            (findViewById(R.id.originImageHint) as TextView).setTextColor(resources.getColor(android.R.color.white))
            (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio_select)
            (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0xa1bb)
        } else {
            (findViewById(R.id.originImageHint) as TextView).setTextColor(-0x6f6f70)
            (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio)
            (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0x6f6f70)
        }

        // Both calls rely on photos, selectedPhotos and index being set above.
        updateSelectedImageSize()
        showViewOrigin()

    }

    /**
     * Shows the view-original button for the current page only if its metadata exists, is marked
     * original, has a positive size and that URL has not yet been cached. The button is hidden
     * first, so every early return leaves it hidden. A missing imageSize makes parseLong throw,
     * and the catch below also leaves it hidden.
     */
    private fun showViewOrigin() {
        try {
            var textViewOriginImage = findViewById(R.id.viewOriginImage) as TextView
            textViewOriginImage.visibility = View.GONE
            if (null == imageInfoList) {
                return
            }
            if (imageInfoList!!.size <= index) {
                return
            }
            val imgUrl = imageInfoList!![index]["imageUrl"]
            val imgSize = java.lang.Long.parseLong(imageInfoList!![index]["imageSize"])
            val isOrigin = java.lang.Boolean.parseBoolean(imageInfoList!![index]["isOriginal"])
            if (!isOrigin) {
                return
            }
            if (imgSize <= 0) {
                return
            }
            if (hasOriginImage(imgUrl!!)) {
                return
            }
            (findViewById(R.id.viewOriginImage) as TextView).text = "查看原图(" + ImgUtil.formatFileSize(imgSize) + ")"
            (findViewById(R.id.viewOriginImage) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.viewOriginImage) as TextView).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    // Swaps the current page to the original URL and redraws the pager; recording
                    // the URL makes onCreate use it on later launches.
                    photos[index] = imgUrl
                    adapter!!.notifyDataSetChanged()
                    (findViewById(R.id.viewOriginImage) as TextView).visibility = View.GONE
                    setOriginImage(imgUrl)
                }
            })
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun initComponents() {
        rootView = findViewById(R.id.rootView)
        (findViewById(R.id.origin_layout) as LinearLayout).setOnClickListener {
            if (useOriginImage) {
                (findViewById(R.id.originImageHint) as TextView).setTextColor(-0x6f6f70)
                (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio)
                (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0x6f6f70)
            } else {
                (findViewById(R.id.originImageHint) as TextView).setTextColor(resources.getColor(android.R.color.white))
                (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio_select)
                (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0xa1bb)
            }
            useOriginImage = !useOriginImage
            updateSelectedImageSize()
        }

        val btnConfirm = findViewById(R.id.btnConfirm) as Button
        // Returns the selected paths in page order, skipping positions without an entry, together
        // with the original-image flag.
        btnConfirm.setOnClickListener(View.OnClickListener {
            val data = Intent()
            data.putExtra("useOriginImage", useOriginImage)
            val selectedPhotoList = ArrayList<String>()
            for (j in 0 until photos.size) {
                    if (selectedPhotos.get(j) != null) {
                        selectedPhotoList.add(selectedPhotos.get(j))
                    }
            }
            data.putStringArrayListExtra("selectedPhotoList", selectedPhotoList)
            setResult(Activity.RESULT_OK, data)
            finish()
        })
    }

    /**
     * Saves the page currently shown, the same action as a long press.
     */
    fun handleDownload(view: View) {
        adapter!!.downloadPic(index)
    }

    fun enableOrDisableOriginImage(v: View) {
        if (useOriginImage) {
            (findViewById(R.id.originImageHint) as TextView).setTextColor(-0x6f6f70)
            (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio)
            (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0x6f6f70)
        } else {
            (findViewById(R.id.originImageHint) as TextView).setTextColor(resources.getColor(android.R.color.white))
            (findViewById(R.id.originImageIcon) as IconTextView).setText(R.string.icon_radio_select)
            (findViewById(R.id.originImageIcon) as IconTextView).setTextColor(-0xa1bb)
        }
        useOriginImage = !useOriginImage
        updateSelectedImageSize()
    }


    /**
     * Turns a mostly vertical upward swipe into a close gesture, unless a second finger went down
     * or the picture is zoomed; in that case ACTION_UP only flips isMultiDown back and the event
     * passes on.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_POINTER_2_DOWN -> isMultiDown = true
            MotionEvent.ACTION_DOWN -> {
                pointX = event.x
                pointY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (isMultiDown || isPicMagnified) {
                    isMultiDown = !isMultiDown

                } else {
                    // A mostly vertical upward swipe longer than 60dp closes the browser
                    val k = Math.abs((event.y - pointY) / (event.x - pointX))
                    if (k > 1.5 && pointY > event.y) {
                        if (pointY - event.y > ConvertUtils.dip2px(this, 60)) {
                            finish()
                            this@ImageBrowserActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
                        }
                        // Any steep upward move is consumed even when it is too short to close, so
                        // the pager never receives that ACTION_UP.
                        return true
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }


    /**
     * Treats each selected entry as a local file path and adds up the sizes; an entry that throws
     * is skipped. The total appears in the hint only when it is positive and the original option
     * is on.
     */
    private fun updateSelectedImageSize() {
        var selectedImageSize: Long = 0
        for (j in 0 until photos.size) {
            try {
                if (selectedPhotos.get(j) == null) {
                    continue
                }
                val file = File(photos[j])
                selectedImageSize += ImgUtil.getFileSize(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (selectedImageSize > 0 && useOriginImage) {
            (findViewById(R.id.originImageHint) as TextView).text = "原图（共" + ImgUtil.formatFileSize(selectedImageSize) + "）"
        } else {
            (findViewById(R.id.originImageHint) as TextView).text = "原图"
        }
    }

    /**
     * Touch-down point that ACTION_UP measures against.
     */
    private var pointX: Float = 0.toFloat()
    private var pointY: Float = 0.toFloat()

    /**
     * Lookups are keyed by the full image URL and default to false for URLs never recorded.
     */
    fun hasOriginImage(imgUrl: String): Boolean {
        val share = getSharedPreferences("chat_info", Context.MODE_PRIVATE)
        return share.getBoolean(imgUrl, false)
    }


    fun setOriginImage(imgUrl: String) {
        val share = getSharedPreferences("chat_info", Context.MODE_PRIVATE)
        val editor = share.edit()
        editor.putBoolean(imgUrl, true)
        // commit writes synchronously, so the flag is stored before the page reloads.
        editor.commit()
    }

    /**
     * Uses the same exit animation as the tap and swipe closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this@ImageBrowserActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
    }
    companion object {
        private val CONTEXT_MENU_ITEM_DOWNLOAD = 0x01
    }
}
