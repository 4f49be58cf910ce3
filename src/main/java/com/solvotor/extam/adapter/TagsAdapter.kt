/*
 * Shows each string of stringArrayList as a chip whose close icon asks the host activity to remove
 * that tag. The same CreateUpdateVendorActivity serves as the inflation context and as the
 * UpdateTag receiver, so that activity must implement UpdateTag.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.google.android.material.chip.Chip
import java.util.ArrayList

/**
 * Shows tags as chips.
 */
class TagsAdapter(
    createUpdateVendorActivity: CreateUpdateVendorActivity,
    private var stringArrayList: ArrayList<String>
): RecyclerView.Adapter<TagsAdapter.ViewHolder>() {

    private var context: Context      = createUpdateVendorActivity
    /**
     * This assignment compiles only because CreateUpdateVendorActivity implements UpdateTag.
     */
    private var updateTag: UpdateTag  = createUpdateVendorActivity

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val chip: Chip

        init {

            chip = view.findViewById(R.id.chip) as Chip
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.custom_tags, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.chip.text = stringArrayList[position]

        holder.chip.setOnCloseIconClickListener {

            // The adapter only reports the bound position. Removing the string from the list and
            // refreshing the rows are left to the receiver.
            updateTag.removeTag(position)
        }
    }

    override fun getItemCount(): Int {

        return stringArrayList.size
    }

    //-----------------------------------------  Interface For Closing Tag  -----------------------------------------//

    interface UpdateTag {

        /**
         * Receives the adapter position of the chip whose close icon was tapped.
         */
        fun removeTag(position: Int)
    }
}
