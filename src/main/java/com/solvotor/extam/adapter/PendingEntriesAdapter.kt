/*
 * Shows credit entries from a CreditEntryList as RecyclerView rows, each with the creating user's
 * picture, a sentence naming the user and customer, a short date and an amount in the app
 * currency. RecyclerView asks getItemCount for the row count, inflates custom_schedule_layout
 * through onCreateViewHolder, then fills a row per position in onBindViewHolder. Tapping a row
 * opens CreateUpdateCreditEntriesActivity for that entry if the network check passes; otherwise
 * only a toast appears.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.CreditEntryList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

class PendingEntriesAdapter(private val context: Context, private val creditEntryList: CreditEntryList, homeFragment: HomeFragment) : RecyclerView.Adapter<PendingEntriesAdapter.ViewHolder>() {
    @NonNull
    override fun onCreateViewHolder(@NonNull viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_schedule_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override
    fun getItemCount(): Int {
        // A null creditEntryData yields zero rows, so onBindViewHolder is never asked to index a
        // missing list.
        return if (creditEntryList.creditEntryData == null) 0 else creditEntryList.creditEntryData.size
    }

    override
    fun onBindViewHolder(@NonNull viewHolder: ViewHolder, position: Int) {
        // Keeping the holder from being recycled stops RecyclerView reusing this row for another
        // position, so the position captured by the click listener stays the one bound here.
        viewHolder.setIsRecyclable(false)
        viewHolder.ivBg.setBackground(ContextCompat.getDrawable(context, R.drawable.pending_background))
        // user and customer are asserted non-null with !!, so an entry missing either throws while
        // binding; Glide shows the placeholder until the picture loads.
        Glide.with(context).load(creditEntryList.creditEntryData[position].user!!.defaultPictureUrl).placeholder(R.drawable.ic_launcher_background).into(viewHolder.ivLogo)
        viewHolder.tvText.text = creditEntryList.creditEntryData[position].user!!.name + " created entry with " + creditEntryList.creditEntryData[position].customer!!.customerName
        viewHolder.tvDateTime.text = Utils().getShortDate(creditEntryList.creditEntryData[position].entryDate.toString())
        viewHolder.tvAmount.visibility = View.VISIBLE
        // The amount is made a whole number, then setScale pads it to MainActivity.decimalDigit
        // places, e.g. 1250 with 2 digits shows as the symbol followed by 1250.00.
        viewHolder.tvAmount.text = MainActivity.currencySymbol + BigDecimal.valueOf(creditEntryList.creditEntryData[position].amount!!.toLong()).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)
        viewHolder.itemView.setOnClickListener(View.OnClickListener lambda@{ view: View? ->
            if (!Utils().verifyAvailableNetwork(context)) {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@lambda
            }
            val intent = Intent(context, CreateUpdateCreditEntriesActivity::class.java)
            // Casting to Serializable? selects the Serializable putExtra overload, which also
            // accepts a null id.
            intent.putExtra("entryId", creditEntryList.creditEntryData[position].creditEntryId as Serializable?)
            intent.putExtra("type", "Draft")
            context.startActivity(intent)
        })
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView
        val ivBg: ImageView
        val tvDateTime: TextView
        val tvAmount: TextView
        val tvText: TextView

        init {
            ivLogo = view.findViewById(R.id.ivLogo)
            ivBg = view.findViewById(R.id.ivBg)
            tvDateTime = view.findViewById(R.id.tvDateTime)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvText = view.findViewById(R.id.tvText)
        }
    }
}
