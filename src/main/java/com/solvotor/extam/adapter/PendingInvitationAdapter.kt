/*
 * Lists pending invitations from a PendingInvitationList, one row per invitation with the account
 * logo and name, the notification date, the project and the inviter. Rows are inflated from
 * custom_invitation_layout in onCreateViewHolder and filled in onBindViewHolder. The Accept and
 * Deny buttons first check for a network connection and, if there is one, pass the invitation to
 * UpdateStatus.updateItemStatus with status 1 or 2. The HomeFragment given to the constructor
 * receives these calls and decides what follows.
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
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.PendingInvitationDataList
import com.solvotor.extam.data.PendingInvitationList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

/**
 * The homeFragment parameter is not kept as a field. It is only used once, in init, to reach the
 * status callback.
 */
class PendingInvitationAdapter(private val context: Context, private val pendingInvitationList: PendingInvitationList, homeFragment: HomeFragment) : RecyclerView.Adapter<PendingInvitationAdapter.ViewHolder>() {
    /**
     * Assigned only from the HomeFragment argument, which therefore must implement UpdateStatus
     * for that assignment to compile.
     */
    private val updateStatus: UpdateStatus

    /**
     * Callback for the row buttons: status is 1 from Accept and 2 from Deny, and the item is the
     * invitation at the tapped row's bound position.
     */
    interface UpdateStatus {
        fun updateItemStatus(pendingInvitationDataList: PendingInvitationDataList?, status: Int)
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_invitation_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override
    fun getItemCount(): Int {
        // A null list shows zero rows, so the binding code below never indexes it.
        return if (pendingInvitationList.pendingInvitationDataList == null) 0 else pendingInvitationList.pendingInvitationDataList.size
    }

    override
    fun onBindViewHolder(@NonNull viewHolder: ViewHolder, position: Int) {
        // Not recycling the holder keeps each row tied to the position its button listeners
        // captured.
        viewHolder.setIsRecyclable(false)
        Glide.with(context).load(pendingInvitationList.pendingInvitationDataList[position].accountLogoUrl).placeholder(R.drawable.ic_launcher_background).into(viewHolder.ivLogo)
        viewHolder.tvName.setText(pendingInvitationList.pendingInvitationDataList[position].accountName)
        viewHolder.tvDateTime.setText(Utils().getDate(pendingInvitationList.pendingInvitationDataList[position].notificationOn.toString()))
        viewHolder.tvProject.setText("In Project : " + pendingInvitationList.pendingInvitationDataList[position].projectName)
        viewHolder.tvText.setText("Invited By : " + pendingInvitationList.pendingInvitationDataList[position].fromUserName)
        // Offline, the tap shows a toast and returns before updateItemStatus is called.
        viewHolder.btnAccept.setOnClickListener(View.OnClickListener {
            if (!Utils().verifyAvailableNetwork(context)) {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            updateStatus.updateItemStatus(pendingInvitationList.pendingInvitationDataList[position], 1)
        })
        viewHolder.btnDeny.setOnClickListener(View.OnClickListener {
            if (!Utils().verifyAvailableNetwork(context)) {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            updateStatus.updateItemStatus(pendingInvitationList.pendingInvitationDataList[position], 2)
        })
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView
        val tvName: TextView
        val tvDateTime: TextView
        val tvProject: TextView
        val tvText: TextView
        val btnDeny: Button
        val btnAccept: Button

        init {
            ivLogo = view.findViewById(R.id.ivLogo)
            tvName = view.findViewById(R.id.tvName)
            tvDateTime = view.findViewById(R.id.tvDateTime)
            tvProject = view.findViewById(R.id.tvProject)
            tvText = view.findViewById(R.id.tvText)
            // The lookup asks for MaterialButton, a Button subclass, so the result fits the
            // Button-typed field.
            btnDeny = view.findViewById<MaterialButton>(R.id.btnDeny)
            btnAccept = view.findViewById<MaterialButton>(R.id.btnAccept)
        }
    }

    /**
     * This block runs after the member declarations above.
     */
    init {
        updateStatus = homeFragment
    }
}
