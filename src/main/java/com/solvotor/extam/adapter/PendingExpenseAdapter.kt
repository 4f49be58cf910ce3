/*
 * Binds each entry of an ExpenseList to a card row in a RecyclerView and routes taps on that row
 * to the right screen. Each row shows the submitting user's picture, name and date, plus the
 * amount rounded to MainActivity.decimalDigit places. It also shows a bold-marked sentence whose
 * wording depends on entityTable and fromPage, and a colour scheme and icon chosen from
 * actionType. onBindViewHolder first loads the USER_DATA preferences, then fills the views, then
 * installs click listeners that read those preferences later when a tap arrives. Every tap checks
 * network availability first and shows a no-internet toast otherwise. Fragment navigation casts
 * context to FragmentActivity and replaces the R.id.frameLayout container, so the adapter must be
 * created with such an activity.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.ui.ApproveExpenseActivity
import com.solvotor.extam.ui.ApproveVendorPaymentActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.solvotor.extam.ui.CreateUpdateVendorPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * expenseList is read on every bind and every tap rather than copied, so the rows reflect its
 * current expenseDataList once the adapter is notified. fromPage selects the sentence wording: 0
 * includes the project name and 1 leaves it out. pendingExpense gates the profile-picture tap, and
 * type "Main" forces a fixed card height.
 */
class PendingExpenseAdapter(
    val context: Context,
    private val expenseList: ExpenseList,
    private val fromPage: Int,
    private val pendingExpense: Boolean,
    private val type: String
) : RecyclerView.Adapter<PendingExpenseAdapter.ViewHolder>() {

    /**
     * Assigned at the start of every onBindViewHolder call, so the click lambdas created during a
     * bind always find it initialized; reading it before any bind has run would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Looks up every child view once per inflated row so binds reuse the references; the !! makes
     * a layout missing one of these ids fail at inflation with a NullPointerException instead of
     * later during a bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val materialCardView = view.findViewById<MaterialCardView>(R.id.materialCardView)!!
        val layout = view.findViewById<ConstraintLayout>(R.id.layout)!!
        val ivLogo = view.findViewById<ImageView>(R.id.ivLogo)!!
        val tvType = view.findViewById<TextView>(R.id.tvType)!!
        val tvName = view.findViewById<TextView>(R.id.tvName)!!
        val tvText = view.findViewById<TextView>(R.id.tvText)!!
        val tvDateTime = view.findViewById<TextView>(R.id.tvDateTime)!!
        val tvAction = view.findViewById<TextView>(R.id.tvAction)!!
        val tvAmount = view.findViewById<TextView>(R.id.tvAmount)!!
        val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)!!
        val ivBg = view.findViewById<ImageView>(R.id.ivBg)!!
    }

    /**
     * The second argument RecyclerView passes here is the view type, not a position; it is ignored
     * because every row uses the same layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself, while passing
        // viewGroup still lets the layout's size attributes be resolved against the parent.
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_pending_expense_layout, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * A null list yields zero rows, so the !! on expenseDataList in onBindViewHolder is only
     * reached when the list exists.
     */
    override fun getItemCount(): Int {
        return if (expenseList.expenseDataList == null)
            0
        else
            expenseList.expenseDataList!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The USER_ID stored in this file is compared with each row's fromUser.userId when a
        // review or draft row is tapped, to decide whether the tapper owns the entry.
        sharedPreferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Case-sensitive match; with any other type value the card keeps the height declared in
        // the layout.
        if (type.equals("Main")) {
            val layoutParams = viewHolder.materialCardView.layoutParams
            // Converts 180 dp to pixels and truncates: density 2.0 gives 360 px, density 2.625
            // gives 472.5, stored as 472.
            layoutParams.height = (180 * context.resources.displayMetrics.density).toInt()
            viewHolder.materialCardView.layoutParams = layoutParams
        }

        // fromUser must be non-null for every row or binding throws. Glide cancels any earlier
        // request on this ImageView before starting, so a recycled row ends up with this row's
        // picture rather than the previous one.
        Glide.with(context).load(expenseList.expenseDataList!![position].fromUser!!.defaultPictureUrl)
            .into(viewHolder.ivLogo)

        viewHolder.tvDateTime.text = Utils().getShortDate(
            expenseList.expenseDataList!![position].transactionDate.toString()
        )
        // displayActionType is shown as is; its colour is set further down from the numeric
        // actionType, so the two fields must agree for the label and colour to match.
        viewHolder.tvAction.text = expenseList.expenseDataList!![position].displayActionType

        // Rounds with HALF_UP to MainActivity.decimalDigit places and prefixes
        // MainActivity.currencySymbol. For example, 10.5 with decimalDigit 2 shows as the symbol
        // followed by 10.50, and with decimalDigit 0 it shows 11. transactionAmount must be
        // non-null and parseable by BigDecimal.
        viewHolder.tvAmount.text =
            MainActivity.currencySymbol + BigDecimal(expenseList.expenseDataList!![position].transactionAmount!!)
                .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)

        // Stays empty when entityTable is neither "Expense" nor "VendorPayment", or fromPage is
        // neither 0 nor 1, which leaves tvText blank.
        var text = ""

        if (expenseList.expenseDataList!![position].entityTable.equals("Expense")) {
            // Only the fromPage 0 wording reads projectDataList, so that field must be non-null
            // for rows shown on page 0. Example: head "Travel", project "Alpha" and vendor "Vendor
            // X" give "Travel For Alpha From  Vendor X", with Alpha and Vendor X in bold.
            if (fromPage == 0) {
                text =
                    expenseList.expenseDataList!![position].head + " For <b>${expenseList.expenseDataList!![position].projectDataList!!.name}</b>" +
                            " From  <b>${expenseList.expenseDataList!![position].vendorName}</b>"
            } else if (fromPage == 1) {
                text =
                    expenseList.expenseDataList!![position].head + " From  <b>${expenseList.expenseDataList!![position].vendorName}</b>"
            }
        } else if (expenseList.expenseDataList!![position].entityTable.equals("VendorPayment")) {
            // For vendor payments the head value is treated as the payee and shown in bold after
            // "Paid to", rather than as the leading label used for expenses.
            if (fromPage == 0) {
                text =
                    "Paid to <b>${expenseList.expenseDataList!![position].head}</b>  For <b>${expenseList.expenseDataList!![position].projectDataList!!.name}</b>"
            } else if (fromPage == 1) {
                text = "Paid to <b>${expenseList.expenseDataList!![position].head}</b>"
            }
        }

        // Html.fromHtml is needed so the <b> tags in the built string render as bold, not as
        // literal tags.
        viewHolder.tvText.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        // The user's name is wrapped in <b> and parsed the same way as the sentence, so the whole
        // name renders bold.
        viewHolder.tvName.text = Html.fromHtml(
            "<b>${expenseList.expenseDataList!![position].fromUser!!.name}</b>",
            Html.FROM_HTML_MODE_LEGACY
        )

        // Action types: 0 draft, 1 pending, 2 approved, 3 review, 4 revised, 5 rejected
        if (expenseList.expenseDataList!![position].actionType!! == 1) {
            // Each styling branch sets all five properties: row background, side strip, action
            // text colour, icon and icon tint. RecyclerView reuses holders, so any property left
            // unset would keep the previous row's look.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item1_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall1)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.pendingBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_edit)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.pendingBtnBGColor))
            )
        } else if (expenseList.expenseDataList!![position].actionType!! == 4) {
            // Revised rows share the item2 background, side_wall2 strip and revisedBtnBGColor with
            // rejected rows; only the icon differs, ic_edit here and ic_reject there.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item2_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall2)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.revisedBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_edit)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.revisedBtnBGColor))
            )
        } else if (expenseList.expenseDataList!![position].actionType!! == 2) {
            // Approved rows are the only ones that use the item3 background, the side_wall3 strip
            // and the check icon.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item3_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall3)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.approvedBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_check)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.approvedBtnBGColor))
            )
        } else if (expenseList.expenseDataList!![position].actionType!! == 0) {
            // Draft rows tint both the action text and the icon with draftBtnBorderColor, next to
            // the item4 background.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item4_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall4)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.draftBtnBorderColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_drafts)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.draftBtnBorderColor))
            )
        } else if (expenseList.expenseDataList!![position].actionType!! == 3) {
            // Review rows use the item5 background and the history icon in reviewBtnBGColor.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item5_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall5)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reviewBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_history)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.reviewBtnBGColor))
            )
        } else if (expenseList.expenseDataList!![position].actionType!! == 5) {
            // Rejected rows reuse the revised drawables and colour, so ic_reject is the only
            // visual difference between the two states.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item2_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall2)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.revisedBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_reject)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.revisedBtnBGColor))
            )
        } else {
            // Any actionType outside 0 to 5 falls back to the same look as pending rows.
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.drawable.expense_item1_background)
            viewHolder.ivBg.background =
                ContextCompat.getDrawable(context, R.drawable.expense_side_wall1)
            viewHolder.tvAction.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.pendingBtnBGColor
                )
            )
            viewHolder.ivIcon.setImageResource(R.drawable.ic_edit)
            ImageViewCompat.setImageTintList(
                viewHolder.ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.pendingBtnBGColor))
            )
        }

        // Set on every bind, replacing whatever listener this recycled ImageView held, and it
        // captures the position of the current bind.
        viewHolder.ivLogo.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                // When pendingExpense is false, a tap on the picture with network available does
                // nothing.
                if (pendingExpense) {
                    val fragment = MemberDetailsFragment()
                    // This cast requires the adapter's context to be a FragmentActivity; any other
                    // Context throws ClassCastException on tap.
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // accountId comes from the static MainActivity.mainAccountId, while projectId
                    // and userId come from the tapped row, so projectDataList and fromUser must be
                    // non-null here.
                    bundle.putString("accountId", MainActivity.mainAccountId)
                    bundle.putString(
                        "projectId",
                        expenseList.expenseDataList!![position].projectDataList!!.projectId
                    )
                    bundle.putString("userId", expenseList.expenseDataList!![position].fromUser!!.userId)
                    fragment.arguments = bundle
                    // Replaces the container's current fragment and adds the transaction to the
                    // back stack, so pressing back returns to the list.
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
            } else {
                // Without network the tap only shows a short toast and nothing is opened.
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }

        // Routing for expense rows. review (3) and draft (0) depend on whether the stored USER_ID
        // matches the row's creator. pending (1), revised (4), rejected (5) and approved (2)
        // depend on the project roleId. Rows whose entityTable matches neither value get no type
        // label and no row listener from this bind.
        if (expenseList.expenseDataList!![position].entityTable.equals("Expense")) {
            viewHolder.tvType.text = "EX"
            viewHolder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    // For a review row, the owner is sent back into the edit screen to resubmit,
                    // and anyone else gets the read-only DetailsFragment.
                    if (expenseList.expenseDataList!![position].actionType!! == 3) {
                        // getString falls back to the text "null" when USER_ID was never stored;
                        // that text is then compared with the row's userId.
                        if (sharedPreferences.getString("USER_ID", "null") == expenseList.expenseDataList!![position].fromUser!!.userId) {
                            val intent =
                                Intent(
                                    context,
                                    CreateUpdateExpenseActivity::class.java
                                )
                            intent.putExtra(
                                "expense",
                                expenseList.expenseDataList!![position].entityId
                            )
                            // The draft extra is the string "0" for a reviewed entry and "1" for a
                            // resumed draft, passed alongside the "expense" id.
                            intent.putExtra("draft", "0")
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from any Context, not
                            // only an Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            // DetailsFragment receives type "Expense" and the entityId as a
                            // string, the same pair every expense detail branch below uses.
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "Expense")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 0) {
                        if (sharedPreferences.getString("USER_ID", "null") == expenseList.expenseDataList!![position].fromUser!!.userId) {
                            val intent =
                                Intent(
                                    context,
                                    CreateUpdateExpenseActivity::class.java
                                )
                            intent.putExtra(
                                "expense",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.putExtra("draft", "1")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 1) {
                        // roleId "1" or "3" opens ApproveExpenseActivity; any other value, for
                        // example "2", opens the read-only DetailsFragment. The pending, revised
                        // and grouped rejected or approved branches below all apply this same
                        // rule.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveExpenseActivity::class.java
                                )
                            // ApproveExpenseActivity receives the id under the key "expenseId",
                            // whereas CreateUpdateExpenseActivity receives it under "expense".
                            intent.putExtra(
                                "expenseId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            // Read-only fallback for pending rows; it uses the same fragment
                            // arguments as the review branch.
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "Expense")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 4) {
                        // Revised rows route exactly like pending rows: by role to approval,
                        // otherwise to details.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveExpenseActivity::class.java
                                )
                            intent.putExtra(
                                "expenseId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "Expense")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 5 ||
                        expenseList.expenseDataList!![position].actionType!! == 2
                    ) {
                        // Rejected and approved rows are grouped because both route by role in the
                        // same way as pending rows.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveExpenseActivity::class.java
                                )
                            intent.putExtra(
                                "expenseId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            // Details fallback for rejected or approved rows when the role is
                            // neither "1" nor "3".
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "Expense")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    }
                } else {
                    // Shown when the network check fails on a row tap for an expense.
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else if (expenseList.expenseDataList!![position].entityTable.equals("VendorPayment")) {
            // Vendor payment rows mirror the expense routing, but use the vendor payment
            // activities, the key "vendorPaymentId" for both edit and approval, and type
            // "VendorPayment" for DetailsFragment.
            viewHolder.tvType.text = "VP"
            viewHolder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    // For a review row, the owner reopens CreateUpdateVendorPaymentActivity to
                    // resubmit, and anyone else gets DetailsFragment.
                    if (expenseList.expenseDataList!![position].actionType!! == 3) {
                        if (sharedPreferences.getString("USER_ID", "null") == expenseList.expenseDataList!![position].fromUser!!.userId) {
                            val intent =
                                Intent(
                                    context,
                                    CreateUpdateVendorPaymentActivity::class.java
                                )
                            intent.putExtra(
                                "vendorPaymentId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            // The string "0" marks editing a reviewed payment, as opposed to "1"
                            // for resuming a draft.
                            intent.putExtra("draft", "0")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "VendorPayment")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 0) {
                        // A draft payment opens only for its owner; other users' taps do nothing.
                        if (sharedPreferences.getString("USER_ID", "null") == expenseList.expenseDataList!![position].fromUser!!.userId) {
                            val intent =
                                Intent(
                                    context,
                                    CreateUpdateVendorPaymentActivity::class.java
                                )
                            intent.putExtra(
                                "vendorPaymentId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            // The string "1" marks a resumed draft for
                            // CreateUpdateVendorPaymentActivity.
                            intent.putExtra("draft", "1")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 1) {
                        // roleId "1" or "3" opens ApproveVendorPaymentActivity; any other role
                        // falls back to DetailsFragment.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveVendorPaymentActivity::class.java
                                )
                            intent.putExtra(
                                "vendorPaymentId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "VendorPayment")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 4) {
                        // Revised payments use the same role rule as pending ones.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveVendorPaymentActivity::class.java
                                )
                            intent.putExtra(
                                "vendorPaymentId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "VendorPayment")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else if (expenseList.expenseDataList!![position].actionType!! == 5 || expenseList.expenseDataList!![position].actionType!! == 2) {
                        // Rejected and approved payments are grouped and route by role, the same
                        // as pending payments.
                        if (expenseList.expenseDataList!![position].projectDataList!!.roleId == "1" ||
                            expenseList.expenseDataList!![position].projectDataList!!.roleId == "3"
                        ) {
                            val intent =
                                Intent(
                                    context,
                                    ApproveVendorPaymentActivity::class.java
                                )
                            intent.putExtra(
                                "vendorPaymentId",
                                expenseList.expenseDataList!![position].entityId
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        } else {
                            // Read-only details for rejected or approved payments when the role is
                            // neither "1" nor "3".
                            val fragment =
                                DetailsFragment()
                            val fragmentManager =
                                (context as FragmentActivity).supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("type", "VendorPayment")
                            bundle.putString(
                                "id",
                                expenseList.expenseDataList!![position].entityId.toString()
                            )
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    }
                } else {
                    // Shown when the network check fails on a row tap for a vendor payment; no
                    // screen is opened.
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
