/*
 * Renders chat comments in a RecyclerView, where each row inflates one layout holding both an
 * incoming and an outgoing half and hides one of them. The choice depends on whether the sender id
 * matches the USER_ID stored in the "USER_DATA" preferences. The TaskFragment passed in acts as
 * the ActionOnComment callback, and row clicks, long clicks and image taps are all forwarded to
 * it. The itemSelectedForCopy flag in TaskFragment's companion decides whether a short tap selects
 * a row or an image tap opens it. Items flagged addedItem take their sender details from the
 * shared memberArrayList, while other items use their own fromUser.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ChatDataList
import com.solvotor.extam.fragment.TaskFragment
import com.solvotor.extam.fragment.TaskFragment.Companion.itemSelectedForCopy
import com.solvotor.extam.fragment.TaskFragment.Companion.memberArrayList
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide

/**
 * Binds chat comments into two mirrored halves, outgoing for the signed-in user and incoming for
 * everyone else.
 */
class ChatsAdapter(private val context: Context, private val chatDataList: ArrayList<ChatDataList>, taskFragment: TaskFragment):
    RecyclerView.Adapter<ChatsAdapter.ViewHolder>() {

    /**
     * The constructor accepts only a TaskFragment, which must implement ActionOnComment; every
     * click callback below goes through this reference.
     */
    private val actionOnComment: ActionOnComment = taskFragment

    /**
     * Contract the host implements: onCopyMessage gets both the adapter position and the item, and
     * onImageView gets only the item whose image was tapped.
     */
    interface ActionOnComment {
        fun onCopyMessage(position: Int, chatDataList: ChatDataList)
        fun onImageView(chatDataList: ChatDataList)
    }

    /**
     * Every bind sets the visibility of layoutIn and layoutOut, so exactly one half of the row
     * shows.
     */
    class ViewHolder(parent: View): RecyclerView.ViewHolder(parent) {
        val chatLayout: ConstraintLayout = parent.findViewById(R.id.chatLayout)
        var tvDateTime: TextView = parent.findViewById(R.id.tvDateTime)
        var layoutIn: LinearLayout = parent.findViewById(R.id.layoutIn)
        var layoutOut: LinearLayout = parent.findViewById(R.id.layoutOut)
        val ivLogoIn: ImageView = parent.findViewById(R.id.ivLogoIn)
        val ivLogoOut: ImageView = parent.findViewById(R.id.ivLogoOut)
        val tvNameIn: TextView = parent.findViewById(R.id.tvNameIn)
        val tvNameOut: TextView = parent.findViewById(R.id.tvNameOut)
        val tvDateIn: TextView = parent.findViewById(R.id.tvDateIn)
        val tvDateOut: TextView = parent.findViewById(R.id.tvDateOut)
        val tvTextMsgIn: TextView = parent.findViewById(R.id.tvTextMsgIn)
        val tvTextMsgOut: TextView = parent.findViewById(R.id.tvTextMsgOut)
        val ivImageIn: ImageView = parent.findViewById(R.id.ivImageIn)
        val ivImageOut: ImageView = parent.findViewById(R.id.ivImageOut)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_msg_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return chatDataList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A non-recyclable holder is not returned to the pool for another position, so the
        // visibility and images set below are not carried over to a different message.
        viewHolder.setIsRecyclable(false)

        // Supplies the signed-in user's id, name and picture URL, which outgoing rows use instead
        // of the item's own sender data.
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("USER_DATA", MODE_PRIVATE)

        // Show the date header only where the day differs from the next message, and always on the last one
        if (position != chatDataList.size - 1) {
            // Compares against the following item, and the branch guard keeps position+1 in range.
            // For example, if items 3 and 4 fall on different short dates, item 3 shows its date
            // header; if they share a date, the header at 3 is hidden.
            if (Utils().getShortDate(chatDataList[position].commentOn.toString()) != Utils().getShortDate(chatDataList[position+1].commentOn.toString())) {
                viewHolder.tvDateTime.visibility = View.VISIBLE
                viewHolder.tvDateTime.text = Utils().getShortDate(chatDataList[position].commentOn.toString())
            } else {
                viewHolder.tvDateTime.visibility = View.GONE
            }
        } else if (position == chatDataList.size -1) {
            viewHolder.tvDateTime.visibility = View.VISIBLE
            viewHolder.tvDateTime.text = Utils().getShortDate(chatDataList[position].commentOn.toString())
        }

        // USER_ID is stored as a string and parsed on every bind. A missing key falls back to "0"
        // and parses to 0, while a non-numeric value throws NumberFormatException.
        if (chatDataList[position].fromUserId == Integer.parseInt(sharedPreferences.getString("USER_ID", "0")!!)) {
            viewHolder.layoutIn.visibility = View.GONE
            viewHolder.layoutOut.visibility = View.VISIBLE


            // Missing NAME or DEFAULT_PICTURE_URL keys fall back to the literal "0".
            Glide.with(context).load(sharedPreferences.getString("DEFAULT_PICTURE_URL", "0")).into(viewHolder.ivLogoOut)
            viewHolder.tvNameOut.text = sharedPreferences.getString("NAME", "0")
            // Items flagged addedItem format commentOn with getDefaultTime; all others use
            // getTime.
            if (chatDataList[position].addedItem) {
                viewHolder.tvDateOut.text = Utils().getDefaultTime(chatDataList[position].commentOn.toString())
            } else {
                viewHolder.tvDateOut.text = Utils().getTime(chatDataList[position].commentOn.toString())
            }

            // A null or empty text hides the bubble text, so an image-only comment shows just its
            // image.
            if (chatDataList[position].commentText.isNullOrEmpty()) {
                viewHolder.tvTextMsgOut.visibility = View.GONE
            } else {
                viewHolder.tvTextMsgOut.visibility = View.VISIBLE
                viewHolder.tvTextMsgOut.text = chatDataList[position].commentText
            }

            // Type 1 hides the image and type 2 shows it; any other type leaves the visibility the
            // layout was inflated with.
            if (chatDataList[position].commentType == 1) {
                viewHolder.ivImageOut.visibility = View.GONE
            } else if (chatDataList[position].commentType == 2) {
                viewHolder.ivImageOut.visibility = View.VISIBLE

                // When commentFileBase64 is set, the bitmap is built from fileUri rather than from
                // the base64 field. Otherwise commentFileUrl is loaded through Glide, and with
                // neither set no image is loaded.
                if (chatDataList[position].commentFileBase64 != null) {
                    viewHolder.ivImageOut.setImageBitmap(Utils().getBitmap(context, chatDataList[position].fileUri))
                } else if (chatDataList[position].commentFileUrl != null){
                    Glide.with(context).load(chatDataList[position].commentFileUrl).into(viewHolder.ivImageOut)
                }
            }
        } else {
            viewHolder.layoutIn.visibility = View.VISIBLE
            viewHolder.layoutOut.visibility = View.GONE

            // The sender is found by a linear scan of memberArrayList on id. With no match, avatar
            // and name keep their inflated values; with several matches, the last one wins.
            if (chatDataList[position].addedItem) {
                if (memberArrayList.size > 0) {
                    for (i in 0 until memberArrayList.size) {
                        if (memberArrayList[i].id == chatDataList[position].fromUserId) {
                            Glide.with(context).load(memberArrayList[i].imageUrl).into(viewHolder.ivLogoIn)
                            viewHolder.tvNameIn.text = memberArrayList[i].name
                        }
                    }
                }
                viewHolder.tvDateIn.text = Utils().getDefaultTime(chatDataList[position].commentOn.toString())
            } else {
                // Non-added items must carry fromUser, because the !! throws NullPointerException
                // if it is null.
                Glide.with(context).load(chatDataList[position].fromUser!!.defaultPictureUrl).into(viewHolder.ivLogoIn)
                viewHolder.tvNameIn.text = chatDataList[position].fromUser!!.name
                viewHolder.tvDateIn.text = Utils().getTime(chatDataList[position].commentOn.toString())
            }

            if (chatDataList[position].commentText.isNullOrEmpty()) {
                viewHolder.tvTextMsgIn.visibility = View.GONE
            } else {
                viewHolder.tvTextMsgIn.visibility = View.VISIBLE
                viewHolder.tvTextMsgIn.text = chatDataList[position].commentText
            }

            if (chatDataList[position].commentType == 1) {
                viewHolder.ivImageIn.visibility = View.GONE
            } else if (chatDataList[position].commentType == 2) {
                viewHolder.ivImageIn.visibility = View.VISIBLE

                if (chatDataList[position].commentFileBase64 != null) {
                    viewHolder.ivImageIn.setImageBitmap(Utils().getBitmap(context, chatDataList[position].fileUri))
                } else if (chatDataList[position].commentFileUrl != null){
                    Glide.with(context).load(chatDataList[position].commentFileUrl).into(viewHolder.ivImageIn)
                }
            }
        }

        // Image taps open the image only outside copy-selection mode; position is captured when
        // the row is bound.
        viewHolder.ivImageIn.setOnClickListener {
            if (!itemSelectedForCopy) {
                actionOnComment.onImageView(chatDataList[position])
            }
        }

        viewHolder.ivImageOut.setOnClickListener {
            if (!itemSelectedForCopy) {
                actionOnComment.onImageView(chatDataList[position])
            }
        }

        // Selected rows get colorCopyBg and all others get colorBG, so every bind resets the
        // background.
        if (chatDataList[position].isItemSelected) {
            viewHolder.chatLayout.setBackgroundColor(context.resources.getColor(R.color.colorCopyBg))
        } else {
            viewHolder.chatLayout.setBackgroundColor(context.resources.getColor(R.color.colorBG))
        }

        // A plain tap does nothing unless selection mode is already active.
        viewHolder.itemView.setOnClickListener {
            if (itemSelectedForCopy)
                actionOnComment.onCopyMessage(position, chatDataList[position])
        }

        // A long press always forwards to onCopyMessage, and returning true consumes the event so
        // the click listener does not also fire.
        viewHolder.itemView.setOnLongClickListener {
            actionOnComment.onCopyMessage(position, chatDataList[position])
            return@setOnLongClickListener true
        }
    }
}
