/*
 * Shows each category entry as a radio button in a RecyclerView and reports clicks back to the
 * hosting fragment. Each row takes its label from the entry's name and its checked state from
 * isSelected. A click hands the row's position and entry to UpdateList, which the fragment
 * supplies, and the adapter itself changes no selection state.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.fragment.CategoriesFragment

class MergeAdapter(
    private val context : Context,
    private val categoriesAllDataModel : ArrayList<CategoriesAllDataModel>,
    categoriesFragment : CategoriesFragment)
    : RecyclerView.Adapter<MergeAdapter.ViewHolder>() {

    /**
     * This assignment compiles only because CategoriesFragment is an UpdateList, so the fragment
     * passed in receives every row click.
     */
    private val updateList : UpdateList = categoriesFragment

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.merge_layout, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return categoriesAllDataModel.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.radioButton.text = categoriesAllDataModel[position].name
        // The checked state is read from the model on every bind, so a reused row shows the stored
        // selection rather than its previous button state.
        viewHolder.radioButton.isChecked = categoriesAllDataModel[position].isSelected
        viewHolder.radioButton.setOnClickListener {
            updateList.updateListItems(position, categoriesAllDataModel[position])
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radioButton: RadioButton = view.findViewById(R.id.radioButton)
    }

    interface UpdateList {
        fun updateListItems(position: Int, categoriesAllDataModel: CategoriesAllDataModel)
    }

}
