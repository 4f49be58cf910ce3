/*
 * Shows the image named by the "image" intent extra, loading it with Glide into the TouchImageView
 * ivBill while a progress bar is visible. A listener hides the progress bar whether the load fails
 * or succeeds. On failure it also shows a toast, and on success it switches the view to matrix
 * scaling. The toolbar's back icon only finishes the activity.
 */
package com.solvotor.extam.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solvotor.extam.R
import com.solvotor.extam.utils.TouchImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class BillsActivity : AppCompatActivity() {

    private val TAG = "BillsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bills)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        // An empty title leaves the toolbar showing only the back icon.
        toolbar.title = ""
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val image = intent.getStringExtra("image")
        // Using the application context ties the Glide request to the application lifecycle rather
        // than to this activity.
        Glide.with(applicationContext).load(image)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Toast.makeText(
                        applicationContext,
                        "Unable to load image, please try again",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning false lets Glide go on with its normal failure handling on the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // The scale type becomes MATRIX only after a drawable has arrived; until then
                    // the view keeps its earlier scale type.
                    findViewById<TouchImageView>(R.id.ivBill).scaleType = ImageView.ScaleType.MATRIX
                    // Returning false lets Glide put the drawable into the target itself.
                    return false
                }

            }).into(findViewById<TouchImageView>(R.id.ivBill))

    }
}
