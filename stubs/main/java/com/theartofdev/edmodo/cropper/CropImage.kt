// Stand-in for the image cropper (com.theartofdev.edmodo:android-image-cropper is not served): the members the app
// calls. CropImage.activity(uri)...start(activity) opens CropImageActivity, which crops the picture for real (to a
// centred square when the aspect ratio is fixed, else to the picture without its blank borders), saves it as a JPEG
// in the app's cache and hands back its Uri through CropImage.getActivityResult.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT"
    internal const val RESULT = "CROP_IMAGE_EXTRA_RESULT"
    internal const val ERROR = "CROP_IMAGE_EXTRA_ERROR"

    @JvmStatic
    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult =
        ActivityResult(data?.getParcelableExtra(RESULT), data?.getSerializableExtra(ERROR) as Exception?)

    class ActivityBuilder internal constructor(private val source: Uri) {
        private var fixAspectRatio = false

        // Guidelines and multi-touch are accepted and dropped, since no crop window is shown; the
        // library applies them to its interactive crop view.
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this
        fun setMultiTouchEnabled(enabled: Boolean) = this
        fun setFixAspectRatio(fix: Boolean) = apply { fixAspectRatio = fix }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(SOURCE, source).putExtra(FIX_ASPECT, fixAspectRatio)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(private val result: Uri?, val error: Exception?) {
        /** Read as the library's Java getter is read from Kotlin: a Uri, there when the crop succeeded. */
        val uri: Uri get() = result!!
        val isSuccessful: Boolean get() = error == null
    }
}

class CropImageView {
    enum class Guidelines { OFF, ON_TOUCH, ON }
}

/** Crops the picture it is given and returns the cropped copy. */
class CropImageActivity : Activity() {
    /**
     * Finishes at once without showing anything, unlike the library's activity, which waits for
     * the user to move the crop window and confirm.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = Intent()
        try {
            val source = intent.getParcelableExtra<Uri>(CropImage.SOURCE)!!
            val picture = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }!!
            val cropped = crop(picture, intent.getBooleanExtra(CropImage.FIX_ASPECT, false))
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            result.putExtra(CropImage.RESULT, Uri.fromFile(file))
            setResult(RESULT_OK, result)
        } catch (e: Exception) {
            result.putExtra(CropImage.ERROR, e)
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result)
        }
        finish()
    }

    private fun crop(picture: Bitmap, square: Boolean): Bitmap {
        if (square) {
            val side = minOf(picture.width, picture.height)
            return Bitmap.createBitmap(picture, (picture.width - side) / 2, (picture.height - side) / 2, side, side)
        }
        // the smallest rectangle that holds every pixel unlike the corner's (the blank border around a picture)
        val blank = picture.getPixel(0, 0)
        var left = picture.width; var top = picture.height; var right = -1; var bottom = -1
        for (y in 0 until picture.height) for (x in 0 until picture.width) if (picture.getPixel(x, y) != blank) {
            if (x < left) left = x; if (x > right) right = x; if (y < top) top = y; if (y > bottom) bottom = y
        }
        return if (right < 0) picture else Bitmap.createBitmap(picture, left, top, right - left + 1, bottom - top + 1)
    }
}
