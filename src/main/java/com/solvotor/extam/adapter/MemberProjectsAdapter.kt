package com.solvotor.extam.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.ui.MainActivity
import com.bumptech.glide.Glide
import java.math.RoundingMode

/**
 * **MemberProjectsAdapter** is a custom adapter for populating a RecyclerView with data items
 * representing a member's projects and their associated financial status.
 *
 * @param context The context of the activity or fragment where this adapter is used.
 * @param memberProjectsList Member Projects List
 * @param type The type of user (e.g., "Vendor" or "Member").
 *
 * - getItemCount(): This method returns the total number of items in the data list. It is used by the RecyclerView to know how many items are available for display.
 * - onBindViewHolder(): This method binds data to the ViewHolder's views. It sets various UI elements based on the data for the specific item at the given position.
 * - onCreateViewHolder(): This method creates a new ViewHolder when requested by the RecyclerView. It inflates the item layout XML file and returns the ViewHolder.
 *
 */

class MemberProjectsAdapter(val context: Context, private val memberProjectsList : ProjectList, private val type : String) :
    RecyclerView.Adapter<MemberProjectsAdapter.ViewHolder?>() {

    /**
     * Holds the row views for one project. The cast fails with an exception if
     * custom_member_projects_layout lacks any of these ids or uses another view type.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo : ImageView = view.findViewById<View>(R.id.ivLogo) as ImageView
        val ivStatus : ImageView = view.findViewById<View>(R.id.ivStatus) as ImageView
        val tvTitle : TextView = view.findViewById<View>(R.id.tvTitle) as TextView

        val tvReceiveText : TextView = view.findViewById<View>(R.id.tvReceiveText) as TextView
        val tvReceive : TextView = view.findViewById<View>(R.id.tvReceive) as TextView

        val tvSpentText : TextView = view.findViewById<View>(R.id.tvSpentText) as TextView
        val tvSpent : TextView = view.findViewById<View>(R.id.tvSpent) as TextView

        val tvTransferText : TextView = view.findViewById<View>(R.id.tvTransferText) as TextView
        val tvTransfer : TextView = view.findViewById<View>(R.id.tvTransfer) as TextView

        val tvNetText : TextView = view.findViewById<View>(R.id.tvNetText) as TextView
        val tvNet : TextView = view.findViewById<View>(R.id.tvNet) as TextView
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.custom_member_projects_layout, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() : Int {
        // With a null list the count is zero, so onBindViewHolder never runs with an index into
        // it.
        return memberProjectsList.projectDataList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The !! throws if a row has no project. The same applies to the logo and name lines
        // below.
        if (memberProjectsList.projectDataList[position].project!!.isFinished){
            // Both branches set the tint, so a recycled holder never keeps the previous row's
            // colour.
            viewHolder.ivStatus.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey))
        }else{
            viewHolder.ivStatus.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green))
        }

        Glide.with(context).load(memberProjectsList.projectDataList[position].project!!.logoUrl).into(viewHolder.ivLogo);
        viewHolder.tvTitle.text = memberProjectsList.projectDataList[position].project!!.name


        // Summary based on Vendor
        if (type =="Vendor"){

            // These views are hidden here but never set visible again in the Member branch. A
            // holder stays hidden only if the adapter always uses one type.
            viewHolder.tvTransferText.visibility = View.GONE
            viewHolder.tvTransfer.visibility = View.GONE

            // Labels are fixed strings, not string resources, so they are not localised.
            viewHolder.tvReceiveText.text = "Invoice"
            viewHolder.tvSpentText.text = "Paid"
            viewHolder.tvNetText.text = "Balance"

            //In Vendor - Expense Amount is shown as Invoice Amount
            //In Vendor - Receive Amount is shown as Paid Amount
            viewHolder.tvReceive.text = memberProjectsList.projectDataList[position].expenseAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()
            // The Vendor view swaps the fields. receiveAmount shows under "Paid" and expenseAmount
            // shows under "Invoice". The Member branch puts each under its own name.
            viewHolder.tvSpent.text = memberProjectsList.projectDataList[position].receiveAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()
            // Rounds half up to MainActivity.decimalDigit places. With 2 digits, 12.345 becomes
            // 12.35 and 7 becomes 7.00.
            viewHolder.tvNet.text = memberProjectsList.projectDataList[position].netAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()

        }

        // Summary based on Member
        else if (type == "Member"){

            // If type is neither "Vendor" nor "Member", no branch runs. Labels and amounts then
            // keep whatever the layout or a recycled row last showed.
            viewHolder.tvReceiveText.text = "Received"
            viewHolder.tvTransferText.text = "Transfer"
            viewHolder.tvSpentText.text = "Spent"
            viewHolder.tvNetText.text = "Net"

            viewHolder.tvReceive.text = memberProjectsList.projectDataList[position].receiveAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()
            viewHolder.tvSpent.text = memberProjectsList.projectDataList[position].expenseAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()
            viewHolder.tvTransfer.text = memberProjectsList.projectDataList[position].transferAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()
            viewHolder.tvNet.text = memberProjectsList.projectDataList[position].netAmount.toBigDecimal().setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP).toString()

        }

    }

}
