/*
 * Shows a project's members as a RecyclerView of picture-and-name rows. The member list is
 * narrowed to status 1 once, when the adapter is built. Every later count and bind reads that
 * narrowed list, so row positions index it and not the MemberList.
 */
package com.solvotor.expensemanager.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvotor.extam.R
import com.solvotor.extam.data.MemberList

/**
 * The project's members on the project dashboard (ProjectFragment), a horizontal row of pictures
 * with names. Only active members (Status 1) of the project are listed.
 */
class MembersAdapter(private val activity: FragmentActivity, data: MemberList) :
    RecyclerView.Adapter<MembersAdapter.ViewHolder>() {

    /**
     * filter returns a new list, so members added to or changed in the MemberList afterwards do
     * not appear until a new adapter is built.
     */
    private val members = data.membersDataList.filter { it.status == 1 }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivProfile: ImageView = view.findViewById(R.id.ivProfile)
        val tvName: TextView = view.findViewById(R.id.tvName)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(activity).inflate(R.layout.custom_members_layout, viewGroup, false)
    )

    override fun getItemCount(): Int = members.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val user = members[position].profileDataList
        // A member with no profile, or whose profile has no name, is labelled by mobile number
        // instead.
        viewHolder.tvName.text = user?.name ?: members[position].mobileNo
        // Glide is tied to the activity, and the placeholder fills the image view while the
        // picture loads.
        Glide.with(activity).load(user?.defaultPictureUrl).placeholder(R.drawable.ic_launcher_background)
            .into(viewHolder.ivProfile)
    }
}
