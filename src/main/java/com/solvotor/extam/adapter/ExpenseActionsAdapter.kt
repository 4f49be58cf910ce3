/*
 * Shows a list of expense actions as a vertical timeline, one row per action. Each row shows who
 * acted, a note, a formatted timestamp, and a tint and icon chosen by the action type.
 * onCreateViewHolder inflates the row layout and the ViewHolder caches its child views.
 * onBindViewHolder then sets which connectors show from the row's place in the list, and fills the
 * card from the ExpenseActionsList at that index.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseActionsList
import com.solvotor.extam.utils.Utils

/**
 * context is used both to inflate rows and to resolve tint colours. The list is held by reference,
 * so getItemCount and every position index straight into it.
 */
class ExpenseActionsAdapter(val context: Context, private val expenseActionsArrayList: ArrayList<ExpenseActionsList>) : RecyclerView.Adapter<ExpenseActionsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        // attachToRoot is false, so RecyclerView adds the row to the parent itself, while the row
        // still takes its layout params from viewGroup.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_expense_actions_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return expenseActionsArrayList.size
    }

    /**
     * Runs for every row shown, including recycled holders, so each branch below sets the
     * visibility of all four connector views rather than relying on layout defaults.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Timeline connectors: the first item shows the top point, the last item shows the bottom point
        if (position == 0) {
            viewHolder.viewTop.visibility = View.VISIBLE
            viewHolder.viewPointTop.visibility = View.VISIBLE
            // A one-item list reaches this branch: position 0 is also the last index, so both the
            // top and bottom points show and the row is closed at each end.
            if (position == expenseActionsArrayList.size - 1) {
                viewHolder.viewBottom.visibility = View.VISIBLE
                viewHolder.viewPointBottom.visibility = View.VISIBLE
            } else if (expenseActionsArrayList.size > 1) {
                // First of several rows: the line runs down to the next row, but the bottom point
                // is left for the last row. With 3 actions, only row 2 shows it.
                viewHolder.viewBottom.visibility = View.VISIBLE
                viewHolder.viewPointBottom.visibility = View.GONE
            } else {
                viewHolder.viewBottom.visibility = View.GONE
                viewHolder.viewPointBottom.visibility = View.GONE
            }
        } else {
            // Last of several rows: only the bottom point closes the timeline. Middle rows take
            // the else branch and show both lines with no points.
            if (position == expenseActionsArrayList.size - 1) {
                viewHolder.viewTop.visibility = View.VISIBLE
                viewHolder.viewPointTop.visibility = View.GONE
                viewHolder.viewBottom.visibility = View.VISIBLE
                viewHolder.viewPointBottom.visibility = View.VISIBLE
            } else {
                viewHolder.viewTop.visibility = View.VISIBLE
                viewHolder.viewPointTop.visibility = View.GONE
                viewHolder.viewBottom.visibility = View.VISIBLE
                viewHolder.viewPointBottom.visibility = View.GONE
            }
        }

        // Forced visible on every bind, together with viewRight and viewPointRight below, so a
        // recycled row never stays hidden.
        viewHolder.layoutRight.visibility = View.VISIBLE
        // Each type from 0 to 5 sets the label prefix and card tint. The string is parsed again
        // for each comparison. A null actionType throws NullPointerException, and non-numeric text
        // throws NumberFormatException.
        if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 0) {
            viewHolder.tvByRight.text = "Draft by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.draftBodyColor))
            viewHolder.ivAction.setImageResource(R.drawable.ic_drafts)
        } else if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 1) {
            viewHolder.tvByRight.text = "Booked by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.pendingBodyColor))
            viewHolder.ivAction.setImageResource(R.drawable.pending_icon)
        } else if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 2) {
            viewHolder.tvByRight.text = "Approved by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.approvedBodyColor))
            viewHolder.ivAction.setImageResource(R.drawable.approved_icon)
        } else if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 3) {
            viewHolder.tvByRight.text = "Reviewed by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.reviewBodyColor))
            viewHolder.ivAction.setImageResource(R.drawable.review_icon)
        } else if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 4) {
            viewHolder.tvByRight.text = "Revised by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.revisedBodyColor))
            viewHolder.ivAction.setImageResource(R.drawable.ic_history)
        } else if (Integer.parseInt(expenseActionsArrayList[position].actionType!!) == 5) {
            viewHolder.tvByRight.text = "Rejected by " + expenseActionsArrayList[position].actionByUser
            viewHolder.layoutRight.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.revisedBodyColor))
        }
        // Note and date are set after the type chain, so they are filled whatever the type. The
        // date text is what Utils.getDate returns for the string form of actionOn.
        viewHolder.tvNoteRight.text = expenseActionsArrayList[position].actionNote
        viewHolder.tvDateTimeRight.text = Utils().getDate(expenseActionsArrayList[position].actionOn.toString())
        viewHolder.viewRight.visibility = View.VISIBLE
        viewHolder.viewPointRight.visibility = View.VISIBLE
    }

    /**
     * Looks up every child view once when the holder is created, so binding only assigns values.
     * layoutRight is the card whose background tint changes with the action type.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewTop: View = view.findViewById(R.id.viewTop)
        val viewPointTop: View = view.findViewById(R.id.viewPointTop)
        val viewRight: View = view.findViewById(R.id.viewRight)
        val viewPointRight: View = view.findViewById(R.id.viewPointRight)
        val viewBottom: View = view.findViewById(R.id.viewBottom)
        val viewPointBottom: View = view.findViewById(R.id.viewPointBottom)
        val ivAction: ImageView = view.findViewById(R.id.ivAction)
        var layoutRight: ConstraintLayout = view.findViewById(R.id.layoutRight)
        val tvNoteRight: TextView = view.findViewById(R.id.tvNoteRight)
        val tvByRight: TextView = view.findViewById(R.id.tvByRight)
        val tvDateTimeRight: TextView = view.findViewById(R.id.tvDateTimeRight)
    }

}
