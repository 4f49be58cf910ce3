/*
 * Turns a BankData's banks into RecyclerView rows showing bank name, holder, masked account
 * number, a default tag and an active or inactive label. Each row's click handler carries that
 * row's bank object to CreateUpdateBankActivity.
 */
package com.solvotor.extam.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.BankData
import com.solvotor.extam.ui.CreateUpdateBankActivity

/**
 * The account's banks (BanksFragment). A tap opens CreateUpdateBankActivity with the row's
 * BankDataList as the "bank" extra, which puts that screen into edit mode.
 */
class BanksAdapter(private val activity: FragmentActivity, private val bankData: BankData) :
    RecyclerView.Adapter<BanksAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvBankName: TextView = view.findViewById(R.id.tvBankName)
        val tvHolderName: TextView = view.findViewById(R.id.tvHolderName)
        val tvAccountNumber: TextView = view.findViewById(R.id.tvAccountNumber)
        val tvDefault: TextView = view.findViewById(R.id.tvDefault)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(activity).inflate(R.layout.custom_banks_layout, viewGroup, false)
    )

    /**
     * The row count is read from bankData's list on every call, so the adapter always reflects
     * that list's current size.
     */
    override fun getItemCount(): Int = bankData.bankDataArrayList.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val bank = bankData.bankDataArrayList[position]
        viewHolder.tvBankName.text = bank.bankName
        viewHolder.tvHolderName.text = bank.accountHolderName
        // Account number is masked except for its last four characters, as in the bank pickers.
        viewHolder.tvAccountNumber.text = bank.accountNo?.replace(Regex("\\w(?=\\w{4})"), "X")
        // Both branches are set because holders are recycled: a row that once showed the default
        // tag must hide it again for a bank that is not the default.
        viewHolder.tvDefault.visibility = if (bank.isDefaultBank) View.VISIBLE else View.GONE
        viewHolder.tvStatus.text = if (bank.isActive) "Active" else "Inactive"
        // The listener is set anew on every bind so it captures this row's bank, not the bank the
        // recycled holder showed before.
        viewHolder.itemView.setOnClickListener {
            val intent = Intent(activity, CreateUpdateBankActivity::class.java)
            intent.putExtra("bank", bank)
            activity.startActivity(intent)
        }
    }
}
