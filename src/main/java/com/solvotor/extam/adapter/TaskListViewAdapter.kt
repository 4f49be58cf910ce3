/*
 * Lists every image of a task in a RecyclerView, with a one-based number, its caption and its
 * picture. Each picture comes from its URL through Glide, or, when the URL is null or empty, from
 * a decoded Base64 string. The constructor flag b applies to the whole list and decides whether
 * each row shows a delete icon. Tapping that icon passes the row's item to the onItemClick
 * callback; the adapter itself never removes anything from the list.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TaskListImageList
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.custom_task_view_list.view.*

class TaskListViewAdapter(val context: Context, private val taskListImageList: ArrayList<TaskListImageList>, val b: Boolean): RecyclerView.Adapter<TaskListViewAdapter.ViewHolder>() {

    // Renames the property's JVM setter so it does not clash with setOnItemClick, whose JVM
    // signature is the same.
    @set:JvmName("setOnItemClickListener")

    var onItemClick:((TaskListImageList) -> Unit)? = null

    fun setOnItemClick(listener: ((TaskListImageList) -> Unit)) { onItemClick = listener }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_task_view_list, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return taskListImageList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Row numbers start at one, so position 0 shows "1" and position 4 shows "5".
        viewHolder.tvNumber.text = (position+1).toString()
        viewHolder.tvText.text = taskListImageList[position].imageCaption
        // Uses the same source order as the thumbnail adapter: a non-empty URL wins, then the
        // Base64 string; if neither is present, no image is set.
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

        // b controls whether the delete icon is shown
        if(b){
            viewHolder.ivDelete.visibility = View.VISIBLE
        }else {
            viewHolder.ivDelete.visibility = View.GONE
        }

        // The listener is attached even when the icon is GONE, but a gone view cannot be tapped,
        // so deletion is only reachable when b is true.
        viewHolder.ivDelete.setOnClickListener {
            onItemClick?.invoke(taskListImageList[position])
        }
    }

    // Looks up the four row views from custom_task_view_list once per holder, so binding only
    // assigns content.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.imageView
        val tvText: TextView = view.tvText
        val tvNumber: TextView = view.tvNumber
        val ivDelete: ImageView = view.ivDelete
    }
}
