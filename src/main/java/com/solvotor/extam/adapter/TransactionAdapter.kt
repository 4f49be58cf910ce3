/*
 * Binds a list of transactions to RecyclerView rows, one card per transaction, and picks each
 * row's look from the transaction's entityTable string. onCreateViewHolder inflates the same
 * layout for every row, and ViewHolder looks up its child views once. onBindViewHolder then fills
 * in a type icon and tint, the actor's picture through Glide, an HTML sentence, an amount rounded
 * to MainActivity.decimalDigit and prefixed with MainActivity.currencySymbol, and a date from
 * Utils. Each row has two tap targets, and both open a fragment in R.id.frameLayout of the hosting
 * FragmentActivity: the picture card opens MemberDetailsFragment, and the whole row opens
 * DetailsFragment or, for salaries, SalaryDetailsFragment. Every navigation first asks Utils
 * whether a network is available and shows a short toast instead when it is not.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TransactionList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.fragment.SalaryDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * context is used for inflation, Glide, resources, toasts and the FragmentActivity cast.
 * transactionList supplies transactionDataList, the only data source. The adapter keeps no copy of
 * the list, so the row count and row content follow that list as it stands whenever RecyclerView
 * asks.
 */
class TransactionAdapter(
    val context: Context,
    private val transactionList: TransactionList,
) : RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    /**
     * The second parameter is RecyclerView's view type, despite its name. Every row inflates
     * custom_expense_layout, and onBindViewHolder alone decides how a row looks.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the row's layout params resolve against it.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.custom_expense_layout, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Chooses one branch by an exact, case-sensitive match on entityTable. A value outside the
     * eight handled names sets nothing, so a recycled holder keeps the previous row's text, icons
     * and click listeners. Each branch sets every visibility it uses, because holders are reused.
     * The listeners capture the position passed to this call and read the list at that index when
     * tapped.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only Expense rows can show the invoice, supporting-document and paid-by indicators. Each
        // one is set both ways below, so a reused holder never carries another row's state.
        if (transactionList.transactionDataList!![position].entityTable == "Expense") {
            // ContextCompat.getDrawable turns a color resource into a ColorDrawable, which becomes
            // the type icon's background. Each entity type has its own color, except CreditEntry
            // and Salary, which share colorPrimaryDark.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.reviewBtnBGColor)
            // Glide loads the sender's picture into ivLogo asynchronously. Because the request
            // targets this view, it replaces any load still pending from the row the holder showed
            // before.
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // A null field appears as the text null, because Kotlin string concatenation prints
            // nulls that way. Example: sender A, head Fuel, project P, vendor V reads as bold A,
            // then "spent for Fuel in", bold P, "from V". FROM_HTML_MODE_LEGACY requires API level
            // 24 or higher.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                        + "</b> spent for " + transactionList.transactionDataList!![position].head
                        + " in <b>" + transactionList.transactionDataList!![position].project!!.name
                        + "</b> from " + transactionList.transactionDataList!![position].vendorName,
                Html.FROM_HTML_MODE_LEGACY
            )
            // transactionAmount must be non-null. It is turned into a BigDecimal, and setScale
            // with HALF_UP rounds it to decimalDigit places, padding with zeros. Example: 7 with
            // two digits shows 7.00, and 2.5 with zero digits shows 3, each after the currency
            // symbol.
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            // transactionDate is converted to a string before Utils().getDate, so a null date is
            // passed as the text null. The displayed format is whatever getDate returns.
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())

            // isNullOrEmpty hides the bill icon for both a null and an empty invoiceFile. Only
            // whether a value is present is checked, not the file behind it.
            if (transactionList.transactionDataList!![position].invoiceFile.isNullOrEmpty()) {
                holder.ivBills.visibility = View.GONE
            } else {
                holder.ivBills.visibility = View.VISIBLE
            }
            // Comparing with == true treats a null hasSupportingDocument like false, so the icon
            // shows only for an explicit true.
            if (transactionList.transactionDataList!![position].hasSupportingDocument == true) {
                holder.ivSupport.visibility = View.VISIBLE
            } else {
                holder.ivSupport.visibility = View.GONE
            }
            holder.ivType.setImageResource(R.drawable.ic_expense)
            // The card is made visible first and hidden again only for code 1, so codes 2 and 3
            // show the card with their own icon. Any other non-null code leaves the card visible
            // with whatever ivPaidBy image this holder last displayed.
            if (transactionList.transactionDataList!![position].paidBy != null) {
                holder.cardPaidBy.visibility = View.VISIBLE

                // Compares strings and has no else branch, so a code must arrive as exactly "1",
                // "2" or "3"; for example, "02" matches nothing.
                when (transactionList.transactionDataList!![position].paidBy) {
                    "1" -> {
                        holder.cardPaidBy.visibility = View.GONE
                    }
                    "2" -> {
                        holder.ivPaidBy.setImageResource(R.drawable.ic_company)
                    }
                    "3" -> {
                        holder.ivPaidBy.setImageResource(R.drawable.ic_credit)
                    }
                }
            } else {
                // A null paidBy hides the card outright.
                holder.cardPaidBy.visibility = View.GONE
            }

            // The picture card has its own listener, separate from the row's, so tapping it opens
            // member details for the sender in this row's project instead of the transaction
            // details.
            holder.imageCard.setOnClickListener {
                // Connectivity is checked when the user taps, not when the row is bound, so a row
                // bound while offline still navigates once a network is available.
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    // The cast requires the adapter's context to be a FragmentActivity and throws
                    // ClassCastException otherwise; an application context would fail here.
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // project must be non-null. Its ids are converted with toString, so a null id,
                    // if the type allows one, is stored as the text null rather than being left
                    // out.
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    // userId is stored as it is; a null value is stored as a null string under the
                    // key.
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    // replace swaps out whatever fragment is in frameLayout. Adding the
                    // transaction to the back stack under the fragment's class name lets Back
                    // return to this list. commit is scheduled, not immediate, so the new fragment
                    // appears on a later frame.
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    // An offline tap only shows the no_internet toast; no navigation or retry is
                    // queued.
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

            // The row tap sends the literal type Expense together with entityId. entityId is
            // passed as it is, even when null.
            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("type", "Expense")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "Transfer") {
            // Transfer rows never show the bill, support or paid-by indicators. All three are
            // hidden explicitly because the holder may last have shown an Expense row.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.revisedBtnBGColor)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // Requires both fromUser and toUser, so a transfer without a recipient throws
            // NullPointerException during binding. Example: "A transfer to B for Rent in P", with
            // A and P in bold.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                        + "</b> transfer to " + transactionList.transactionDataList!![position].toUser!!.name
                        + " for " + transactionList.transactionDataList!![position].head
                        + " in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
            // Rounds the same way as Expense rows, HALF_UP to decimalDigit places; for example,
            // 0.125 with two digits shows 0.13.
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            // The ic_transfer_payment icon on a revisedBtnBGColor background marks a row as a
            // transfer.
            holder.ivType.setImageResource(R.drawable.ic_transfer_payment)

            // Member details here follow the sender, not the recipient named in the sentence.
            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    // Takes the FragmentActivity from the tapped view's context rather than the
                    // adapter's; that context must also be a FragmentActivity for the cast to
                    // succeed.
                    val fragmentManager = (it.context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

            // The type string Transfer matches the entityTable value exactly.
            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("type", "Transfer")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "PaymentReceive") {
            // In this sentence head fills the payer slot: the text reads "sender received payment
            // from head for project". No vendor or recipient is used.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.pendingBtnBGColor)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // Example: sender A, head Client, project P reads "A received payment from Client for
            // P", with A and P in bold.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                        + "</b> received payment from " + transactionList.transactionDataList!![position].head
                        + " for <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            // Uses the same icon as PaymentRequest rows; only the pendingBtnBGColor tint tells
            // them apart.
            holder.ivType.setImageResource(R.drawable.ic_payment_receive)

            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Sends the literal type PaymentReceive and entityId to DetailsFragment.
            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("type", "PaymentReceive")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "VendorPayment") {
            // VendorPayment rows are tinted approvedBtnBGColor and may show a bill icon, but never
            // the support or paid-by indicators.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.approvedBtnBGColor)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // vendorName takes the place of head. Example: sender A, vendor V, project P reads "A
            // paid to V for P", with A and P in bold.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                        + "</b> paid to " + transactionList.transactionDataList!![position].vendorName
                        + " for <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            // The bill icon is hidden here along with the others and then set again below from
            // invoiceFile, so its final state depends only on whether an invoice is present.
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            holder.ivType.setImageResource(R.drawable.ic_vendor_payment)

            if (transactionList.transactionDataList!![position].invoiceFile.isNullOrEmpty()) {
                holder.ivBills.visibility = View.GONE
            } else {
                holder.ivBills.visibility = View.VISIBLE
            }

            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    // Like the Transfer and Receive listeners, this one takes the FragmentActivity
                    // from the tapped view's context.
                    val fragmentManager = (it.context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Sends the literal type VendorPayment to DetailsFragment.
                    bundle.putString("type", "VendorPayment")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "Receive") {
            // Receive rows are built around the recipient: the picture, the bold name and the
            // member-details userId all come from toUser, and fromUser is only named as the
            // source.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.draftBtnBGColor)
            // Loads the picture from toUser, so a null toUser fails here before any text is set.
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].toUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // Example: recipient B, sender A, head Loan, project P reads "B received from A for
            // Loan in P", with B and P in bold.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].toUser!!.name
                        + "</b> received from " + transactionList.transactionDataList!![position].fromUser!!.name
                        + " for " + transactionList.transactionDataList!![position].head
                        + " in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            holder.ivType.setImageResource(R.drawable.ic_received)

            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    val fragmentManager = (it.context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    // userId comes from toUser here; every other branch takes it from fromUser.
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].toUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Passes the type Received, not the entityTable value Receive, so
                    // DetailsFragment is given this literal rather than the name the row matched
                    // on.
                    bundle.putString("type", "Received")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "PaymentRequest") {
            // PaymentRequest rows use the colorPrimary tint and name no vendor or recipient, only
            // the requester, head and project.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.colorPrimary)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // Example: sender A, head Fuel, project P reads "A requested payment for Fuel in P",
            // with A and P in bold.
            holder.tvText.text = Html.fromHtml(
                "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                        + "</b> requested payment for " + transactionList.transactionDataList!![position].head
                        + " in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            holder.ivType.setImageResource(R.drawable.ic_payment_receive)

            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Sends the literal type PaymentRequest to DetailsFragment.
                    bundle.putString("type", "PaymentRequest")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "CreditEntry") {
            // actionType chooses the sentence: 1 is an invoice, 2 a contract, 3 credit given and 4
            // an opening balance. The when below has no else branch, so any other code leaves
            // tvText as the holder's previous binding set it.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.colorPrimaryDark)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )

            when (transactionList.transactionDataList!![position].actionType) {
                "1" -> {
                    holder.tvText.text = Html.fromHtml(
                        "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                                + "</b> raised an invoice to <b>" + transactionList.transactionDataList!![position].vendorName
                                + "</b> in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                }
                "2" -> {
                    holder.tvText.text = Html.fromHtml(
                        "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                                + "</b> created a contract with " + transactionList.transactionDataList!![position].vendorName
                                + " in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                }
                "3" -> {
                    // Code 3 places transactionAmount in the sentence as it is, without the
                    // currency symbol or rounding, while tvAmount shows the formatted figure. For
                    // example, 2.5 with zero digits reads 2.5 in the sentence and 3 in the amount.
                    holder.tvText.text =
                        Html.fromHtml(
                            "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                                    + "</b> given " + transactionList.transactionDataList!![position].transactionAmount
                                    + " on credit to <b>" + transactionList.transactionDataList!![position].vendorName
                                    + "</b> in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                }
                "4" -> {
                    holder.tvText.text = Html.fromHtml(
                        "<b>" + transactionList.transactionDataList!![position].fromUser!!.name
                                + "</b> set opening balance for <b>" + transactionList.transactionDataList!![position].vendorName
                                + "</b> in <b>" + transactionList.transactionDataList!![position].project!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                }
            }
            // The amount is set whatever the actionType, even when the sentence above was left
            // unchanged.
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            // ic_credit is also the paid-by icon for code 3 on Expense rows.
            holder.ivType.setImageResource(R.drawable.ic_credit)

            // Opens member details for the sender who recorded the credit entry.
            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString(
                        "accountId",
                        transactionList.transactionDataList!![position].project!!.accountId.toString()
                    )
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("type", "CreditEntry")
                    bundle.putString("id", transactionList.transactionDataList!![position].entityId)
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (transactionList.transactionDataList!![position].entityTable == "Salary") {
            // Salary rows use head as the whole sentence instead of building one from names and
            // project.
            holder.ivType.background = ContextCompat.getDrawable(context, R.color.colorPrimaryDark)
            Glide.with(context)
                .load(transactionList.transactionDataList!![position].fromUser!!.defaultPictureUrl).into(
                    holder.ivLogo
                )
            // head is the entire message, so any bold or other formatting comes from the data
            // itself.
            holder.tvText.text =
                Html.fromHtml(transactionList.transactionDataList!![position].head, Html.FROM_HTML_MODE_LEGACY)
            holder.tvAmount.text =
                "${MainActivity.currencySymbol}${
                    (BigDecimal(transactionList.transactionDataList!![position].transactionAmount!!).setScale(
                        MainActivity.decimalDigit,
                        RoundingMode.HALF_UP
                    ))
                }"
            holder.tvDateTime.text =
                Utils().getDate(transactionList.transactionDataList!![position].transactionDate.toString())
            holder.ivBills.visibility = View.GONE
            holder.ivSupport.visibility = View.GONE
            holder.cardPaidBy.visibility = View.GONE
            holder.ivType.setImageResource(R.drawable.icon_payroll)

            // The salary picture opens member details for fromUser.
            holder.imageCard.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = MemberDetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // This bundle carries projectId and userId but no accountId key, unlike the
                    // other branches.
                    bundle.putString(
                        "projectId",
                        transactionList.transactionDataList!![position].project!!.projectId.toString()
                    )
                    bundle.putString(
                        "userId",
                        transactionList.transactionDataList!![position].fromUser!!.userId
                    )
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            holder.itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    // Salary rows open SalaryDetailsFragment and pass typed values instead of the
                    // type and id strings.
                    val fragment = SalaryDetailsFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // AdvancePay is true when head contains Advance anywhere, matched
                    // case-sensitively. For example, Advance Salary gives true, while advance
                    // salary gives false. head must be non-null when the row is tapped.
                    if (transactionList.transactionDataList!![position].head!!.contains("Advance")) {
                        bundle.putBoolean("AdvancePay", true)
                    } else {
                        bundle.putBoolean("AdvancePay", false)
                    }
                    // entityId must be a non-null decimal integer string. toInt throws
                    // NumberFormatException for values such as 12.0 or abc, and the throw happens
                    // at tap time, not at bind time.
                    bundle.putInt("SalaryId", transactionList.transactionDataList!![position].entityId!!.toInt())
                    // EmployeeId comes from toUser, while the picture and member details use
                    // fromUser; its userId must also parse as an integer.
                    bundle.putInt("EmployeeId", transactionList.transactionDataList!![position].toUser!!.userId!!.toInt())
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(fragment.javaClass.name)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }


    /**
     * Looks up each child view once, when the holder is created, so binding only sets properties.
     * Every id must exist in custom_expense_layout, because assigning a null lookup to these
     * non-null properties throws at construction.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val imageCard: CardView = view.findViewById(R.id.imageCard)
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvText: TextView = view.findViewById(R.id.tvText)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val ivBills: ImageView = view.findViewById(R.id.ivBills)
        val ivSupport: ImageView = view.findViewById(R.id.ivSupport)
        val ivType: ImageView = view.findViewById(R.id.ivType)
        val cardPaidBy: MaterialCardView = view.findViewById(R.id.cardPaidBy)
        val cardType: MaterialCardView = view.findViewById(R.id.cardType)
        val ivPaidBy: ImageView = view.findViewById(R.id.ivPaidBy)

    }

    /**
     * A null transactionDataList counts as zero rows, so onBindViewHolder's !! on the list is
     * never reached for it. The count and the bound data read the same list, so changes to it must
     * be reported to the adapter before RecyclerView binds again.
     */
    override fun getItemCount(): Int {
        return transactionList.transactionDataList?.size ?: 0
    }
}
