/*
 * Downloads a file from a link on a background thread, saves it in the app's external pictures
 * directory and then opens a share chooser for it. The caller passes the link, the kind ("IMAGE"
 * or "PDF") and a name as the three execute parameters. doInBackground stores the kind and name in
 * fields and runs the matching download method, which sets the shared file field. onPostExecute
 * reads that kind and file on the main thread to build a send intent through a FileProvider. The
 * dialog shown in onPreExecute is dismissed in onPostExecute.
 */
package com.solvotor.extam.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadShareFile(activity: FragmentActivity) :
    AsyncTask<String, Void, String>() {
    private val TAG = "DownloadShareFile"
    private var context: Context = activity
    /**
     * Set by whichever download method runs; onPostExecute reads it to build the content URI it
     * shares.
     */
    private var file: File? = null
    private var progressDialog: Dialog = Utils.progressDialog(this.context)
    private var type: String? = null
    private var name: String? = null

    override fun onPreExecute() {
        super.onPreExecute()
        Toast.makeText(context, "Downloading Started", Toast.LENGTH_SHORT).show()
        progressDialog.show()
    }

    override fun doInBackground(vararg params: String?): String? {
        var url: Uri? = null
        // params must hold the link, kind and name in that order; fewer than three entries throws
        // an index error.
        val link = params[0]
        type = params[1]
        name = params[2]
        // Any kind other than "IMAGE" or "PDF" downloads nothing and leaves url null.
        url = when (type) {
            "IMAGE" -> {
                downloadAndSaveImage(link!!)
            }
            "PDF" -> {
                downloadAndSavePDF(link!!)
            }
            else -> {
                null
            }
        }
        // This string becomes onPostExecute's result, but that method works from the fields
        // instead.
        return url.toString()
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        Toast.makeText(context, "Downloading Completed", Toast.LENGTH_SHORT).show()
        progressDialog.dismiss()
        // Shares only a non-empty image file, so a failed decode, which leaves an empty temp file,
        // skips the chooser.
        if (type == "IMAGE" && file!!.length() > 0) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/jpeg"
            val imageUri =
                FileProvider.getUriForFile(context, "${context.packageName}.files", file!!)
            val shareBody =
                "Hi, this is my business card. Please feel free for any kind of queries.\n\n-Sent via sampleapp.example\n\nThank you so much."
            share.putExtra(Intent.EXTRA_TEXT, shareBody)
            share.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(share, "V-CARD"))
        } else if (type == "PDF" && file != null) {
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "application/pdf"
            share.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "${context.packageName}.files", file!!)
            )
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(share, "PDF"))
        }

    }

    private fun downloadAndSaveImage(link: String): Uri {
        var bitmap: Bitmap? = null
        try {
            // A decode failure is only logged and leaves bitmap null, but the temp file below is
            // still created.
            bitmap = BitmapFactory.decodeStream(URL(link).openStream())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        file =
            File.createTempFile("V-Card", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        try {
            val outputStream = FileOutputStream(file)
            // A null bitmap writes nothing, so the file stays zero-length. Quality 100 is the top
            // JPEG setting.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // Toasts must run on the main thread, so the message is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    "Something went wrong, please try after some time",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        return Uri.parse(file!!.absolutePath)
    }

    private fun downloadAndSavePDF(link: String): Uri? {
        var count: Int
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(link)
            connection = url.openConnection() as HttpURLConnection
            connection.connect()
            // Response code and length are queried but not checked
            connection.responseCode
            connection.contentLength
            input = connection.inputStream
            file =
                File.createTempFile(name.toString(), ".pdf", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            output = FileOutputStream(file)
            val data = ByteArray(4096)
            // Copies in 4096-byte chunks. count holds the bytes read, and -1 marks the end of the
            // stream.
            while (input.read(data).also { count = it } != -1) {
                if (isCancelled) {
                    input.close()
                    // Returning here still runs the finally block, which closes the output and
                    // disconnects.
                    return null
                }
                output.write(data, 0, count)
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "Something went wrong, please try after some time", Toast.LENGTH_SHORT).show()
            }
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }
            connection?.disconnect()
        }
        // Gives null if the failure came before the file was created. Otherwise it gives a file
        // URI, even for a partial copy.
        return file?.let { Uri.fromFile(it) }
    }
}
