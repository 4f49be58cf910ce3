/*
 * Lists search results from a SearchDataList as one title row per entity and opens a detail screen
 * when a row is tapped. At tap time the list's groupBy string picks which fragment to build. Each
 * branch packs the tapped entity's id, name or type into a Bundle, swaps the fragment into
 * R.id.frameLayout and adds the swap to the back stack. The adapter's context must be a
 * FragmentActivity that hosts that frame, because every branch casts it.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.SearchDataList
import com.solvotor.extam.fragment.CategoryReportFragment
import com.solvotor.extam.fragment.CustomerDetailFragment
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.ItemReportFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.fragment.ProjectFragment
import com.solvotor.extam.fragment.VendorDetailsFragment
import com.solvotor.extam.ui.MainActivity

class SearchItemsAdapter(val context: Context, private val searchDataList: SearchDataList) :
    RecyclerView.Adapter<SearchItemsAdapter.ViewHolder>() {

    /**
     * Looks up the title view once per holder, so binding a recycled row does not search the view
     * tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView

        init {
            tvTitle = view.findViewById(R.id.tvTitle) as TextView
        }
    }


    /**
     * attachToRoot is false so that RecyclerView attaches the row itself, while viewGroup still
     * supplies the layout params for the row's root.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SearchItemsAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.custom_search_items_layout,
            viewGroup,
            false
        )
        return ViewHolder(view)
    }

    /**
     * The row count reads entitiesArrayList directly and the adapter keeps no copy, so whoever
     * changes that list must also notify the adapter.
     */
    override fun getItemCount(): Int {
        return searchDataList.entitiesArrayList.size
    }

    override fun onBindViewHolder(viewHolder: SearchItemsAdapter.ViewHolder, position: Int) {

        viewHolder.tvTitle.text = searchDataList.entitiesArrayList[position].entityName
        // The listener captures the position from this bind, and each branch reads the entity at
        // that index when the row is tapped.
        viewHolder.itemView.setOnClickListener {
            if (viewHolder.itemView != null) {
                // Hides the soft keyboard using the row's window token before navigating, so it
                // does not stay open over the next screen.
                val imm = viewHolder.itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(viewHolder.itemView.windowToken, 0)
            }
            // Matching is exact and case-sensitive. A groupBy outside these seven strings only
            // hides the keyboard and does not navigate.
            when (searchDataList.groupBy) {

                "Project" -> {

                    val fragment = ProjectFragment()
                    // This cast throws ClassCastException if the adapter was built with a context
                    // that is not a FragmentActivity.
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("project_id", searchDataList.entitiesArrayList[position].entityId)
                    bundle.putString("project_name", searchDataList.entitiesArrayList[position].entityName)
                    fragment.arguments = bundle
                    // replace removes whatever fragment is in frameLayout. addToBackStack(null)
                    // records the transaction, so Back returns to the search list.
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
                "Category" -> {

                    val fragment = CategoryReportFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Project and vendor are set to 0 next to the category id. entityId is parsed
                    // with !! and toInt(): "42" becomes 42, a null id throws NullPointerException
                    // and a non-numeric id throws NumberFormatException.
                    bundle.putInt("projectId", 0)
                    bundle.putInt("vendorId", 0)
                    bundle.putInt("categoryId", searchDataList.entitiesArrayList[position].entityId!!.toInt())
                    bundle.putString("categoryName", searchDataList.entitiesArrayList[position].entityName)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
                "Item" -> {

                    val fragment = ItemReportFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putInt("projectId", 0)
                    bundle.putString("projectName", "null")
                    // The item report is keyed by entityName here; no entity id is put in the
                    // bundle.
                    bundle.putString("itemName", searchDataList.entitiesArrayList[position].entityName)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
                "Member" -> {

                    val fragment = MemberDetailsFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Member and Vendor pass every value as a String, including projectId "0" and
                    // the shared MainActivity.mainAccountId. Category, by contrast, uses putInt.
                    bundle.putString("accountId", MainActivity.mainAccountId)
                    bundle.putString("projectId", "0")
                    bundle.putString("userId", searchDataList.entitiesArrayList[position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
                "Vendor" -> {

                    val fragment = VendorDetailsFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("accountId", MainActivity.mainAccountId)
                    bundle.putString("projectId", "0")
                    bundle.putString("vendorId", searchDataList.entitiesArrayList[position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
                "Customer" -> {

                    val fragment = CustomerDetailFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // The id goes through the same !! and toInt() parse as Category. The back
                    // stack entry is named after the fragment's class name, so it can later be
                    // popped by that name.
                    bundle.putInt("customerId", searchDataList.entitiesArrayList[position].entityId!!.toInt())
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                }
                "Transactions" -> {

                    val fragment = DetailsFragment()
                    val fragmentManager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // The transaction type and entity id are both passed as Strings under the keys
                    // "type" and "id".
                    bundle.putString("type", searchDataList.entitiesArrayList[position].trancationType)
                    bundle.putString("id", searchDataList.entitiesArrayList[position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
            }
        }
    }
}
