/*
 * Shows AddMemberActivity's contacts, each with a role spinner, and narrows them by a search
 * query. Two pieces of state drive the rows: the current query and the list being shown. The
 * filter replaces both together in publishResults, and getItemCount falls back to the full
 * contactList whenever the query is empty.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ContactList
import com.solvotor.extam.data.SpinnerList
import com.solvotor.extam.ui.AddMemberActivity

/**
 * The member candidates of AddMemberActivity, each with a role spinner. A role choice goes back to
 * the activity by the contact's position in the full list, so it holds while a search filters rows.
 */
class ContactsAdapter(
    private val context: Context,
    private val contactList: ArrayList<ContactList>,
    private val spinnerList: ArrayList<SpinnerList>,
    private val activity: AddMemberActivity
) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>(), Filterable {

    private var query = ""
    private var shown: List<ContactList> = contactList

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvNumber: TextView = view.findViewById(R.id.tvNumber)
        val spinnerRole: Spinner = view.findViewById(R.id.spinnerRole)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_contacts_layout, parent, false))

    override fun getItemCount(): Int {
        // With no query active, the shown list is reset to contactList on each count, so edits the
        // activity makes to that list appear after its next notify call.
        if (query.isEmpty()) shown = contactList
        return shown.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shown[position]
        holder.tvName.text = item.name
        holder.tvNumber.text = item.number
        // The old listener is removed before the adapter and selection are set, so this
        // programmatic selection cannot report a role change for the row.
        holder.spinnerRole.onItemSelectedListener = null
        holder.spinnerRole.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerList)
        // A roleId that matches no spinner entry makes indexOfFirst give -1, which is raised to 0,
        // so the first entry is selected; false skips the selection animation.
        holder.spinnerRole.setSelection(spinnerList.indexOfFirst { it.position == item.roleId }.coerceAtLeast(0), false)
        holder.spinnerRole.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                val roleId = spinnerList[index].position ?: 0
                // A null position field counts as role 0, and changeRole is called only when the
                // chosen role differs from the one the row already has.
                if (roleId != item.roleId) activity.changeRole(item.pos, item.memberId.toString(), item.name.toString(), item.number.toString(), roleId)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val q = constraint?.toString()?.trim().orEmpty()
            return FilterResults().apply {
                // This runs on the filter's worker thread. The query is trimmed, names match
                // case-insensitively and numbers as plain substrings: " 98 " becomes "98" and
                // keeps any contact whose number contains it.
                values = q to contactList.filter { q.isEmpty() || it.name.orEmpty().contains(q, true) || it.number.orEmpty().contains(q) }
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // performFiltering always stores a query-and-list Pair here, so query and shown change
            // together.
            val (q, list) = results.values as Pair<String, List<ContactList>>
            query = q
            shown = list
            notifyDataSetChanged()
        }
    }
}
