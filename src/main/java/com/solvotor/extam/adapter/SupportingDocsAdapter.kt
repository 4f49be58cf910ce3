/*
 * Shows supporting-document images in a RecyclerView and chooses each image's source in turn: a
 * URL loaded by Glide, then embedded Base64 data, then an add icon. What a tap does is fixed by
 * the click flag at construction. When click is true, the host must be a
 * CreateUpdateExpenseActivity, and its updateSupportingImage gets the position. When click is
 * false, the tapped document goes to onItemClick, if one is set.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.bumptech.glide.Glide
import java.util.ArrayList

class SupportingDocsAdapter(
    val context: Context,
    private val supportingDocumentsList: ArrayList<SupportingDocumentsList>,
    private val click: Boolean
): RecyclerView.Adapter<SupportingDocsAdapter.ViewHolder>() {

    /**
     * The JvmName gives the property setter a different JVM name. Otherwise it would clash with
     * setOnItemClick below, which has the same signature.
     */
    @set:JvmName("setOnItemClickListener")

    var onItemClick:                     ((SupportingDocumentsList) -> Unit)? = null // click listener

    fun setOnItemClick(listener: ((SupportingDocumentsList) -> Unit)) { onItemClick = listener }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val imageView: ImageView

        init {

            imageView  = view.findViewById(R.id.imageView)   as ImageView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.custom_supporting_docs_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        return supportingDocumentsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val supportingDocumentUrl    = supportingDocumentsList[position].supportingDocumentUrl
        val supportingDocumentBase64 = supportingDocumentsList[position].supportingDocumentBase64

        // A URL takes precedence even when Base64 data is also present. isNullOrEmpty treats null
        // and "" alike.
        if (!supportingDocumentUrl.isNullOrEmpty())
            Glide.with(context).load(supportingDocumentUrl).into(holder.imageView)

        else if (!supportingDocumentBase64.isNullOrEmpty()) {

            val decodedString = Base64.decode(supportingDocumentBase64.toByteArray(), Base64.DEFAULT)

            // decodeByteArray returns null when the bytes do not form an image, so setImageBitmap
            // then shows nothing.
            val decodedByte   = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            holder.imageView.setImageBitmap(decodedByte)
        }
        else
            holder.imageView.setImageResource(R.drawable.ic_add)

        holder.imageView.setOnClickListener {

            // With click true, the cast throws if the context is not a
            // CreateUpdateExpenseActivity.
            if (click)
                (context as CreateUpdateExpenseActivity).updateSupportingImage(position)

            else {

                if (onItemClick != null) onItemClick!!.invoke(supportingDocumentsList[position])
            }
        }
    }
}
