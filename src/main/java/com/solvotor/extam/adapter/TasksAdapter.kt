/*
 * Shows each task of a TaskList as a row and opens a TaskFragment for the tapped task. The
 * RecyclerView asks getItemCount for the row count, inflates rows in onCreateViewHolder and fills
 * them in onBindViewHolder, which reads the task at that position to set the texts, the status
 * icon, its background and the unread badge. Tapping a row swaps the activity's frameLayout
 * container for a TaskFragment that gets the task id as a string argument and is added to the back
 * stack.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TaskList
import com.solvotor.extam.fragment.TaskFragment
import com.solvotor.extam.utils.Utils

class TasksAdapter(private val context: Context, private val taskList: TaskList) :
    RecyclerView.Adapter<TasksAdapter.ViewHolder>() {
    /**
     * Looks up every row view once, when the row is created, so binding a recycled row only has to
     * set values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvCreator: TextView = view.findViewById(R.id.tvCreator)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val layoutEnd: ConstraintLayout = view.findViewById(R.id.layoutEnd)
        val tvLastChat: TextView = view.findViewById(R.id.tvLastChat)
        val tvChatCount: TextView = view.findViewById(R.id.tvChatCount)
        val bottomView: View = view.findViewById(R.id.bottomView)
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TasksAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_task_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null task list counts as zero rows, so no row is bound against it.
        return if (taskList.taskDataList == null) {
            0
        } else {
            taskList.taskDataList!!.size
        }
    }

    override fun onBindViewHolder(viewHolder: TasksAdapter.ViewHolder, position: Int) {
        viewHolder.tvTitle.text = taskList.taskDataList!![position].taskTitle
        // The creator line joins the sender's name and the project name with a comma and a space.
        viewHolder.tvCreator.text = taskList.taskDataList!![position].fromUser!!.name + ", " + taskList.taskDataList!![position].projectDataList!!.name
        // The start and end dates go through Utils().getShortDate as their string forms and are
        // shown as start / end.
        viewHolder.tvDate.text = Utils().getShortDate(taskList.taskDataList!![position].startDate.toString()) + " / " + Utils().getShortDate(taskList.taskDataList!![position].endDate.toString())
        viewHolder.layoutEnd.visibility = View.VISIBLE
        viewHolder.tvLastChat.text = Utils().getShortDate(taskList.taskDataList!![position].lastSeenOn.toString())
        // The badge shows only for a positive unread count, and GONE rather than INVISIBLE frees
        // its space in the row.
        if (taskList.taskDataList!![position].unreadComments > 0) {
            viewHolder.tvChatCount.visibility = View.VISIBLE
            viewHolder.tvChatCount.text = taskList.taskDataList!![position].unreadComments.toString()
        } else {
            viewHolder.tvChatCount.visibility = View.GONE
        }
        // A status of exactly 1 selects the incomplete icon, and a null or any other status shows
        // the complete icon.
        if (taskList.taskDataList!![position].status != null && taskList.taskDataList!![position].status == 1) {
            viewHolder.ivLogo.setImageResource(R.drawable.ic_task_incomplete)
        } else {
            viewHolder.ivLogo.setImageResource(R.drawable.ic_task_complete)
        }
        // Priority 1..4 selects the icon background colour
        if (taskList.taskDataList!![position].priority != null && taskList.taskDataList!![position].priority == 1) {
            viewHolder.ivLogo.setBackgroundColor(Color.parseColor("#87CEEB"))
        } else if (taskList.taskDataList!![position].priority != null && taskList.taskDataList!![position].priority == 2) {
            viewHolder.ivLogo.setBackgroundColor(Color.parseColor("#FFAA1D"))
        } else if (taskList.taskDataList!![position].priority != null && taskList.taskDataList!![position].priority == 3) {
            viewHolder.ivLogo.setBackgroundColor(Color.parseColor("#008000"))
        } else if (taskList.taskDataList!![position].priority != null && taskList.taskDataList!![position].priority == 4) {
            viewHolder.ivLogo.setBackgroundColor(Color.parseColor("#FF0000"))
        }

        viewHolder.itemView.setOnClickListener {
            val fragment = TaskFragment()
            // The adapter's context must be a FragmentActivity, or this cast throws when a row is
            // tapped.
            val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putString("taskId", taskList.taskDataList!![position].taskId.toString())
            fragment.arguments = bundle
            // Adding to the back stack lets back navigation pop the TaskFragment and restore the
            // previous fragment in frameLayout.
            transaction.replace(R.id.frameLayout, fragment).addToBackStack(null)
            transaction.commit()
        }
    }
}
