/*
 * Shows at most the first two images of a list in a RecyclerView. Each picture is loaded through
 * Glide from its URL, or, when the URL is null or empty, is decoded from a Base64 string into a
 * bitmap. Tapping an image passes that list item to the callback stored in onItemClick, which is
 * set directly or through setOnItemClick.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TaskListImageList
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.custom_task_image.view.*

class TaskListImageAdapter(val context: Context, val taskListImageList: ArrayList<TaskListImageList>): RecyclerView.Adapter<TaskListImageAdapter.ViewHolder>() {

    // Renames the property's JVM setter so it does not clash with the setOnItemClick method below,
    // which has the same JVM signature.
    @set:JvmName("setOnItemClickListener")

    var onItemClick:((TaskListImageList) -> Unit)? = null

    fun setOnItemClick(listener: ((TaskListImageList) -> Unit)) { onItemClick = listener }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_task_image, viewGroup, false)
        return ViewHolder(view)
    }

    // At most two images are shown
    override fun getItemCount(): Int {
        // A list of five items gives 2, one item gives 1 and an empty list gives 0, so binding
        // only ever sees positions 0 and 1.
        return if(taskListImageList.size >= 2){
            2
        } else {
            taskListImageList.size
        }

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A non-empty URL takes priority; with no URL and a null Base64 string, no image is set on
        // the view.
        if (taskListImageList[position].imageFileUrl.isNullOrEmpty()) {
            if (taskListImageList[position].imageFileBase64 != null) {
                val decoded = Base64.decode(taskListImageList[position].imageFileBase64!!.toByteArray(), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                viewHolder.imageView.setImageBitmap(bitmap)
            }
        } else {
            Glide.with(context)
                .load(taskListImageList[position].imageFileUrl)
                .into(viewHolder.imageView)
        }

        // Does nothing when no callback has been set.
        viewHolder.imageView.setOnClickListener {
            onItemClick?.invoke(taskListImageList[position])
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.imageView
    }
}
