/*
 * Binds each pending entry of expenseList into an invitation-style card with sender, date, amount,
 * project and a type label. The card's accept and deny taps go back to the hosting HomeFragment
 * through the nested UpdateReceipt interface. The entry's entityTable chooses the label, the
 * background and which of the three callbacks is used. Every tap passes the row position with
 * status 1 for accept or 2 for deny. Each tap checks the network first and, when it is
 * unavailable, only shows a no-internet toast, so nothing reaches the host offline.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Lists pending transfers, payment receipts and payment requests, each row offering accept and
 * deny buttons.
 */
class PendingReceiptAdapter(private val context: Context, private val expenseList: ExpenseList, homeFragment: HomeFragment) :
    RecyclerView.Adapter<PendingReceiptAdapter.ViewHolder>() {
    /**
     * The fragment is kept as the callback target; this assignment compiles only because
     * HomeFragment implements UpdateReceipt.
     */
    private val updateReceipt : UpdateReceipt = homeFragment
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivBg : ImageView = view.findViewById(R.id.ivBg)
        val tvType : TextView = view.findViewById(R.id.tvType)
        val ivLogo : ImageView = view.findViewById(R.id.ivLogo)
        val tvName : TextView = view.findViewById(R.id.tvName)
        val tvDateTime : TextView = view.findViewById(R.id.tvDateTime)
        val tvAmount : TextView = view.findViewById(R.id.tvAmount)
        val tvProject : TextView = view.findViewById(R.id.tvProject)
        val tvText : TextView = view.findViewById(R.id.tvText)
        val btnDeny : Button = view.findViewById(R.id.btnDeny)
        val btnAccept : Button = view.findViewById(R.id.btnAccept)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.custom_invitation_layout,
                viewGroup,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        // A null expenseDataList yields zero rows rather than failing.
        return expenseList.expenseDataList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Holders are marked not recyclable, so each row keeps the views and click listeners bound
        // here for its own position.
        viewHolder.setIsRecyclable(false)

        // Every entry needs a non-null fromUser, since the !! here and below throws otherwise; the
        // launcher background shows while the picture loads.
        Glide.with(context)
            .load(expenseList.expenseDataList[position].fromUser!!.defaultPictureUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(viewHolder.ivLogo)

        viewHolder.tvName.text = expenseList.expenseDataList[position].fromUser!!.name
        viewHolder.tvDateTime.text = Utils().getShortDate(expenseList.expenseDataList[position].transactionDate.toString())
        viewHolder.tvAmount.visibility = View.VISIBLE
        // The amount is rounded to MainActivity.decimalDigit places with HALF_DOWN, so a tie goes
        // toward zero: with 2 digits, 7.125 shows as 7.12 after the currency symbol.
        // transactionAmount must not be null.
        viewHolder.tvAmount.text = MainActivity.currencySymbol + BigDecimal(expenseList.expenseDataList[position].transactionAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)

        // A null projectDataList throws through the !!.
        viewHolder.tvProject.text = "In Project : "+expenseList.expenseDataList[position].projectDataList!!.name

        viewHolder.ivBg.visibility = View.VISIBLE
        viewHolder.tvType.visibility = View.VISIBLE
        // An entityTable that matches none of the three names keeps the layout's own type text and
        // body text, and its buttons get no listeners.
        if (expenseList.expenseDataList[position].entityTable == "Transfer") {
            viewHolder.tvType.text = "Transfer Payment"
            viewHolder.ivBg.background = ContextCompat.getDrawable(context, R.drawable.receipt_background)
            viewHolder.tvText.text = "Head : "+expenseList.expenseDataList[position].head

            // Accept sends status 1 and deny sends status 2 for the position captured at bind
            // time; all three entry kinds use the same pair of codes.
            viewHolder.btnAccept.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateTransfer(position, 1)
                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }

            viewHolder.btnDeny.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateTransfer(position, 2)

                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
        else if (expenseList.expenseDataList[position].entityTable == "PaymentReceive") {
            // Payment receipts show the head value under a Client label and use the second
            // background.
            viewHolder.tvType.text = "Payment Receive"
            viewHolder.ivBg.background = ContextCompat.getDrawable(context, R.drawable.receipt_background1)
            viewHolder.tvText.text = "Client : "+expenseList.expenseDataList[position].head

            viewHolder.btnAccept.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateReceive(position, 1)
                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }

            viewHolder.btnDeny.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateReceive(position, 2)

                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
        else if (expenseList.expenseDataList[position].entityTable == "PaymentRequest") {
            // Payment requests use the Head label like transfers, but with the third background.
            viewHolder.tvType.text = "Payment Request"
            viewHolder.ivBg.background = ContextCompat.getDrawable(context, R.drawable.receipt_background2)
            viewHolder.tvText.text = "Head : "+expenseList.expenseDataList[position].head

            viewHolder.btnAccept.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateRequest(position, 1)
                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }

            viewHolder.btnDeny.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    updateReceipt.updateRequest(position, 2)

                } else {
                    Toast.makeText(context,context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Implemented by the host to act on a row. Each method receives the adapter position of the
     * tapped entry and status 1 for accept or 2 for deny, with one method per entityTable kind.
     */
    interface UpdateReceipt {
        fun updateTransfer(position: Int, status: Int)
        fun updateReceive(position: Int, status: Int)
        fun updateRequest(position: Int, status: Int)
    }
}
