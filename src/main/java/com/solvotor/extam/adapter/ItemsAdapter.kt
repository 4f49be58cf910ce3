/*
 * Shows category entries as rows with a title and a Glide-loaded icon, and opens a detail screen
 * when a row is tapped. The type string given at construction picks the behaviour: "Vendor" rows
 * show a lock icon for deleted entries and open VendorDetailsFragment, "Customer" rows open
 * CustomerDetailFragment, and any other value gives rows that do nothing on tap. The detail screen
 * replaces the content of R.id.frameLayout and is pushed on the back stack, so Back returns to
 * this list. The context must be a FragmentActivity, since a tap casts it to reach the fragment
 * manager.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.fragment.CustomerDetailFragment
import com.solvotor.extam.fragment.VendorDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.bumptech.glide.Glide

class ItemsAdapter(
    private val context: Context,
    private val categoriesArrayList: ArrayList<CategoriesDataList>,
    private val type: String
) : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view: View = layoutInflater.inflate(R.layout.custom_item_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categoriesArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = categoriesArrayList[position].categoryName
        Glide.with(context).load(categoriesArrayList[position].iconUrl).into(viewHolder.ivLogo)

        // Only vendor lists touch ivLocked, and type never changes for an adapter, so rows in
        // other lists keep the visibility the layout gives it.
        if (type == "Vendor") {
            // Both branches set visibility, so a recycled row that showed the lock for a deleted
            // entry hides it again when bound to a live one.
            if (categoriesArrayList[position].isDeleted) {
                viewHolder.ivLocked.visibility = View.VISIBLE
            } else {
                viewHolder.ivLocked.visibility = View.GONE
            }
        }

        viewHolder.itemView.setOnClickListener {
            if (type == "Vendor") {
                val fragment: Fragment = VendorDetailsFragment()
                val fragmentManager: FragmentManager =
                    (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("accountId", MainActivity.mainAccountId)
                bundle.putString("projectId", "0")
                bundle.putString("vendorId", categoriesArrayList[position].categoryId)
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, fragment)
                // The fragment class name is the back-stack entry name, so that entry can later be
                // found or popped by that name.
                fragmentTransaction.addToBackStack(fragment.javaClass.name)
                fragmentTransaction.commit()
            } else if (type == "Customer") {
                val fragment: Fragment = CustomerDetailFragment()
                val fragmentManager: FragmentManager =
                    (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                // The customer id is passed as an Int, so categoryId must be non-null and numeric:
                // null throws NullPointerException and text such as "C12" throws
                // NumberFormatException when the row is tapped.
                bundle.putInt("customerId", categoriesArrayList[position].categoryId!!.toInt())
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, fragment)
                fragmentTransaction.addToBackStack(fragment.javaClass.name)
                fragmentTransaction.commit()
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val ivLocked: ImageView = view.findViewById(R.id.ivLocked)
    }
}
