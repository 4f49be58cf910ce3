/*
 * Binds each entry of a ProjectList to a RecyclerView row that summarises a project's logo, name,
 * timeline, budget use and profit. onCreateViewHolder inflates the row layout, and ViewHolder
 * looks up its child views once. onBindViewHolder then reads the entry at the given position and
 * fills the row from it on every bind. Amounts go through BigDecimal: budget text and bars are
 * rounded HALF_UP to MainActivity.decimalDigit places, while the percentage and profit figures
 * come from whole-number arithmetic. The currency symbol, the digit count and the date helpers in
 * Utils are all read at bind time.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * projectList may be passed as null, but getItemCount and onBindViewHolder dereference it with !!,
 * so a null list throws NullPointerException as soon as the RecyclerView asks for the item count.
 */
class ProjectSummaryAdapter(val context: Context, private val projectList: ProjectList?) :
    RecyclerView.Adapter<ProjectSummaryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_project_summary_layout, viewGroup, false)
        return ViewHolder(view)

    }

    /**
     * A list object whose projectDataList is null yields zero rows, so onBindViewHolder is never
     * called for it.
     */
    override fun getItemCount(): Int {
        return if (projectList!!.projectDataList == null) {
            0
        } else {
            projectList.projectDataList!!.size
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Glide loads the logo asynchronously into ivLogo, so the image can appear after the rest
        // of the row is bound.
        Glide.with(context).load(projectList!!.projectDataList!![position]
            .logoUrl).into(viewHolder.ivLogo)

        viewHolder.tvTitle.text = projectList.projectDataList!![position].name

        // The budget string is parsed and rounded HALF_UP to scale 0. A zero budget skips the
        // division and shows "0.00%".
        if (BigDecimal(projectList.projectDataList!![position].budget!!).setScale(0, RoundingMode.HALF_UP).toInt() != 0) {
            // The expense is converted to Int and multiplied by 100, then divided by the rounded
            // budget as Int division before the float conversion, so the fraction is dropped. For
            // expense 1 and budget 3, 100 / 3 gives 33, which is shown as "33.00%". For expense
            // 250 and budget 1000, the text is "25.00%".
            var percent: Float = ((BigDecimal.valueOf(
                projectList.projectDataList!![position].expenseAmount.toLong()).setScale(0)
                .toInt() * 100) / BigDecimal(projectList.projectDataList!![position].budget!!).setScale(0, RoundingMode.HALF_UP).toInt()).toFloat()
            var df: DecimalFormat = DecimalFormat("0.00")
            viewHolder.tvPercentage.text = df.format(percent).toString()+"%"
        } else {
            viewHolder.tvPercentage.text ="0.00%"
        }

        viewHolder.progressBarTime.progressDrawable.setColorFilter(
            ContextCompat.getColor(context, R.color.green), android.graphics.PorterDuff.Mode.MULTIPLY)

        // The start date is shown in the same short form that the 2099 check below compares
        // against.
        viewHolder.tvStartTime.text = Utils().getShortDate(projectList.projectDataList!![position].startDate.toString())

        // A project that is ongoing has no real span to measure, so the bar is fixed at half full
        // (5 of 10) and the days-left text is removed.
        if (projectList.projectDataList!![position].isOnGoing) {
            viewHolder.tvEndTime.text ="Ongoing"
            viewHolder.tvLeftTime.visibility =View.GONE
            viewHolder.progressBarTime.max =10
            viewHolder.progressBarTime.progress =5
        } else {
            if (projectList.projectDataList!![position].endDate != null) {
                // An end date at the close of 2099 is shown as an open-ended project
                if (Utils().getShortDate(projectList.projectDataList!![position].endDate.toString()).equals("31, Dec 2099") ||
                    Utils().getShortDate(projectList.projectDataList!![position].endDate.toString()).equals("30, Dec 2099")) {

                    viewHolder.tvEndTime.text ="Ongoing"
                    viewHolder.tvLeftTime.visibility =View.GONE
                    viewHolder.progressBarTime.max =10
                    viewHolder.progressBarTime.progress =5
                } else {
                    viewHolder.tvEndTime.text = Utils().getShortDate(projectList.projectDataList!![position].endDate.toString())
                    viewHolder.tvLeftTime.visibility =View.VISIBLE
                    // The days-left text counts from the current time to the end date. The bar's
                    // range is start to end, and its progress is start to now. If dayBetween gives
                    // 30 for start to end and 10 for start to now, the bar is one third full.
                    viewHolder.tvLeftTime.text =
                        Utils().dayBetween(Utils().getCurrentDateTime(),projectList.projectDataList!![position].endDate.toString()).toString()+" days left"
                    viewHolder.progressBarTime.max =
                        Utils().dayBetween(projectList.projectDataList!![position].startDate.toString(),  projectList.projectDataList!![position].endDate.toString()).toInt()
                    viewHolder.progressBarTime.progress =
                        Utils().dayBetween(projectList.projectDataList!![position].startDate.toString(), Utils().getCurrentDateTime()).toInt()
                }
            }
        }

        // Budget figures are hidden for role "2"
        if (projectList.projectDataList!![position].roleId != "2"){
            // Each budget view is made visible again explicitly, because a recycled row may have
            // been hidden by the role "2" branch below.
            viewHolder.progressBarBudget.visibility =View.VISIBLE
            viewHolder.tvStartBudget.visibility =View.VISIBLE
            viewHolder.tvEndBudget.visibility =View.VISIBLE
            viewHolder.tvBS.visibility =View.VISIBLE
            viewHolder.tvPercentage.visibility =View.VISIBLE
            // The amounts are formatted with the shared digit count. With decimalDigit 2, an
            // expense of 1500 shows as the currency symbol followed by "1500.00".
            viewHolder.tvStartBudget.text = MainActivity.currencySymbol+ BigDecimal.valueOf(projectList.projectDataList!![position].expenseAmount.toLong())
                .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
            viewHolder.tvEndBudget.text = MainActivity.currencySymbol+ BigDecimal(projectList.projectDataList!![position].budget!!)
                .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
            // A budget that rounds to zero (for example 0.4) is treated as open-ended: the budget
            // bar is half full and the end label reads "Ongoing". This matches the zero check that
            // guards the percentage division above.
            if (BigDecimal(projectList.projectDataList!![position].budget!!).setScale(0, RoundingMode.HALF_UP).toString() == "0") {
                viewHolder.progressBarBudget.progressDrawable.setColorFilter(
                    ContextCompat.getColor(context, R.color.green), android.graphics.PorterDuff.Mode.MULTIPLY
                )
                viewHolder.progressBarBudget.max =10
                viewHolder.progressBarBudget.progress =5
                viewHolder.tvEndBudget.text = "Ongoing"
            } else {
                // An overspent project inverts the bar. The maximum becomes the expense and the
                // progress becomes the budget, so the red background shows the overspent share.
                // For expense 1200 and budget 1000, the last sixth of the bar shows red. toInt
                // drops any fractional part of the scaled values.
                if (BigDecimal.valueOf(projectList.projectDataList!![position].expenseAmount.toLong()).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP) >
                    BigDecimal(projectList.projectDataList!![position].budget!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                ) {
                    viewHolder.progressBarBudget.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green))
                    viewHolder.progressBarBudget.progressBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red))
                    viewHolder.progressBarBudget.max = BigDecimal.valueOf(projectList.projectDataList!![position].expenseAmount.toLong())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                        .toInt()
                    viewHolder.progressBarBudget.progress = BigDecimal(projectList.projectDataList!![position].budget!!)
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                        .toInt()
                } else {
                    // Within budget, the bar runs from zero to the budget and is filled up to the
                    // expense.
                    viewHolder.progressBarBudget.progressDrawable.setColorFilter(
                        ContextCompat.getColor(context, R.color.green),
                        android.graphics.PorterDuff.Mode.MULTIPLY
                    )
                    viewHolder.progressBarBudget.max = BigDecimal(projectList.projectDataList!![position].budget!!)
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                        .toInt()
                    viewHolder.progressBarBudget.progress = BigDecimal.valueOf(projectList.projectDataList!![position].expenseAmount.toLong())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                        .toInt()
                }
            }
        } else {
            viewHolder.progressBarBudget.visibility =View.GONE
            viewHolder.tvStartBudget.visibility =View.GONE
            viewHolder.tvEndBudget.visibility =View.GONE
            viewHolder.tvBS.visibility =View.GONE
            viewHolder.tvPercentage.visibility =View.GONE
        }

        // Received, spent and net are shown with their own toString, without the currency symbol
        // or rounding applied above.
        viewHolder.tvReceived.text = projectList.projectDataList!![position].receiveAmount.toString()
        viewHolder.tvSpent.text = projectList.projectDataList!![position].expenseAmount.toString()
        viewHolder.tvNet.text = projectList.projectDataList!![position].netAmount.toString()

        // A net amount of zero short-circuits to "0%" and skips both divisions.
        if (BigDecimal.valueOf(projectList.projectDataList!![position].netAmount.toLong()).setScale(0).toInt() == 0) {
            viewHolder.tvProfit.text ="0%"
        } else {
            val profit: String
            // A profit is divided by the received amount, and a loss by the expense amount.
            // net*100 has scale 0, so divide keeps scale 0 and rounds HALF_EVEN. For net 150 and
            // received 600 the result is "25%". For net -50 and expense 400, -12.5 rounds to
            // "-12%". A zero divisor makes divide throw ArithmeticException.
            profit = if (projectList.projectDataList!![position].netAmount >= 0) {
                BigDecimal.valueOf(projectList.projectDataList!![position].netAmount.toLong()).multiply(
                    BigDecimal.valueOf(100)).divide(
                    BigDecimal.valueOf(projectList.projectDataList!![position].receiveAmount.toLong()), RoundingMode.HALF_EVEN).toString()
            } else {
                BigDecimal.valueOf(projectList.projectDataList!![position].netAmount.toLong()).multiply(
                    BigDecimal.valueOf(100)).divide(
                    BigDecimal.valueOf(projectList.projectDataList!![position].expenseAmount.toLong()), RoundingMode.HALF_EVEN).toString()
            }
            if (projectList.projectDataList!![position].netAmount.toString().contains("-")) {
                viewHolder.tvProfit.text = "$profit%"
            } else viewHolder.tvProfit.text ="$profit%"
        }

        // A tap only shows the no-internet toast when Utils reports no network; otherwise the
        // click does nothing here.
        viewHolder.itemView.setOnClickListener {
            if(!Utils().verifyAvailableNetwork(context)) {
                Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Holds the row's child views, looked up once when the row is inflated, so that binds reuse
     * them instead of searching the layout each time.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)

        val tvLeftTime: TextView = view.findViewById(R.id.tvLeftTime)
        val progressBarTime: ProgressBar = view.findViewById(R.id.progressBarTime)
        val tvStartTime: TextView = view.findViewById(R.id.tvStartTime)
        val tvEndTime: TextView = view.findViewById(R.id.tvEndTime)

        val tvBS: TextView = view.findViewById(R.id.tvBS)
        val tvPercentage: TextView = view.findViewById(R.id.tvPercentage)
        val progressBarBudget: ProgressBar = view.findViewById(R.id.progressBarBudget)
        val tvStartBudget: TextView = view.findViewById(R.id.tvStartBudget)
        val tvEndBudget: TextView = view.findViewById(R.id.tvEndBudget)

        val tvReceived: TextView = view.findViewById(R.id.tvReceived)
        val tvSpent: TextView = view.findViewById(R.id.tvSpent)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvProfit: TextView = view.findViewById(R.id.tvProfit)

    }

}
