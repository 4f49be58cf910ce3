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
import com.solvotor.extam.data.MemberSummaryList
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * **MemberWiseSummaryAdapter** is a custom adapter for populating a RecyclerView with data items
 * representing each member's summary and related financial information.
 *
 * @param context The context of the activity or fragment where this adapter is used.
 * @param memberSummaryList Member Summary List
 * @param accountId The account ID associated with the data.
 *
 * - getItemCount(): This method returns the total number of items in the data list. It is used by the RecyclerView to know how many items are available for display.
 * - onBindViewHolder(): This method binds data to the ViewHolder's views. It sets various UI elements based on the data for the specific item at the given position.
 * - onCreateViewHolder(): This method creates a new ViewHolder when requested by the RecyclerView. It inflates the item layout XML file and returns the ViewHolder.
 *
 */


class MemberWiseSummaryAdapter(val context: Context, private val memberSummaryList : MemberSummaryList, private var accountId : String?) :
    RecyclerView.Adapter<MemberWiseSummaryAdapter.ViewHolder?>() {

    /**
     * Holds the row views of custom_dashboard_loyout. Each cast fails if an id is missing or has
     * another view type.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNet : TextView = view.findViewById<View>(R.id.tvNet) as TextView
        val tvReceive : TextView = view.findViewById<View>(R.id.tvReceive) as TextView
        val tvTransfer : TextView = view.findViewById<View>(R.id.tvTransfer) as TextView
        val tvSpent : TextView = view.findViewById<View>(R.id.tvSpent) as TextView
        val ivLogo : ImageView = view.findViewById<View>(R.id.ivLogo) as ImageView
        val tvTitle : TextView = view.findViewById<View>(R.id.tvTitle) as TextView
        val tvNumber : TextView = view.findViewById<View>(R.id.tvNumber) as TextView
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_dashboard_loyout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount() : Int {
        // A null list gives zero rows, so no bind reads from it.
        return memberSummaryList.membersDataList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A row without a user throws at the !!, as do the name, number and click-time reads.
        Glide.with(context).load(memberSummaryList.membersDataList[position].user!!.defaultPictureUrl).into(viewHolder.ivLogo);
        viewHolder.tvTitle.text = memberSummaryList.membersDataList[position].user!!.name
        viewHolder.tvNumber.text = memberSummaryList.membersDataList[position].user!!.mobileNo
        // Each amount must be non-null. It goes through BigDecimal and rounds half up to
        // MainActivity.decimalDigit places, with the currency symbol put in front. For example,
        // 3.5 with 2 digits shows as the symbol followed by 3.50.
        viewHolder.tvSpent.text = MainActivity.currencySymbol + BigDecimal(memberSummaryList.membersDataList[position].expenseAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
        viewHolder.tvTransfer.text = MainActivity.currencySymbol + BigDecimal(memberSummaryList.membersDataList[position].transferAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
        viewHolder.tvReceive.text = MainActivity.currencySymbol + BigDecimal(memberSummaryList.membersDataList[position].receiveAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
        viewHolder.tvNet.text = MainActivity.currencySymbol + BigDecimal(memberSummaryList.membersDataList[position].netAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)

        // A new listener is set on every bind, replacing the recycled holder's previous one. The
        // position it captures is the one bound at that time.
        viewHolder.itemView.setOnClickListener(View.OnClickListener {
            // The details screen only opens when a network is available. Otherwise a toast is
            // shown.
            if (Utils().verifyAvailableNetwork(context)) {

                // Open member details
                val memberDetailsFragment = MemberDetailsFragment()
                // The cast assumes the adapter was built with a FragmentActivity context. Any
                // other Context throws ClassCastException when the row is tapped.
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("userId",memberSummaryList.membersDataList[position].user!!.userId)
                // This passes MainActivity.mainAccountId. The accountId given to the constructor
                // is not used.
                bundle.putString("accountId", MainActivity.mainAccountId)
                // Passes "0" as projectId. MemberDetailsFragment receives no project id from this
                // list.
                bundle.putString("projectId", "0")
                bundle.putString("title",memberSummaryList.membersDataList[position].user!!.name)
                memberDetailsFragment.arguments = bundle;
                fragmentTransaction.replace(R.id.frameLayout, memberDetailsFragment)
                // Adding to the back stack lets Back return to this summary instead of leaving the
                // activity.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()

            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        })
    }

}
