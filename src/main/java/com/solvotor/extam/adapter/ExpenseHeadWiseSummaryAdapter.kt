/*
 * Lists expense totals per expense head, each as a row with its share of the grand total, a
 * formatted amount and a coloured progress bar. Tapping a row opens a category report. Rows come
 * from expenseList.expenseDataList, and each bind rounds the row's amount to
 * MainActivity.decimalDigit places before using it for the percentage, the label and the bar. A
 * tap builds a CategoryReportFragment from the row's fields and ReportsFragment's project fields
 * and swaps it into the host activity's frame.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.fragment.CategoryReportFragment
import com.solvotor.extam.fragment.ReportsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.utils.Utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * total serves both as the divisor for each row's percentage and as the maximum of every progress
 * bar.
 */
class ExpenseHeadWiseSummaryAdapter(private val context: Context, private val expenseList: ExpenseList, private var total: Int) : RecyclerView.Adapter<ExpenseHeadWiseSummaryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_expense_head_summary_loyout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null data list yields zero rows instead of an exception.
        return if (expenseList.expenseDataList == null) {
            0
        } else {
            expenseList.expenseDataList.size
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Example with decimalDigit 2 and total 500: amount 123.456 rounds HALF_DOWN to 123.46.
        // Percent is 123.46 * 100 / 500 = 24.692 in Float arithmetic, shown as "24.69%".
        val data = BigDecimal(expenseList.expenseDataList[position].amount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN).toFloat()
        val percent = data * 100 / total
        val df = DecimalFormat("0.00")
        viewHolder.tvTitle.text = expenseList.expenseDataList[position].expenseHead + " (" + df.format(percent) + "%)"
        viewHolder.tvNetAmount.text = (MainActivity.currencySymbol + BigDecimal(expenseList.expenseDataList[position].amount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN))
        // The bar colour is picked by row index from CommonData.colors, so that array needs at
        // least as many entries as there are rows. MULTIPLY tints the drawable's existing colours.
        viewHolder.progressBar.progressDrawable.setColorFilter(ContextCompat.getColor(context, CommonData.colors[position]), PorterDuff.Mode.MULTIPLY)
        viewHolder.progressBar.max = total
        // toInt truncates the rounded amount, so 123.46 fills 123 of the 500 steps.
        viewHolder.progressBar.progress = BigDecimal(expenseList.expenseDataList[position].amount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN).toInt()

        // Set on every bind and captures this row's position. The context must be a
        // FragmentActivity for the cast below. If the network check fails, only a toast is shown.
        viewHolder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val categoryReportFragment = CategoryReportFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val transaction = fragmentManager.beginTransaction()

                val bundle = Bundle()
                bundle.putInt("projectId", ReportsFragment.projectId.toInt())
                bundle.putString("projectName", ReportsFragment.projectName)
                bundle.putInt("vendorId", 0)
                bundle.putInt("categoryId", expenseList.expenseDataList[position].categoryId!!.toInt())
                bundle.putString("categoryName", expenseList.expenseDataList[position].expenseHead)

                categoryReportFragment.arguments = bundle
                // replace puts the report into R.id.frameLayout, and addToBackStack(null) lets
                // Back return to this summary.
                transaction.replace(R.id.frameLayout, categoryReportFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Looks up the three child views once per holder, so binding only assigns text, colour and
     * progress.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNetAmount: TextView = view.findViewById(R.id.tvNetAmount)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var progressBar: ProgressBar = view.findViewById(R.id.progressBar)

    }
}
