/*
 * Registers an in-memory MediaStore provider holding three image rows that point at real cache
 * files. It then drives the photo picker opened through CommonModule: single choice, multiple
 * choice, the camera cell, and the preview through the image browser. Each picker is built from
 * the intent its host started with request code 9, and results are read from the shadow's result
 * intent under "images". The two upload tests skip the picker and call
 * PickPhoto.showUploadingDialog directly with a path list containing a file that does not exist,
 * then check the failure toast and the callback reply.
 */
package so.dian.framework

import com.github.lzyzsd.jsbridge.CallBackFunction
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.framework.activity.PickPhotoActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.photo.PickPhoto
import so.dian.powerblue.waitFor
import java.io.File

/** Photo picking (route pick/photo through CommonModule) over MediaStore rows the test inserts, and PickPhoto's upload. */
@RunWith(RobolectricTestRunner::class)
class PickPhotoTest {

    /** The device's MediaStore: one SQLite table of images. */
    class Media : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            // SQLiteDatabase.create(null) opens a database in memory, so each provider instance
            // starts empty.
            db = SQLiteDatabase.create(null)
            db.execSQL("create table images (_id integer primary key, _data text, bucket_id text, bucket_display_name text, datetaken integer, date_modified integer)")
            return true
        }
        /**
         * The uri is ignored: every query and insert goes to the single images table, with the
         * picker's projection, selection and sort order passed straight through.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
                db.query("images", projection, selection, args, null, null, sortOrder)
        /**
         * The returned uri ends in the new row id, the same shape a MediaStore insert returns.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert("images", null, values).toString())
        override fun getType(uri: Uri): String? = null
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val paths = ArrayList<String>()

    /** Three pictures, taken one after another, in two albums. */
    @Before
    fun insertImages() {
        // Registering under MediaStore.AUTHORITY makes the picker's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        for (i in 1..3) {
            // File i holds 600*i bytes, so the three files are 600, 1200 and 1800 bytes long and
            // can be told apart by size.
            val file = File(app.cacheDir, "IMG_$i.png").apply { writeBytes(ByteArray(600 * i) { it.toByte() }) }
            paths.add(file.absolutePath)
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", file.absolutePath); put("bucket_id", if (i == 1) "b1" else "b2")
                // Image 1 goes to album b1 "Camera", and images 2 and 3 go to b2 "Download";
                // datetaken values of 1000, 2000 and 3000 make image 3 the newest.
                put("bucket_display_name", if (i == 1) "Camera" else "Download"); put("datetaken", 1000L * i)
            })
        }
    }

    private fun pick(open: (Activity) -> Unit): Pair<Activity, PickPhotoActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        open(host)
        val started = shadowOf(host).nextStartedActivityForResult
        // Every caller passes 9, so this checks that the request code survives into the started
        // intent.
        assertEquals(9, started.requestCode)
        return host to Robolectric.buildActivity(PickPhotoActivity::class.java, started.intent).setup().get()
    }

    /** Taps the grid cell [position] (0 is the camera, 1 the newest picture). */
    private fun tap(picker: PickPhotoActivity, position: Int) {
        val grid = picker.findViewById<GridView>(R.id.gridPhotos)
        // Calls getView directly instead of laying out the grid, and performClick fires the
        // returned cell's own click listener.
        grid.adapter.getView(position, null, grid).performClick()
    }

    @Test
    fun singleChoiceListsTheImagesNewestFirstAndReturnsOne() {
        val (_, picker) = pick { ModuleManager.getInstance().commonModule!!.pickSinglePhoto(false, 9, it) }
        // There are four cells: the camera cell plus the three images.
        assertEquals(4, picker.findViewById<GridView>(R.id.gridPhotos).adapter.count)
        assertEquals(listOf("所有图片", "Download", "Camera"), picker.albums.map { it.bucketName })
        // The all-pictures entry comes first with 3 images, then Download with images 2 and 3,
        // then Camera with image 1.
        assertEquals(listOf(3, 2, 1), picker.albums.map { it.size })
        tap(picker, 1)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Cell 1 is the newest picture, so the single result is paths[2], the third file.
        assertEquals(listOf(paths[2]), shadowOf(picker).resultIntent.getStringArrayListExtra("images"))
    }

    @Test
    fun multiChoiceStopsAtMaxLength() {
        val (_, picker) = pick { ModuleManager.getInstance().commonModule!!.pickMultiPhoto(2, false, 9, it) }
        // Cells 3, 2 and 1 hold paths[0], paths[1] and paths[2]; the third tap goes past the limit
        // of 2 and is refused with a toast.
        tap(picker, 3)
        tap(picker, 2)
        tap(picker, 1)
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast())
        val complete = picker.findViewById<Button>(R.id.btnComplete)
        assertEquals("完成(2/2)", complete.text.toString())
        complete.performClick()
        val images = shadowOf(picker).resultIntent.getStringArrayListExtra("images")!!
        // The result keeps tap order, not grid order.
        assertEquals(listOf(paths[0], paths[1]), images)
    }

    @Test
    fun theCameraCellTakesAPhotoAndReturnsIt() {
        forgetFileProviderRoots()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val (_, picker) = pick { ModuleManager.getInstance().commonModule!!.pickSinglePhoto(false, 9, it) }
        val grid = picker.findViewById<GridView>(R.id.gridPhotos)
        grid.adapter.getView(0, null, grid).findViewById<Button>(R.id.btnOpenCamera).performClick()
        val capture = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(PickPhotoActivity.FILE_PROVIDER_AUTHORITY, output.authority)
        // Acts as the camera app by writing 900 bytes to the pictures file named by the output
        // uri's last segment before the result returns.
        File(picker.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(ByteArray(900) { 7 })
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null)
        val images = shadowOf(picker).resultIntent.getStringArrayListExtra("images")!!
        // A 900-byte result shows that the returned path is the file behind the output uri, not
        // one of the MediaStore images.
        assertEquals(900L, File(images.single()).length())
    }

    /** The picker's preview (the image browser in preview mode) confirms the choice. */
    @Test
    fun thePreviewConfirmsTheChoice() {
        val (_, picker) = pick { ModuleManager.getInstance().commonModule!!.pickMultiPhoto(3, false, 9, it) }
        tap(picker, 1)
        // Taps on cells 1 and 2 choose paths[2] and then paths[1].
        tap(picker, 2)
        picker.findViewById<android.view.View>(R.id.tvPreview).performClick()
        val preview = shadowOf(picker).nextStartedActivityForResult.intent
        val browser = Robolectric.buildActivity(so.dian.framework.activity.ImageBrowserActivity::class.java, preview).setup().get()
        // The preview shows the number chosen, 2, in maxLength.
        assertEquals("2", browser.findViewById<android.widget.TextView>(R.id.maxLength).text.toString())
        browser.findViewById<Button>(R.id.btnConfirm).performClick()
        // The browser's result is handed back to the picker by hand, and the picker then finishes
        // with the chosen paths in tap order.
        shadowOf(picker).receiveResult(preview, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
        assertTrue(picker.isFinishing)
        assertEquals(listOf(paths[2], paths[1]), shadowOf(picker).resultIntent.getStringArrayListExtra("images"))
    }

    @Test
    fun aFailedUploadIsTold() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This path was never written, so its upload fails and the failure toast follows.
        PickPhoto(host, null, false).showUploadingDialog(mutableListOf(File(host.cacheDir, "gone.png").absolutePath))
        waitFor { ShadowToast.getTextOfLatestToast() == "上传图片失败" }
    }

    /** A tap on the camera cell beside its button does nothing. */
    @Test
    fun aTapBesideTheCameraButtonDoesNothing() {
        val (_, picker) = pick { ModuleManager.getInstance().commonModule!!.pickMultiPhoto(2, false, 9, it) }
        // Position 0 clicks the cell itself rather than its btnOpenCamera, so no activity starts
        // and the picker stays open.
        tap(picker, 0)
        assertFalse(picker.isFinishing)
        assertEquals(null, shadowOf(picker).nextStartedActivityForResult)
    }

    /** Confirming after one image of two failed to upload tells the page that the upload did not succeed. */
    @Test
    fun confirmingAfterAFailedUploadIsNoSuccess() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val replies = mutableListOf<String>()
        PickPhoto(host, CallBackFunction { replies += it!! }, false)
                .showUploadingDialog(mutableListOf(paths[0], File(host.cacheDir, "gone.png").absolutePath))
        waitFor { ShadowToast.getTextOfLatestToast() == "上传图片失败" }
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Clicking the dialog's positive button sends a single JSON reply whose success is false
        // and whose data holds one entry for the two paths given.
        val reply = com.alibaba.fastjson.JSON.parseObject(replies.single())
        assertEquals(false, reply["success"])
        assertEquals(1, reply.getJSONArray("data").size)
    }
}
