/*
 * Lists per-tag amounts as rows, each showing the tag name with its share of total as a
 * percentage, the amount with the currency symbol, and a progress bar tinted by row position.
 * Amounts are rounded to MainActivity.decimalDigit places before being shown or measured against
 * total. Tapping a row opens ItemReportFragment for that tag in the project held by
 * ReportsFragment, but only when Utils reports a network; otherwise a toast says there is no
 * internet.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TagData
import com.solvotor.extam.fragment.ItemReportFragment
import com.solvotor.extam.fragment.ReportsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.utils.Utils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

class ItemsSummaryAdapter(
    val context: Context,
    private val tagData: TagData,
    var total: Int
) : RecyclerView.Adapter<ItemsSummaryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view: View =
            layoutInflater.inflate(R.layout.custom_expense_head_summary_loyout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives an empty adapter, so the !! in onBindViewHolder is only reached when
        // the list exists.
        return tagData.tagDataArrayList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Worked example: amount 250.5, decimalDigit 2 and total 1000 give 250.50 × 100 / 1000 =
        // 25.05, shown as "25.05%". The division is done in Float, so a total of 0 yields Infinity
        // or NaN instead of throwing.
        val percentage =
            BigDecimal(tagData.tagDataArrayList!![position].amount!!).setScale(
                MainActivity.decimalDigit,
                RoundingMode.HALF_UP
            ).toFloat() * 100 / total

        val df = DecimalFormat("0.00")
        viewHolder.tvTitle.text =
            tagData.tagDataArrayList!![position].tag + " (" + df.format(percentage) + "%)"
        viewHolder.tvNetAmount.text = "${MainActivity.currencySymbol}" + BigDecimal(
            tagData.tagDataArrayList!![position].amount!!
        ).setScale(
            MainActivity.decimalDigit,
            RoundingMode.HALF_UP
        )

        // Each row takes the color at its own position, so CommonData.colors needs at least as
        // many entries as there are tags.
        viewHolder.progressBar.progressDrawable.setColorFilter(
            ContextCompat.getColor(context, CommonData.colors[position]), PorterDuff.Mode.MULTIPLY
        )

        // The bar's max is total and its progress is the amount cut to an Int by toInt(), so
        // 250.50 of 1000 fills 250 of 1000 steps and fractions of a unit never show.
        viewHolder.progressBar.max = total
        viewHolder.progressBar.progress =
            BigDecimal(tagData.tagDataArrayList!![position].amount!!).setScale(
                MainActivity.decimalDigit,
                RoundingMode.HALF_DOWN
            ).toInt()

        viewHolder.itemView.setOnClickListener {
            // The network is checked on each tap, not at bind time, so a row bound while offline
            // still opens the report once a connection returns.
            if (Utils().verifyAvailableNetwork(context)) {
                val fragment: Fragment = ItemReportFragment()
                val fragmentManager: FragmentManager =
                    (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                // ReportsFragment.projectId is read and converted at tap time, so the project
                // current at the moment of the tap is used.
                bundle.putInt(
                    "projectId",
                    ReportsFragment.projectId.toInt()
                )
                bundle.putString(
                    "projectName",
                    ReportsFragment.projectName
                )
                bundle.putString(
                    "itemName",
                    tagData.tagDataArrayList!![position].tag
                )
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, fragment)
                // The entry is added to the back stack without a name, so Back returns to this
                // summary.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNetAmount: TextView = view.findViewById(R.id.tvNetAmount)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }
}
