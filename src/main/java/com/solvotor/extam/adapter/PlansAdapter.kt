/*
 * Binds each plan in a PlanData list to an expandable card row in a RecyclerView. It fills in the
 * plan text, prices, tax and totals, and wires up the row's month spinner, users field, coupon
 * button and pay button. onBindViewHolder picks the visible views and the amount formula by
 * planId, works out amount, 18 percent tax and total as integers in the row's TextViews, and
 * copies those three numbers into the static ChooseSubscriptionActivity.planData list at the same
 * position. Later changes to the spinner, or to the users field on plans 4 and 5, recompute the
 * same numbers through the local showTotals. Every user action is reported through the
 * UpdateStatus callbacks, tagged with the row position.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.PlanData
import com.solvotor.extam.data.PlanDataList
import com.solvotor.extam.ui.ChooseSubscriptionActivity

/**
 * Rows are read from the constructor's planData. The computed amounts, however, are written to
 * ChooseSubscriptionActivity.planData at the same index, so both lists must have at least as many
 * entries as getItemCount reports. The activity argument is stored as UpdateStatus, so it must
 * implement that interface.
 */
class PlansAdapter(
    private var context: Context, private var planData: PlanData,
    chooseSubscriptionActivity: ChooseSubscriptionActivity
) : RecyclerView.Adapter<PlansAdapter.ViewHolder>() {

    /**
     * Every callback in this adapter goes through this reference.
     */
    private var updateStatus: UpdateStatus = chooseSubscriptionActivity
    /**
     * Set to the holder being bound at the start of each onBindViewHolder call, so show and hide,
     * which are called later in that same bind, act on the current row and not on an older one.
     */
    private var boundHolder: ViewHolder? = null
    /**
     * Starting month count of 3. Each bound row keeps its own copy, so a month chosen on one
     * row's spinner is not used by any other row.
     */
    private val month: Int = 3

    /**
     * Looks up every row view once, when the row is inflated. A recycled holder keeps the text,
     * visibility and listeners left by its previous position until the next bind overwrites them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val layoutOuter = view.findViewById<ConstraintLayout>(R.id.layoutOuter)
        val tvPlan = view.findViewById<TextView>(R.id.tvPlan)
        val tvDiscountAmount = view.findViewById<TextView>(R.id.tvDiscountAmount)
        val tvType = view.findViewById<TextView>(R.id.tvType)
        val ivArrow = view.findViewById<ImageView>(R.id.ivArrow)
        val layoutBottom = view.findViewById<ConstraintLayout>(R.id.layoutBottom)
        val tvUsers = view.findViewById<TextView>(R.id.tvUsers)
        val tvProject = view.findViewById<TextView>(R.id.tvProject)
        val tvTracking = view.findViewById<TextView>(R.id.tvTracking)
        val tvTransaction = view.findViewById<TextView>(R.id.tvTransaction)
        val tvTextMonths = view.findViewById<TextView>(R.id.tvTextMonths)
        val spinnerMonths = view.findViewById<Spinner>(R.id.spinnerMonths)
        val viewMonths = view.findViewById<View>(R.id.viewMonths)
        val etUsers = view.findViewById<EditText>(R.id.etUsers)
        val etCoupon = view.findViewById<EditText>(R.id.etCoupon)
        val tvCoupon = view.findViewById<TextView>(R.id.tvCoupon)
        val tvAmountText = view.findViewById<TextView>(R.id.tvAmountText)
        val tvAmount = view.findViewById<TextView>(R.id.tvAmount)
        val tvDiscountText = view.findViewById<TextView>(R.id.tvDiscountText)
        val tvDiscount = view.findViewById<TextView>(R.id.tvDiscount)
        val tvTaxText = view.findViewById<TextView>(R.id.tvTaxText)
        val tvTax = view.findViewById<TextView>(R.id.tvTax)
        val tvTotalText = view.findViewById<TextView>(R.id.tvTotalText)
        val tvTotal = view.findViewById<TextView>(R.id.tvTotal)
        val btnPay = view.findViewById<Button>(R.id.btnPay)
    }

    /**
     * The layout is inflated against the parent with attachToRoot false, because the RecyclerView
     * attaches the row itself. Every row uses the same layout whatever the plan.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_plans_layout, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * A null plan list counts as zero rows. onBindViewHolder can then assume the list is non-null
     * when it uses !!, because it is only called for positions below this count.
     */
    override fun getItemCount(): Int {
        return planData.planDataList?.size ?: 0
    }

    /**
     * The order inside this method matters. The previous users watcher is removed first, then the
     * static text is set, then the spinner listener is attached before the selection is set, then
     * the plan-specific branch runs, then the totals are stored. The users watcher is attached
     * last, after all programmatic text changes.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        boundHolder = viewHolder
        (viewHolder.etUsers.tag as? TextWatcher)?.let { viewHolder.etUsers.removeTextChangedListener(it) }
        // A local var, so each bind gets its own month. Both the spinner listener and the users
        // watcher capture and update this same variable for this row.
        var month: Int = this.month
        viewHolder.tvPlan.text = planData.planDataList!![position].name
        viewHolder.tvProject.text = ": " + planData.planDataList!![position].projectInfo
        viewHolder.tvTracking.text = ": " + planData.planDataList!![position].trackingInfo
        viewHolder.tvTransaction.text =
            ": " + planData.planDataList!![position].transactionInfo + "/Month"

        if (planData.planDataList!![position].isMostPopular) {
            viewHolder.tvType.visibility = View.VISIBLE
        } else {
            viewHolder.tvType.visibility = View.GONE
        }

        // The checked flag decides whether the row is expanded. It shows or hides the bottom
        // section and swaps the arrow icon. Nothing in this adapter sets checked itself.
        if (planData.planDataList!![position].checked) {
            viewHolder.layoutBottom.visibility = View.VISIBLE
            viewHolder.ivArrow.setImageResource(R.drawable.ic_up)
        } else {
            viewHolder.layoutBottom.visibility = View.GONE
            viewHolder.ivArrow.setImageResource(R.drawable.ic_down)
        }

        /** Tax, total and what the order is made from, for the amount shown. */
        fun showTotals() {
            // The discount is subtracted before the tax, and the integer division truncates. For
            // example, amount 1000 with discount 100 gives (900 × 18) / 100 = 162, and the total
            // is 900 + 162 = 1062. tvAmount must hold digits only, or toInt throws.
            viewHolder.tvTax.text =
                ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
            viewHolder.tvTotal.text =
                ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) + (viewHolder.tvAmount.text.toString()
                    .toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()

            // These three fields are the copy the activity reads, so the spinner and users
            // recomputations must keep calling showTotals. Otherwise the displayed totals and the
            // stored ones would drift apart.
            ChooseSubscriptionActivity.planData!!.planDataList!![position].taxAmount =
                viewHolder.tvTax.text.toString().toInt()
            ChooseSubscriptionActivity.planData!!.planDataList!![position].amount =
                viewHolder.tvAmount.text.toString().toInt()
            ChooseSubscriptionActivity.planData!!.planDataList!![position].totalAmount =
                viewHolder.tvTotal.text.toString().toInt()
        }

        // Every entry in array_months must parse as an Int, because onItemSelected converts the
        // chosen entry with toInt. The same array also fills the spinner's adapter.
        val months = context.resources.getStringArray(R.array.array_months)
        val adapter = ArrayAdapter(context, R.layout.spinner_layout, months)
        viewHolder.spinnerMonths.adapter = adapter
        // On each selection, the new month is stored in the row's local month and reported to the
        // activity before any check. An empty users field then stops the recomputation, but the
        // activity has already received the month.
        viewHolder.spinnerMonths.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>,
                view: View?,
                index: Int,
                id: Long
            ) {
                month = months[index].toInt()
                Log.e("TAG", "onItemSelected: $month")
                updateStatus.updateMonth(month, position)
                if (viewHolder.etUsers.text.isEmpty()) return
                // This listener chooses its formula by plan name, while the bind below chooses by
                // planId. If the name is none of the four listed, tvAmount keeps its old text, and
                // showTotals still stores that old amount.
                if (ChooseSubscriptionActivity.country == "91") {
                    when (planData.planDataList!![position].name) {
                        "Enterprise" -> {
                            // Enterprise and Advance multiply by the users field. For example, 6
                            // months × 200 × 20 users = 24000. Standard and Basic ignore the users
                            // count.
                            viewHolder.tvAmount.text = (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * viewHolder.etUsers.text.toString().toInt()).toString()
                        }
                        "Advance" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * viewHolder.etUsers.text.toString().toInt()).toString()
                        }
                        "Standard" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt()).toString()
                        }
                        "Basic" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt()).toString()
                        }
                    }
                } else {
                    // This is the same four-way formula as the branch above, but it uses the
                    // dollar per-month amounts whenever country is anything other than "91".
                    when (planData.planDataList!![position].name) {
                        "Enterprise" -> {
                            viewHolder.tvAmount.text = (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * viewHolder.etUsers.text.toString().toInt()).toString()
                        }
                        "Advance" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * viewHolder.etUsers.text.toString().toInt()).toString()
                        }
                        "Standard" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt()).toString()
                        }
                        "Basic" -> {
                            viewHolder.tvAmount.text =
                                (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt()).toString()
                        }
                    }
                }
                // Runs after tvAmount is updated, so tax and total are derived from the new amount
                // and all three are written back to the shared plan data.
                showTotals()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // This only resets the local month to 3. It does not recompute tvAmount or tell
                // the activity.
                month = 3
            }
        }

        // Finds the spinner entry whose text equals the plan's stored noOfMonth. The result is -1
        // when no entry matches.
        val index = months.indexOfFirst {
            it == planData.planDataList!![position].noOfMonth.toString()
        }
        // The listener is attached before this call, so the selection change is delivered to
        // onItemSelected, which then recomputes with the stored month.
        viewHolder.spinnerMonths.setSelection(index)

        // Plan 1 is the free trial; the others are priced per month, plans 4 and 5 also per user
        when (planData.planDataList!![position].planId) {
            // The trial row hides every month, coupon and price view. The users field is filled
            // but locked, and the pay button is relabelled. tvAmount, tvTax and tvTotal are not
            // set here, yet the lines after this when still parse them into the stored plan data.
            1 -> {
                viewHolder.layoutOuter.setBackgroundResource(R.drawable.plan_1)
                viewHolder.tvCoupon.setBackgroundResource(R.drawable.plan_1)
                hide()
                viewHolder.tvUsers.text = ": " + planData.planDataList!![position].userInfo
                viewHolder.tvDiscountAmount.text = "Free"
                viewHolder.etUsers.isEnabled = false
                viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].noOfUsers.toString())
                viewHolder.btnPay.text = "Continue with Trial Pack"
            }
            // show() runs before the discount check because it always hides the discount pair.
            // Only the branch below turns the pair back on, when the plan has a non-zero discount.
            2 -> {
                viewHolder.layoutOuter.setBackgroundResource(R.drawable.plan_2)
                viewHolder.tvCoupon.setBackgroundResource(R.drawable.plan_2)
                show()
                viewHolder.tvUsers.text = ": " + planData.planDataList!![position].userInfo
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountRupee
                } else {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountDollar
                }
                viewHolder.etUsers.isEnabled = false
                viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].noOfUsers.toString())

                // A non-zero discountAmount means a coupon is already applied. The stored coupon
                // is shown and the button reads CLEAR. The tvCoupon click handler relies on this
                // same visibility and amount state to choose between removing and applying a
                // coupon.
                if (planData.planDataList!![position].discountAmount != 0) {
                    viewHolder.tvDiscountText.visibility = View.VISIBLE
                    viewHolder.tvDiscount.visibility = View.VISIBLE
                    viewHolder.tvDiscount.text =
                        planData.planDataList!![position].discountAmount.toString()
                    // The stored discountCoupon is put back into the coupon field, so a recycled
                    // or rebound row shows the code that produced the discount.
                    viewHolder.etCoupon.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].discountCoupon)
                    viewHolder.tvCoupon.text = "CLEAR"
                } else {
                    viewHolder.etCoupon.text.clear()
                    viewHolder.tvCoupon.text = "APPLY"
                }

                // The "91" country check selects rupee or dollar per-month amounts. The same check
                // also sets the displayed per-month text above and the currency code sent with
                // applyCoupon below.
                if (ChooseSubscriptionActivity.country == "91") {
                    // Amount here is months × per-month amount with no user factor. It uses this
                    // row's own month.
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt()).toString()
                } else {
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt()).toString()
                }
                // Logs the amount, the discount and the tax computed from them, using the same
                // formula as the line below.
                Log.e("TAG", "onBindViewHolder: ${viewHolder.tvAmount.text.toString()}      ${planData.planDataList!![position].discountAmount}        ${(viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100}")
                // Same tax and total formula as showTotals, but inline. These values reach the
                // shared plan data only through the three stores after the when.
                viewHolder.tvTax.text =
                    ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
                viewHolder.tvTotal.text =
                    ((viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) + (viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
            }
            // Plan 3 follows plan 2 step for step and differs only in its drawables: a locked
            // users field, the discount or coupon state, and a month × per-month amount.
            3 -> {
                viewHolder.layoutOuter.setBackgroundResource(R.drawable.plan_3)
                viewHolder.tvCoupon.setBackgroundResource(R.drawable.plan_3)
                show()
                viewHolder.tvUsers.text = ": " + planData.planDataList!![position].userInfo
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountRupee
                } else {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountDollar
                }
                viewHolder.etUsers.isEnabled = false
                viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].noOfUsers.toString())
                if (planData.planDataList!![position].discountAmount != 0) {
                    viewHolder.tvDiscountText.visibility = View.VISIBLE
                    viewHolder.tvDiscount.visibility = View.VISIBLE
                    viewHolder.tvDiscount.text =
                        planData.planDataList!![position].discountAmount.toString()
                    viewHolder.etCoupon.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].discountCoupon)
                    viewHolder.tvCoupon.text = "CLEAR"
                } else {
                    viewHolder.etCoupon.text.clear()
                    viewHolder.tvCoupon.text = "APPLY"
                }
                // As with plan 2, the users count is not part of the amount. For example, 3 months
                // × 400 = 1200, tax 216, total 1416 when there is no discount.
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt()).toString()
                }
                else{
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt()).toString()
                }
                viewHolder.tvTax.text =
                    ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
                viewHolder.tvTotal.text =
                    ((viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) + (viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
            }
            // Plan 4 unlocks the users field and multiplies by users. For example, 3 months × 500
            // × 15 users = 22500, tax 4050, total 26550 when there is no discount.
            4 -> {
                viewHolder.layoutOuter.setBackgroundResource(R.drawable.plan_4)
                viewHolder.tvCoupon.setBackgroundResource(R.drawable.plan_4)
                show()
                viewHolder.tvUsers.text = ": " + planData.planDataList!![position].userInfo + "  users minimum"
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountRupee
                } else {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountDollar
                }
                viewHolder.etUsers.isEnabled = true
                viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(planData.planDataList!![position].noOfUsers.toString())
                if (planData.planDataList!![position].discountAmount != 0) {
                    viewHolder.tvDiscountText.visibility = View.VISIBLE
                    viewHolder.tvDiscount.visibility = View.VISIBLE
                    viewHolder.tvDiscount.text =
                        planData.planDataList!![position].discountAmount.toString()
                    viewHolder.etCoupon.text =
                        Editable.Factory.getInstance().newEditable(planData.planDataList!![position].discountCoupon)
                    viewHolder.tvCoupon.text = "CLEAR"
                } else {
                    viewHolder.etCoupon.text.clear()
                    viewHolder.tvCoupon.text = "APPLY"
                }
                if (ChooseSubscriptionActivity.country == "91") {
                    // At bind time the amount uses the stored noOfUsers, not the field's text. The
                    // field was just filled with that same number, so the two agree until the user
                    // edits it.
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * planData.planDataList!![position].noOfUsers).toString()
                }
                else{
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * planData.planDataList!![position].noOfUsers).toString()
                }
                viewHolder.tvTax.text =
                    ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
                viewHolder.tvTotal.text =
                    ((viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) + (viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
            }
            // Plan 5 matches plan 4, except that the users line shows noOfUsers where the others
            // show userInfo.
            5 -> {
                viewHolder.layoutOuter.setBackgroundResource(R.drawable.plan_5)
                viewHolder.tvCoupon.setBackgroundResource(R.drawable.plan_5)
                show()
                viewHolder.tvUsers.text = ": " + planData.planDataList!![position].noOfUsers + " users minimum"
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountRupee
                } else {
                    viewHolder.tvDiscountAmount.text = planData.planDataList!![position].displayAfterDiscountDollar
                }
                viewHolder.etUsers.isEnabled = true
                viewHolder.etUsers.text =
                    Editable.Factory.getInstance().newEditable(planData.planDataList!![position].noOfUsers.toString())
                if (planData.planDataList!![position].discountAmount != 0) {
                    viewHolder.tvDiscountText.visibility = View.VISIBLE
                    viewHolder.tvDiscount.visibility = View.VISIBLE
                    viewHolder.tvDiscount.text =
                        planData.planDataList!![position].discountAmount.toString()
                    viewHolder.etCoupon.text =
                        Editable.Factory.getInstance().newEditable(planData.planDataList!![position].discountCoupon)
                    viewHolder.tvCoupon.text = "CLEAR"
                } else {
                    viewHolder.etCoupon.text.clear()
                    viewHolder.tvCoupon.text = "APPLY"
                }
                // The amount is months × per-month amount × stored user count, the same formula
                // the users watcher applies later to the typed count.
                if (ChooseSubscriptionActivity.country == "91") {
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * planData.planDataList!![position].noOfUsers).toString()
                }
                else{
                    viewHolder.tvAmount.text =
                        (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * planData.planDataList!![position].noOfUsers).toString()
                }
                viewHolder.tvTax.text =
                    ((viewHolder.tvAmount.text.toString().toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
                viewHolder.tvTotal.text =
                    ((viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) + (viewHolder.tvAmount.text.toString()
                        .toInt() - planData.planDataList!![position].discountAmount) * 18 / 100).toString()
            }
        }

        // Runs for every planId, including the trial. It parses whatever text the three TextViews
        // hold after the branch above, so each must contain an integer at this point.
        ChooseSubscriptionActivity.planData!!.planDataList!![position].taxAmount =
            viewHolder.tvTax.text.toString().toInt()
        ChooseSubscriptionActivity.planData!!.planDataList!![position].amount =
            viewHolder.tvAmount.text.toString().toInt()
        ChooseSubscriptionActivity.planData!!.planDataList!![position].totalAmount =
            viewHolder.tvTotal.text.toString().toInt()

        // This is added on every bind; the holder's previous watcher is removed at the start of
        // onBindViewHolder. The users text set above is assigned before this line, so that
        // assignment does not reach this watcher.
        val usersWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty field is skipped, so clearing the users box leaves the last amount and
                // stored totals unchanged. Plans other than 4 and 5 fall through the when and do
                // nothing.
                if (sequence!!.isNotEmpty()) {
                    when (planData.planDataList!![position].planId) {
                        // Only plans 4 and 5 respond to edits. They recompute amount, tax and
                        // total, store them in the plan data the order is made from, then report
                        // the user count. Example: 3 months × 500 × 20 users = 30000; with no
                        // discount, tax 5400 and total = 30000 + 5400 = 35400.
                        5 -> {
                            if (ChooseSubscriptionActivity.country == "91") {
                                viewHolder.tvAmount.text =
                                    (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * viewHolder.etUsers.text.toString()
                                        .toInt()).toString()
                            } else {
                                viewHolder.tvAmount.text =
                                    (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * viewHolder.etUsers.text.toString()
                                        .toInt()).toString()
                            }
                            showTotals()
                            // Users are reported only after showTotals has stored the new amounts,
                            // so the activity sees consistent plan data when the callback arrives.
                            updateStatus.updateUsers(viewHolder.etUsers.text.toString().toInt(), position)
                        }
                        4 -> {
                            if (ChooseSubscriptionActivity.country == "91") {
                                viewHolder.tvAmount.text =
                                    (month * planData.planDataList!![position].afterDiscountRupeeAmount!!.toInt() * viewHolder.etUsers.text.toString()
                                        .toInt()).toString()
                            } else {
                                viewHolder.tvAmount.text =
                                    (month * planData.planDataList!![position].afterDiscountDollarAmount!!.toInt() * viewHolder.etUsers.text.toString()
                                        .toInt()).toString()
                            }
                            showTotals()
                            updateStatus.updateUsers(viewHolder.etUsers.text.toString().toInt(), position)
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        viewHolder.etUsers.addTextChangedListener(usersWatcher)
        // Stored here so that the next bind of this holder, at the top of onBindViewHolder, can
        // find and remove this exact watcher.
        viewHolder.etUsers.tag = usersWatcher

        // A tap anywhere on the card reports only the position. Expanding or collapsing happens on
        // a later bind, through the checked flag.
        viewHolder.layoutOuter.setOnClickListener {
            updateStatus.updateItemSelected(position)
        }

        viewHolder.tvCoupon.setOnClickListener {
            // Remove only when the discount pair is visible and the plan has a non-zero discount,
            // which is the state bind sets together with the CLEAR label.
            if (viewHolder.tvDiscount.visibility == View.VISIBLE && planData.planDataList!![position].discountAmount != 0) {
                updateStatus.removeCoupon(position)
            } else if (viewHolder.tvDiscount.visibility == View.GONE && planData.planDataList!![position].discountAmount == 0 && viewHolder.etCoupon.text.isNotEmpty() && viewHolder.tvAmount.text.isNotEmpty()) {
                if(ChooseSubscriptionActivity.country == "91"){
                    updateStatus.applyCoupon(viewHolder.etCoupon.text.toString(), viewHolder.tvAmount.text.toString(), "INR", position)
                } else{
                    updateStatus.applyCoupon(viewHolder.etCoupon.text.toString(), viewHolder.tvAmount.text.toString(), "USD", position)
                }
            } else {
                // Any other state reaches this message, including a filled coupon field whose
                // shown and stored discount disagree.
                Toast.makeText(context, "Please enter coupon code", Toast.LENGTH_SHORT).show()
            }
        }

        // Plan 5 needs at least 100 users. Plan 4 needs between 15 and 99 users. Any other plan
        // pays directly. A users field that is empty or not numeric counts as below the minimum.
        viewHolder.btnPay.setOnClickListener {
            when (planData.planDataList!![position].planId) {
                5 -> {
                    if ((viewHolder.etUsers.text.toString().toIntOrNull() ?: 0) < 100){
                        Toast.makeText(context, "Minimum users limit for this plan 100.", Toast.LENGTH_LONG).show()
                        // Setting the text to 100 fires the users watcher, which recomputes and
                        // stores the totals and reports the new count. Payment does not start, so
                        // the user must tap again.
                        viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(100.toString())
                    } else{
                        updateStatus.payNow(position)
                    }
                }
                4 -> {
                    if ((viewHolder.etUsers.text.toString().toIntOrNull() ?: 0) < 15){
                        Toast.makeText(context, "Minimum users limit for this plan 15.", Toast.LENGTH_LONG).show()
                        viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(15.toString())
                    } else if (viewHolder.etUsers.text.toString().toInt() > 99){
                        Toast.makeText(context, "Hi, please select higher plan for your requirements. It will be beneficial for you economically.", Toast.LENGTH_LONG).show()
                        // The field is capped at 99 instead of paying. As with the lower bound,
                        // the watcher refreshes the totals for the corrected count.
                        viewHolder.etUsers.text = Editable.Factory.getInstance().newEditable(99.toString())
                    } else{
                        updateStatus.payNow(position)
                    }
                }
                else -> {
                    // Plans other than 4 and 5, the trial among them, go straight to payNow with
                    // no user check.
                    updateStatus.payNow(position)
                }
            }
        }
    }

    /**
     * Shows the month, coupon and price views and always hides the discount pair. Acts on
     * boundHolder, so the !! throws if no holder has been bound yet.
     */
    private fun show(){
        boundHolder!!.tvTextMonths.visibility = View.VISIBLE
        boundHolder!!.spinnerMonths.visibility = View.VISIBLE
        boundHolder!!.viewMonths.visibility = View.VISIBLE
        boundHolder!!.etCoupon.visibility = View.VISIBLE
        boundHolder!!.tvCoupon.visibility = View.VISIBLE
        boundHolder!!.tvAmountText.visibility = View.VISIBLE
        boundHolder!!.tvAmount.visibility = View.VISIBLE
        boundHolder!!.tvDiscountText.visibility = View.GONE
        boundHolder!!.tvDiscount.visibility = View.GONE
        boundHolder!!.tvTaxText.visibility = View.VISIBLE
        boundHolder!!.tvTax.visibility = View.VISIBLE
        boundHolder!!.tvTotalText.visibility = View.VISIBLE
        boundHolder!!.tvTotal.visibility = View.VISIBLE
    }

    /**
     * Used only for the trial row. Unlike show, it hides all thirteen month, coupon, price,
     * discount, tax and total views. Like show, it needs boundHolder to be set first, or the !!
     * throws.
     */
    private fun hide(){
        boundHolder!!.tvTextMonths.visibility = View.GONE
        boundHolder!!.spinnerMonths.visibility = View.GONE
        boundHolder!!.viewMonths.visibility = View.GONE
        boundHolder!!.etCoupon.visibility = View.GONE
        boundHolder!!.tvCoupon.visibility = View.GONE
        boundHolder!!.tvAmountText.visibility = View.GONE
        boundHolder!!.tvAmount.visibility = View.GONE
        boundHolder!!.tvDiscountText.visibility = View.GONE
        boundHolder!!.tvDiscount.visibility = View.GONE
        boundHolder!!.tvTaxText.visibility = View.GONE
        boundHolder!!.tvTax.visibility = View.GONE
        boundHolder!!.tvTotalText.visibility = View.GONE
        boundHolder!!.tvTotal.visibility = View.GONE
    }

    /**
     * Every callback carries the adapter position, so the implementer must look up the plan in its
     * own list at that index.
     */
    interface UpdateStatus {
        fun updateMonth(month: Int, position: Int)
        fun updateItemSelected(position: Int)
        fun updateUsers(users: Int, position: Int)
        /**
         * type is "INR" or "USD" as chosen by the country check in the coupon click handler, and
         * amount is the raw text of tvAmount.
         */
        fun applyCoupon(coupon: String, amount: String, type: String, position: Int)
        fun removeCoupon(position: Int)
        fun payNow(position: Int)
    }
}
