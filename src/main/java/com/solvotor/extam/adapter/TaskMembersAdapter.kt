/*
 * Shows a task's members in a RecyclerView, each with a name, a country code and mobile number
 * joined by a dash, and a profile picture loaded through Glide. A member whose toUserId equals
 * fromUserId gets the admin label, and the last row hides its separator. Tapping a row, when Utils
 * reports a network, replaces the content of frameLayout with a MemberDetailsFragment for that
 * user and adds the change to the back stack; otherwise a short toast reports no internet. Binding
 * needs every TaskUser to carry a non-null toUser, and tapping needs the context to be a
 * FragmentActivity.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TaskUser
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.custom_task_members_layout.view.*

class TaskMembersAdapter(private val context: Context, private val list: ArrayList<TaskUser>): RecyclerView.Adapter<TaskMembersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_task_members_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = list[position].toUser!!.name
        // With countryCode 1 and mobileNo 5550100, the row shows "1-5550100".
        viewHolder.tvMobileNo.text = "${list[position].toUser!!.countryCode}-${list[position].toUser!!.mobileNo}"
        Glide.with(context)
                .load(list[position].toUser!!.defaultPictureUrl)
                .into(viewHolder.ivLogo)

        // Both branches set the visibility explicitly, because holders are recycled and would
        // otherwise keep the previous row's admin state.
        if(list[position].toUserId==list[position].fromUserId){
            viewHolder.tvAdmin.visibility = View.VISIBLE
        }else {
            viewHolder.tvAdmin.visibility = View.GONE
        }

        // With three members, positions 0 and 1 show the separator and position 2 hides it.
        if(position == list.size-1){
            viewHolder.bottomView.visibility = View.GONE
        }else {
            viewHolder.bottomView.visibility = View.VISIBLE
        }

        viewHolder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val memberDetailsFragment = MemberDetailsFragment()
                // The adapter must be built with an activity context; any other Context makes this
                // cast throw when a row is tapped.
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                // The fragment receives the current main account id, a fixed projectId of "0" and
                // the tapped member's toUserId as a string.
                val bundle = Bundle()
                bundle.putString("accountId", MainActivity.mainAccountId)
                bundle.putString("projectId", "0")
                bundle.putString("userId", list[position].toUserId.toString())
                memberDetailsFragment.arguments = bundle
                transaction.replace(R.id.frameLayout, memberDetailsFragment)
                // Naming the back stack entry after the fragment class lets Back pop the details
                // screen and return to this list.
                transaction.addToBackStack(memberDetailsFragment.javaClass.name)
                transaction.commit()
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.tvTitle
        val ivLogo: ImageView = view.ivLogo
        val tvMobileNo: TextView = view.tvMobileNo
        val tvAdmin: TextView = view.tvAdmin
        val bottomView: View = view.bottomView
    }
}
