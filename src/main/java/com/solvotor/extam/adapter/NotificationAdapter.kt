/*
 * Shows each notification from a NotificationList as a RecyclerView row and decides which action
 * buttons the row shows from the item's entityType and lastAction. User actions go back to the
 * hosting NotificationFragment in one of two ways: through the UpdateNotification interface for
 * transfer-fund replies, mark-as-read and member details, or directly through its paymentStatus
 * and notificationStatus methods. Tapping a row opens a DetailsFragment in R.id.frameLayout,
 * passing a type string and the item's entityId. Every action except the plain mark-as-read button
 * first checks the network with Utils and shows a no-internet toast when it is down. The adapter
 * reads the shared list by position on each use and does not change it itself.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.NotificationList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.NotificationFragment
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton

/**
 * Row taps for entityType "2", "3", "4" and "7" cast context to FragmentActivity, so the context
 * passed in must be one; any other context throws ClassCastException on those taps.
 */
class NotificationAdapter(
    private val context: Context,
    private val notificationList: NotificationList,
    private val notificationFragment: NotificationFragment
) :

    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    /**
     * The same fragment object, seen through the interface, so NotificationFragment must implement
     * UpdateNotification. Calls through this field and through notificationFragment reach one
     * instance.
     */
    private val updateNotification: UpdateNotification =
        notificationFragment

    /**
     * The Int argument is the view type, not a position, and is ignored because every row uses one
     * layout. attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(context).inflate(R.layout.custom_notification_layout, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * A null list counts as empty. notificationData itself is asserted with !!, so a null
     * notificationData throws instead of giving 0.
     */
    override fun getItemCount(): Int {
        return if (notificationList.notificationData!!.notificationDataList == null)
            0
        else
            notificationList.notificationData!!.notificationDataList.size
    }

    /**
     * Binding happens in a fixed order: text and date, then the divider, then button visibility by
     * entityType, then an override by lastAction, and last the click listeners. Every listener
     * captures this bind-time position and uses it to index notificationDataList when clicked.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // notificationText may hold HTML markup. It is rendered in legacy mode, so tags such as
        // bold show as styled text rather than raw tags.
        viewHolder.tvTitle.text = Html.fromHtml(
            notificationList.notificationData!!.notificationDataList[position].notificationText,
            Html.FROM_HTML_MODE_LEGACY
        )
        // notificationOn is converted to a string and formatted for display by Utils.getDate.
        viewHolder.tvDate.text =
            Utils().getDate(notificationList.notificationData!!.notificationDataList[position].notificationOn.toString())
        // Only the last row hides its divider. With 5 items, position 4 gets GONE and positions 0
        // to 3 get VISIBLE. Both cases are set explicitly because recycled rows keep earlier
        // visibility.
        if (position == notificationList.notificationData!!.notificationDataList.size - 1) {
            viewHolder.bottomView.visibility = View.GONE
        } else {
            viewHolder.bottomView.visibility = View.VISIBLE
        }
        // Rows are recycled, so each branch sets all five action buttons explicitly. Otherwise a
        // row could keep buttons from the item it showed before.
        when (notificationList.notificationData!!.notificationDataList[position].entityType) {
            "1" -> {
                // Type "1" shows no buttons. Tapping the row asks the fragment for member details
                // instead.
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                viewHolder.tvYes.visibility = View.GONE
                viewHolder.tvNo.visibility = View.GONE
                viewHolder.tvMarkAsRead.visibility = View.GONE
            }
            "2" -> {
                // Type "2" shows Yes and No. They answer a fund transfer through
                // updateTransferFund with 1 for yes and 2 for no.
                viewHolder.tvYes.visibility = View.VISIBLE
                viewHolder.tvNo.visibility = View.VISIBLE
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                viewHolder.tvMarkAsRead.visibility = View.GONE

                // The buttons are hidden at once, without waiting for the fragment. lastAction is
                // read after updateTransferFund returns, so an unread item ("0") is also marked
                // read and turned white unless the fragment has already changed it.
                viewHolder.tvYes.setOnClickListener {
                    if (Utils().verifyAvailableNetwork(context)) {
                        updateNotification.updateTransferFund(position, 1)
                        viewHolder.tvYes.visibility = View.GONE
                        viewHolder.tvNo.visibility = View.GONE
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Mirrors the Yes handler but reports 2.
                viewHolder.tvNo.setOnClickListener {
                    if (Utils().verifyAvailableNetwork(context)) {
                        updateNotification.updateTransferFund(position, 2)
                        viewHolder.tvYes.visibility = View.GONE
                        viewHolder.tvNo.visibility = View.GONE
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            "3" -> {
                // Type "3" offers only Mark as read and hides the pending icon. Tapping the row
                // opens Expense details.
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                viewHolder.tvYes.visibility = View.GONE
                viewHolder.tvNo.visibility = View.GONE
                viewHolder.ivPending.visibility = View.GONE
                viewHolder.tvMarkAsRead.visibility = View.VISIBLE
            }
            "4" -> {
                // Type "4" also shows Yes and No. Here they call paymentStatus on the fragment
                // directly, passing the item itself rather than its position.
                viewHolder.tvYes.visibility = View.VISIBLE
                viewHolder.tvNo.visibility = View.VISIBLE
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                viewHolder.tvMarkAsRead.visibility = View.GONE

                // Sends 1 for yes. On success it hides both buttons locally and marks an unread
                // item read, as the type "2" handlers do.
                viewHolder.tvYes.setOnClickListener {
                    if (Utils().verifyAvailableNetwork(context)) {
                        notificationFragment.paymentStatus(
                            notificationList.notificationData!!.notificationDataList[position],
                            1,
                            context
                        )
                        viewHolder.tvYes.visibility = View.GONE
                        viewHolder.tvNo.visibility = View.GONE
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Same as the Yes handler with 2.
                viewHolder.tvNo.setOnClickListener {
                    if (Utils().verifyAvailableNetwork(context)) {
                        notificationFragment.paymentStatus(
                            notificationList.notificationData!!.notificationDataList[position],
                            2,
                            context
                        )
                        viewHolder.tvYes.visibility = View.GONE
                        viewHolder.tvNo.visibility = View.GONE
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            else -> {
                // Any other entityType, including "7", shows only Mark as read. Type "7" still has
                // its own row-tap branch below.
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                viewHolder.tvYes.visibility = View.GONE
                viewHolder.tvNo.visibility = View.GONE
                viewHolder.ivPending.visibility = View.GONE
                viewHolder.tvMarkAsRead.visibility = View.VISIBLE

            }
        }
        // Runs after the type switch, so it overrides it. Only lastAction "0" counts as unread and
        // gets a light blue background. Any other value clears every action button and turns the
        // background white. For example, a type "2" item with lastAction "1" shows no Yes or No.
        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
            viewHolder.layout.setBackgroundResource(R.color.lightBlue)
        } else {
            viewHolder.layout.setBackgroundResource(R.color.white)
            viewHolder.tvAccept.visibility = View.GONE
            viewHolder.tvDeny.visibility = View.GONE
            viewHolder.tvYes.visibility = View.GONE
            viewHolder.tvNo.visibility = View.GONE
            viewHolder.tvMarkAsRead.visibility = View.GONE
        }
        // Accept and Deny listeners are attached on every row, whatever the entityType. They
        // report through notificationStatus with 1 for accept and 2 for deny, then hide both
        // buttons and mark an unread item read.
        viewHolder.tvAccept.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                notificationFragment.notificationStatus(
                    notificationList.notificationData!!.notificationDataList[position],
                    1,
                    context
                )
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                    updateNotification.markAsRead(position)
                    viewHolder.layout.setBackgroundResource(R.color.white)
                    viewHolder.tvMarkAsRead.visibility = View.GONE
                }
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Same as Accept with 2.
        viewHolder.tvDeny.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                notificationFragment.notificationStatus(
                    notificationList.notificationData!!.notificationDataList[position],
                    2,
                    context
                )
                viewHolder.tvAccept.visibility = View.GONE
                viewHolder.tvDeny.visibility = View.GONE
                if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                    updateNotification.markAsRead(position)
                    viewHolder.layout.setBackgroundResource(R.color.white)
                    viewHolder.tvMarkAsRead.visibility = View.GONE
                }
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // This is the only action that skips the network check. It always calls markAsRead and
        // updates the row locally, even if the item is already read.
        viewHolder.tvMarkAsRead.setOnClickListener {
            updateNotification.markAsRead(position)
            viewHolder.layout.setBackgroundResource(R.color.white)
            viewHolder.tvMarkAsRead.visibility = View.GONE
        }
        // A row tap logs the type and id, then dispatches on entityType. The !! throws if
        // entityType is null. Each handled type first marks an unread item read. Types not listed
        // do nothing beyond the log, and when the network is down no branch runs and only the
        // toast shows.
        viewHolder.itemView.setOnClickListener {
            Log.e(
                "TAG",
                "onBindViewHolder: " + notificationList.notificationData!!.notificationDataList[position].entityType + "  " + notificationList.notificationData!!.notificationDataList[position].entityId
            )
            if (Utils().verifyAvailableNetwork(context)) {
                when (notificationList.notificationData!!.notificationDataList[position].entityType!!) {
                    "1" -> {
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                        // Type "1" hands off to the fragment by position instead of opening
                        // DetailsFragment here.
                        updateNotification.getMemberDetails(position)
                    }
                    "3" -> {
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }
                        // Types "2", "3", "4" and "7" all build a DetailsFragment the same way.
                        // Only the "type" argument differs, and DetailsFragment reads it together
                        // with "id". The transaction replaces R.id.frameLayout and is added to the
                        // back stack, so Back returns to this list.
                        val detailsFragment = DetailsFragment()
                        val manager =
                            (context as FragmentActivity).supportFragmentManager
                        val transaction = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "Expense")
                        bundle.putString(
                            "id",
                            notificationList.notificationData!!.notificationDataList[position].entityId
                        )
                        detailsFragment.arguments = bundle
                        transaction.replace(R.id.frameLayout, detailsFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                    "7" -> {
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }

                        // Type "7" opens details as "VendorPayment".
                        val detailsFragment = DetailsFragment()
                        val manager =
                            (context as FragmentActivity).supportFragmentManager
                        val transaction = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "VendorPayment")
                        bundle.putString(
                            "id",
                            notificationList.notificationData!!.notificationDataList[position].entityId
                        )
                        detailsFragment.arguments = bundle
                        transaction.replace(R.id.frameLayout, detailsFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                    "2" -> {
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }

                        // Type "2" opens details as "Received".
                        val detailsFragment = DetailsFragment()
                        val manager =
                            (context as FragmentActivity).supportFragmentManager
                        val transaction = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "Received")
                        bundle.putString(
                            "id",
                            notificationList.notificationData!!.notificationDataList[position].entityId
                        )
                        detailsFragment.arguments = bundle
                        transaction.replace(R.id.frameLayout, detailsFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                    "4" -> {
                        if (notificationList.notificationData!!.notificationDataList[position].lastAction == "0") {
                            updateNotification.markAsRead(position)
                            viewHolder.layout.setBackgroundResource(R.color.white)
                            viewHolder.tvMarkAsRead.visibility = View.GONE
                        }

                        // Type "4" opens details as "PaymentReceive".
                        val detailsFragment = DetailsFragment()
                        val manager =
                            (context as FragmentActivity).supportFragmentManager
                        val transaction = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "PaymentReceive")
                        bundle.putString(
                            "id",
                            notificationList.notificationData!!.notificationDataList[position].entityId
                        )
                        detailsFragment.arguments = bundle
                        transaction.replace(R.id.frameLayout, detailsFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Looks up every child view once for each inflated row, so binding does not search the view
     * tree again. The buttons are found as MaterialButton and stored as TextView, which
     * MaterialButton extends.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        /**
         * The Accept, Deny, Yes and No buttons share this pattern of a MaterialButton lookup typed
         * as TextView.
         */
        val tvAccept: TextView = view.findViewById<MaterialButton>(R.id.tvAccept)
        val tvDeny: TextView = view.findViewById<MaterialButton>(R.id.tvDeny)
        val tvYes: TextView = view.findViewById<MaterialButton>(R.id.tvYes)
        val tvNo: TextView = view.findViewById<MaterialButton>(R.id.tvNo)
        val tvMarkAsRead: TextView = view.findViewById(R.id.tvMarkAsRead)
        /**
         * The root ConstraintLayout whose background shows read (white) or unread (light blue).
         */
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val ivPending: ImageView = view.findViewById(R.id.ivPending)
        val bottomView: View = view.findViewById(R.id.bottomView)
    }

    /**
     * Callbacks the host fragment implements. Each position is the bind-time adapter position and
     * indexes notificationDataList. In updateTransferFund, type is 1 for yes and 2 for no.
     */
    interface UpdateNotification {
        fun updateTransferFund(position: Int, type: Int)
        fun markAsRead(position: Int)
        fun getMemberDetails(position: Int)

    }
}
