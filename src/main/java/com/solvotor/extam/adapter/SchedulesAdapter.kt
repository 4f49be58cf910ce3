/*
 * Fills a RecyclerView with one card per entry in scheduleData.scheduleDataArrayList. Each card
 * shows a profile picture, a short date, the total and schedule amounts, and an HTML sentence
 * chosen by againstTypeId. onCreateViewHolder inflates custom_schedule_layout, and
 * onBindViewHolder reads every value straight from the list at the bound position. Tapping a card
 * opens DetailsFragment in frameLayout with the entry's creditEntryId if Utils reports a network,
 * and otherwise shows a toast. The currency symbol and the number of decimal places come from
 * MainActivity's shared values, so they must be set before rows are bound.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ScheduleData
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import java.math.BigDecimal
import java.math.RoundingMode

class SchedulesAdapter(
    private var context: Context,
    private var scheduleData: ScheduleData,
    homeFragment: HomeFragment
) :
    RecyclerView.Adapter<SchedulesAdapter.ViewHolder>() {

    /**
     * Looks up the four views once per inflated card so that binding can set them directly.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvText: TextView = view.findViewById(R.id.tvText)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.custom_schedule_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so none of the indexing in onBindViewHolder runs.
        return scheduleData.scheduleDataArrayList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The holder is not recyclable, so RecyclerView never reuses its view for another
        // position, and the text and click listener set here stay tied to this entry.
        viewHolder.setIsRecyclable(false)
        viewHolder.apply {
            // Glide shows the launcher background until the profile's defaultPictureUrl loads.
            // profileDataList must be non-null, or the !! throws during binding.
            Glide.with(context).load(scheduleData.scheduleDataArrayList[position].profileDataList!!.defaultPictureUrl)
                .placeholder(R.drawable.ic_launcher_background)
                .into(ivLogo)

            // entryDate is handed to getShortDate in its string form.
            tvDateTime.text =
                Utils().getShortDate(scheduleData.scheduleDataArrayList[position].entryDate.toString())
            // Visibility is set on every bind, so the amount line always shows.
            tvAmount.visibility = View.VISIBLE
            // Both amounts are rounded to MainActivity.decimalDigit places with HALF_DOWN, which
            // sends an exact tie downward. With 0 digits, 2.5 becomes 2 while 2.51 becomes 3.
            // amount, schedules and scheduleAmount are all asserted non-null.
            tvAmount.text =
                ("Total Amount : " + MainActivity.currencySymbol + BigDecimal(scheduleData.scheduleDataArrayList[position].amount!!).setScale(
                    MainActivity.decimalDigit,
                    RoundingMode.HALF_DOWN
                )
                        + "\nSchedule Amount : " + MainActivity.currencySymbol + BigDecimal(
                    scheduleData.scheduleDataArrayList[position].schedules!!.scheduleAmount!!.toString()
                ).setScale(
                    MainActivity.decimalDigit,
                    RoundingMode.HALF_DOWN
                ))
            // Describe the entry according to what it was recorded against
            when (scheduleData.scheduleDataArrayList[position].againstTypeId) {
                "1" -> {
                    // Type "1" reads as an invoice, with the profile, customer and project names
                    // in bold. Any againstTypeId outside "1" to "4" leaves tvText as the layout's
                    // default.
                    tvText.text =
                        (Html.fromHtml(
                            "<b>" + scheduleData.scheduleDataArrayList[position].profileDataList!!.name + "</b>" + " raised an invoice to <b>" + scheduleData.scheduleDataArrayList[position].customer!!.customerName + "</b> in <b>"
                                    + scheduleData.scheduleDataArrayList[position].projectDataList!!.name + "</b>",
                            Html.FROM_HTML_MODE_LEGACY
                        ))
                }
                "2" -> {
                    // Type "2" reads as a contract; here the customer name is left unbolded, while
                    // the profile and project names are bold.
                    tvText.text = (Html.fromHtml(
                        "<b>" + scheduleData.scheduleDataArrayList[position].profileDataList!!.name + "</b>" + " created a contract" + " with " + scheduleData.scheduleDataArrayList[position].customer!!.customerName + " in <b>" + scheduleData.scheduleDataArrayList[position].projectDataList!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    ))
                }
                "3" -> tvText.text =
                    (Html.fromHtml(
                        "<b>" + scheduleData.scheduleDataArrayList[position].profileDataList!!.name + "</b>" + " given " + scheduleData.scheduleDataArrayList[position].amount + " on credit to <b>" + scheduleData.scheduleDataArrayList[position].customer!!.customerName + "</b> in <b>"
                                + scheduleData.scheduleDataArrayList[position].projectDataList!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    ))
                "4" -> tvText.text =
                    (Html.fromHtml(
                        "<b>" + scheduleData.scheduleDataArrayList[position].profileDataList!!.name + "</b>" + " set opening balance for <b>" + scheduleData.scheduleDataArrayList[position].customer!!.customerName + "</b> in <b>"
                                + scheduleData.scheduleDataArrayList[position].projectDataList!!.name + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    ))
            }
            // The listener captures this bind's position, which stays valid because the holder is
            // never recycled.
            itemView.setOnClickListener {
                if (Utils().verifyAvailableNetwork(context)) {
                    val fragment = DetailsFragment()
                    // Needs the adapter's context to be a FragmentActivity; any other Context
                    // makes this cast throw when the card is tapped.
                    val transaction =
                        (context as FragmentActivity).supportFragmentManager.beginTransaction()
                    val mBundle = Bundle()
                    // The bundle tells DetailsFragment to show a credit entry and passes that
                    // entry's id as a string.
                    mBundle.putString("type", "CreditEntry")
                    mBundle.putString(
                        "id",
                        scheduleData.scheduleDataArrayList[position].creditEntryId.toString()
                    )
                    fragment.arguments = mBundle
                    // Replacing the fragment in frameLayout and adding it to the back stack under
                    // the fragment's class name lets Back return to this list.
                    transaction.replace(R.id.frameLayout, fragment)
                    transaction.addToBackStack(fragment.javaClass.name)
                    transaction.commit()
                } else {
                    // Without a network, nothing is navigated and only the no_internet message is
                    // shown briefly.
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
