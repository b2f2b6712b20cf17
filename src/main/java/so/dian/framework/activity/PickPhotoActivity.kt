/*
 * Photo picker for route "pick/photo". Lists the device's images from MediaStore in a grid whose first cell
 * opens the camera, with an album list to narrow the grid to one bucket. Extras: isCheckbox (several photos,
 * up to maxLength; otherwise one tap picks one photo), maxLength, supportOriginal (shows the 原图 toggle),
 * position and action (handed back). The result (RESULT_OK) carries "images" (ArrayList<String> of local
 * paths), "useOriginImage", "position" and "action".
 */
package so.dian.framework.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView

import java.io.File

import so.dian.framework.PermissionManager
import so.dian.framework.R
import so.dian.framework.adapter.AlbumListAdapter
import so.dian.framework.adapter.PhotoGridAdapter
import so.dian.framework.bean.Album
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView

/**
 * The grid adapter calls back into onTakePhoto and onTogglePhoto. The grid and album adapters read
 * the lists below in place, so after any change notifyDataSetChanged is needed before the screen
 * shows it.
 */
class PickPhotoActivity : BaseActivity(), PhotoGridAdapter.OnClickListener {

    companion object {
        const val ROUTE_PATH = "pick/photo"
        /**
         * Must match a FileProvider authority in the app manifest, or getUriForFile throws and
         * onTakePhoto falls back to a plain file Uri.
         */
        const val FILE_PROVIDER_AUTHORITY = "so.dian.powerblue.fileProvider"
        /**
         * REQUEST_TAKE_PHOTO and REQUEST_PREVIEW route results in onActivityResult, so the two
         * must stay distinct.
         */
        private const val REQUEST_TAKE_PHOTO = 201
        private const val REQUEST_PREVIEW = 202
        private const val REQUEST_PERMISSION_STORAGE = 203
    }

    private var isCheckbox = false
    private var maxLength = 1
    private var supportOriginal = false
    private var position = 0
    private var action: String? = null
    /**
     * Flipped by toggleOriginImage, updated from the preview's answer, and returned in the result.
     */
    private var useOriginImage = false

    /** Every image path of the device, oldest first (the grid shows the newest first). */
    private val allImages = ArrayList<String>()
    /** The bucket id of each path in [allImages]. */
    private val imageBuckets = HashMap<String, String?>()
    /** The images the grid shows (all, or one album's). */
    private val shownImages = ArrayList<String>()
    /**
     * When present, album 0 is the all-images entry with a null bucket id, built in loadImages;
     * showAlbum depends on that position.
     */
    val albums = ArrayList<Album>()
    /**
     * Paths in tap order, returned as the images extra.
     */
    val selectedImages = ArrayList<String>()

    private var gridAdapter: PhotoGridAdapter? = null
    private var albumAdapter: AlbumListAdapter? = null
    /**
     * Set just before the capture intent starts and read back when its result arrives.
     */
    private var cameraFile: File? = null
    private var permissionManager: PermissionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_photo)

        isCheckbox = intent.getBooleanExtra("isCheckbox", false)
        maxLength = intent.getIntExtra("maxLength", 1)
        if (maxLength <= 0) {
            maxLength = 1
        }
        supportOriginal = intent.getBooleanExtra("supportOriginal", false)
        position = intent.getIntExtra("position", 0)
        action = intent.getStringExtra("action")

        findViewById<View>(R.id.originLayout).visibility = if (supportOriginal) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnComplete).visibility = if (isCheckbox) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvPreview).visibility = if (isCheckbox) View.VISIBLE else View.INVISIBLE

        // The adapter is built over shownImages itself, so showAlbum refills that list in place
        // rather than replacing it.
        gridAdapter = PhotoGridAdapter(this, shownImages)
        gridAdapter!!.setSelectImages(selectedImages)
        gridAdapter!!.setOnClickListener(this)
        findViewById<GridView>(R.id.gridPhotos).adapter = gridAdapter

        albumAdapter = AlbumListAdapter(this, albums)
        val albumList = findViewById<ListView>(R.id.listAlbums)
        albumList.adapter = albumAdapter
        // The index maps straight into albums because the adapter wraps that same list.
        albumList.onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ -> showAlbum(albums[index]) }

        // Must exist before loadImages, which uses it when the query throws SecurityException.
        permissionManager = PermissionManager(this)
        loadImages()
        // Starts the complete button in its disabled 完成 state while nothing is selected.
        updateSelection()
    }

    /** Reads the images and their albums from MediaStore. */
    fun loadImages() {
        // Clearing first lets this run again after a permission answer without duplicate entries.
        allImages.clear()
        imageBuckets.clear()
        albums.clear()
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val cursor: Cursor? = try {
            // Album(null, null, null) is built only to supply the sort expression.
            queryImages(projection, Album(null, null, null).sortOrder())
        } catch (e: SecurityException) {
            // Without read permission it asks for the permission and lists nothing;
            // onRequestPermissionsResult reloads afterwards.
            permissionManager!!.checkAndRequestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            null
        } catch (e: Exception) {
            // a provider that cannot sort by the expression: newest rows are the last ones
            try {
                queryImages(projection, null)?.let { ReversedCursor(it) }
            } catch (e2: Exception) {
                e2.printStackTrace()
                null
            }
        }
        // Rows come newest first, either through the sort order or through ReversedCursor.
        val newestFirst = ArrayList<String>()
        // Keyed by bucket id, null included. LinkedHashMap keeps albums in first-seen order, which
        // is the order of their newest images.
        val byBucket = LinkedHashMap<String?, Album>()
        cursor?.use {
            val dataIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
            val bucketIdIndex = it.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameIndex = it.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (it.moveToNext()) {
                // Rows without a path are skipped and count toward no album.
                val path = it.getString(dataIndex) ?: continue
                // A missing column gives index -1, so the bucket reads as null and those images
                // group under the null key.
                val bucketId = if (bucketIdIndex >= 0) it.getString(bucketIdIndex) else null
                val bucketName = if (bucketNameIndex >= 0) it.getString(bucketNameIndex) else null
                newestFirst.add(path)
                imageBuckets[path] = bucketId
                val album = byBucket[bucketId]
                if (album == null) {
                    // The first row seen for a bucket is its newest image and becomes the cover;
                    // later rows from the same bucket only raise its size.
                    byBucket[bucketId] = Album(bucketId, bucketName ?: "", path)
                } else {
                    album.size++
                }
            }
        }
        // Stored oldest first: rows C, B, A (newest first) become A, B, C.
        allImages.addAll(newestFirst.reversed())
        // With no images, albums stays empty, so toggleAlbumList never opens the list and
        // showAlbum(null) shows an empty grid.
        if (newestFirst.isNotEmpty()) {
            // The all-images entry has a null bucket id, uses the newest image as its cover and
            // counts every image.
            val all = Album(null, "所有图片", newestFirst[0])
            all.size = newestFirst.size
            albums.add(all)
            albums.addAll(byBucket.values)
        }
        albumAdapter?.notifyDataSetChanged()
        showAlbum(if (albums.isEmpty()) null else albums[0])
    }

    /**
     * Queries every external image with no filter; loadImages handles both a null cursor and a
     * thrown exception.
     */
    private fun queryImages(projection: Array<String>, sortOrder: String?): Cursor? {
        return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder)
    }

    /** Shows the album's images in the grid (all images for the first album) and hides the album list. */
    fun showAlbum(album: Album?) {
        shownImages.clear()
        // && binds before ||, so only the first album with a null bucket id shows everything. Any
        // other album filters by its own id; for example, an album with id "123" shows only the
        // paths mapped to "123".
        if (album == null || albums.indexOf(album) == 0 && album.bucketId == null) {
            shownImages.addAll(allImages)
        } else {
            // filterTo keeps the oldest-first order of allImages.
            allImages.filterTo(shownImages) { imageBuckets[it] == album.bucketId }
        }
        findViewById<TextView>(R.id.tvAlbum).text = (album?.bucketName ?: "所有图片") + " ▾"
        // Picking an album always closes the list.
        findViewById<View>(R.id.listAlbums).visibility = View.GONE
        gridAdapter?.notifyDataSetChanged()
    }

    fun toggleAlbumList(v: View) {
        val list = findViewById<View>(R.id.listAlbums)
        // With no albums the list can only be closed, never opened.
        list.visibility = if (list.visibility == View.VISIBLE || albums.isEmpty()) View.GONE else View.VISIBLE
    }

    fun onBackClick(v: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        val list = findViewById<View>(R.id.listAlbums)
        // Back first closes an open album list and leaves the picker only on the next press.
        if (list.visibility == View.VISIBLE) {
            list.visibility = View.GONE
            return
        }
        super.onBackPressed()
    }

    override fun onTakePhoto(v: View, position: Int) {
        if (!permissionManager!!.cameraPermission()) {
            return
        }
        // Falls back to an internal Pictures folder when getExternalFilesDir returns null.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(filesDir, "Pictures")
        dir.mkdirs()
        val file = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
        // Kept so onActivityResult knows which file the camera was asked to fill.
        cameraFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri: Uri = try {
            FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
        } catch (e: Exception) {
            Uri.fromFile(file)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // These grants let the camera app write to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no app handles ACTION_IMAGE_CAPTURE, startActivityForResult throws, and the user sees
        // a toast instead.
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        } catch (e: Exception) {
            toast("无法打开相机")
        }
    }

    override fun onTogglePhoto(v: View, position: Int, path: String) {
        // In single mode a tap replaces any selection and finishes at once with that one path.
        if (!isCheckbox) {
            selectedImages.clear()
            selectedImages.add(path)
            finishWithResult()
            return
        }
        // Checkbox mode toggles the path. With maxLength 3 and three paths chosen, tapping a new
        // photo only shows the toast, while tapping a chosen photo removes it.
        if (selectedImages.contains(path)) {
            selectedImages.remove(path)
        } else if (selectedImages.size >= maxLength) {
            toast("最多只能选择" + maxLength + "张图片")
            return
        } else {
            selectedImages.add(path)
        }
        updateSelection()
    }

    private fun updateSelection() {
        val complete = findViewById<Button>(R.id.btnComplete)
        complete.isEnabled = selectedImages.isNotEmpty()
        // For example, two photos chosen with maxLength 9 reads 完成(2/9).
        complete.text = if (selectedImages.isEmpty()) "完成" else "完成(" + selectedImages.size + "/" + maxLength + ")"
        findViewById<TextView>(R.id.tvPreview).isEnabled = selectedImages.isNotEmpty()
        // Redraws the grid so its cells follow selectedImages.
        gridAdapter?.notifyDataSetChanged()
    }

    fun toggleOriginImage(v: View) {
        useOriginImage = !useOriginImage
        val icon = findViewById<IconTextView>(R.id.originIcon)
        icon.setText(if (useOriginImage) R.string.icon_radio_select else R.string.icon_radio)
        icon.setTextColor(if (useOriginImage) -0xa1bb else -0x6f6f70)
    }

    /** Shows the chosen photos in the image browser (preview mode); its confirm comes back to [onActivityResult]. */
    fun preview(v: View) {
        if (selectedImages.isEmpty()) {
            return
        }
        // Passes a copy of the selection; nothing opens when commonModule is null.
        ModuleManager.getInstance().commonModule?.browserImages(ArrayList(selectedImages), 0, "pick", true,
                useOriginImage, REQUEST_PREVIEW, this)
    }

    fun complete(v: View) {
        if (selectedImages.isEmpty()) {
            return
        }
        finishWithResult()
    }

    private fun finishWithResult() {
        val data = Intent()
        data.putStringArrayListExtra("images", ArrayList(selectedImages))
        data.putExtra("useOriginImage", useOriginImage)
        data.putExtra("position", position)
        // position and action are returned unchanged from the launching intent.
        data.putExtra("action", action)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TAKE_PHOTO) {
            val file = cameraFile
            // A cancelled capture or a missing or empty file is ignored.
            if (resultCode == Activity.RESULT_OK && file != null && file.exists() && file.length() > 0) {
                // Asks the media scanner to index the new file so later MediaStore queries list
                // it.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                // The new path goes at the end of both lists, the newest end of the oldest-first
                // order. imageBuckets gets no entry for it, so album views with a non-null bucket
                // id leave it out.
                allImages.add(file.absolutePath)
                shownImages.add(file.absolutePath)
                // Auto-selects the new photo while there is room. In single mode this finishes at
                // once with it; in checkbox mode 2 of 3 chosen becomes 3 of 3. When the selection
                // is full, the photo only appears in the grid.
                if (!isCheckbox || selectedImages.size < maxLength) {
                    onTogglePhoto(findViewById(R.id.gridPhotos), 1, file.absolutePath)
                } else {
                    gridAdapter?.notifyDataSetChanged()
                }
            }
        } else if (requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            val kept = data.getStringArrayListExtra("selectedPhotoList")
            if (kept != null) {
                // The browser's kept list narrows the selection, and retainAll keeps the picker's
                // order.
                selectedImages.retainAll(kept)
            }
            // Syncs the original-image choice only when it differs, going through
            // toggleOriginImage so the icon updates too. The default is the current value, so a
            // missing extra changes nothing.
            if (supportOriginal && data.getBooleanExtra("useOriginImage", useOriginImage) != useOriginImage) {
                toggleOriginImage(findViewById(R.id.originLayout))
            }
            // Confirming the preview ends the picker with whatever selection remains.
            finishWithResult()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads after any permission answer while nothing is loaded, such as the answer to the
        // storage request made in loadImages.
        if (allImages.isEmpty()) {
            loadImages()
        }
    }

    /** A cursor read backwards. */
    private class ReversedCursor(cursor: Cursor) : android.database.CursorWrapper(cursor) {
        /**
         * Starts one past the last row, so the first moveToNext lands on count - 1.
         */
        private var index = cursor.count

        /**
         * Only moveToNext is reversed; other moves keep the wrapped cursor's order. Three rows are
         * read as 2, 1, 0, then index -1 returns false; an empty cursor returns false on the first
         * call.
         */
        override fun moveToNext(): Boolean {
            index--
            return index >= 0 && super.moveToPosition(index)
        }
    }
}
