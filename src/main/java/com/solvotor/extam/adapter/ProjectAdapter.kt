/*
 * Shows project cards with a logo and name, and a tap opens a ProjectFragment for that project in
 * the host activity's frameLayout. The tapped project's id and name reach the fragment as the
 * project_id and project_name arguments, and the replacement is added to the back stack. With no
 * network, the tap only shows a toast.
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
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.ProjectFragment
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

class ProjectAdapter(val context: Context, private val projectList: ProjectList?, private val listSize: Int, private val type: String) : RecyclerView.Adapter<ProjectAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainCardView = view.findViewById<MaterialCardView>(R.id.mainCardView)
        val ivLogo = view.findViewById<ImageView>(R.id.ivLogo)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_project_layout, viewGroup, false))
    }

    override fun getItemCount(): Int {
        // The row count comes from listSize, not from the list. listSize must not exceed
        // projectDataList's size, and projectList must be non-null whenever listSize is above
        // zero.
        return listSize
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (type == "Main") {
            // The "Main" type fixes each card at 160 dp converted to pixels, so a density of 2.0
            // gives 320 px; other types keep the layout's width.
            val params = viewHolder.mainCardView.layoutParams
            params.width = (160 * context.resources.displayMetrics.density).toInt()
            viewHolder.mainCardView.layoutParams = params
        }

        Glide.with(context)
            .load(projectList!!.projectDataList[position].logoUrl)
            .into(viewHolder.ivLogo)

        viewHolder.tvTitle.text = projectList!!.projectDataList[position].name

        viewHolder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val projectFragment = ProjectFragment()
                // The context must be a FragmentActivity for this cast to succeed.
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("project_id", projectList!!.projectDataList[position].projectId)
                bundle.putString("project_name", projectList!!.projectDataList[position].name)
                projectFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, projectFragment)
                // A null back stack name still records the transaction, so Back returns to the
                // previous screen.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
