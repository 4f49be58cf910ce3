/*
 * Lists categories for editing in a RecyclerView, drawing each row's name, used/unused eye icon,
 * colour and icon, a lock mark, and a check mark when the row is selected. Row taps, long presses
 * and eye taps go back to the owning CategoriesFragment through CategoryInterface, and none of
 * them changes the list itself. Whether a tap opens the editor, toggles selection or only shows a
 * toast depends on two shared static values: CategoriesFragment.isItemSelected, and whether
 * MainActivity.ownerId equals the stored USER_ID.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.fragment.CategoriesFragment
import com.solvotor.extam.ui.CreateUpdateCategoryActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils

import java.util.ArrayList

/**
 * Shows editable categories; tapping opens the editor, long-pressing starts multi-select, and the
 * eye icon toggles use.
 */
class CreateUpdateCategoryAdapter(private val context: Context , private val categoriesAllDataModel: ArrayList<CategoriesAllDataModel>, categoriesFragment: CategoriesFragment) : RecyclerView.Adapter<CreateUpdateCategoryAdapter.ViewHolder>() {

    /**
     * Receives the selection and use-toggle callbacks; it is always the CategoriesFragment given
     * to the constructor.
     */
    private val categoryInterface : CategoryInterface

    interface CategoryInterface {

        /**
         * Called on a long press that starts multi-select, and on each later tap while
         * multi-select is on.
         */
        fun checkItem(position: Int, categoriesAllDataModel: CategoriesAllDataModel)

        /**
         * Called when the owner taps the eye icon outside multi-select mode.
         */
        fun onUpdate(position : Int , categoriesAllDataModel: CategoriesAllDataModel)
    }


    init {
        categoryInterface = categoriesFragment
    }



    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.custom_create_update_catagories_layout, viewGroup, false))

    override fun getItemCount(): Int = categoriesAllDataModel.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The preferences object is fetched at bind time, but USER_ID is read from it only when a
        // listener fires, so each tap sees the current value.
        val getCurrentUserId = context!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Logo colour, icon and check mark are set only when their conditions hold, so a reused
        // holder could keep another row's values; marking it non-recyclable avoids that.
        viewHolder.setIsRecyclable(false)
        viewHolder.tvTitle.text = categoriesAllDataModel[position].name


        if (categoriesAllDataModel[position].isUsed) {

            viewHolder.ivUsed.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            viewHolder.ivUsed.setImageResource(R.drawable.ic_visibility)

        } else {
            viewHolder.ivUsed.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightGrey))
            viewHolder.ivUsed.setImageResource(R.drawable.ic_visibility_off)

        }


        if (!categoriesAllDataModel[position].colorCode.isNullOrEmpty()) {
            viewHolder.ivLogo.setBackgroundColor(Color.parseColor(categoriesAllDataModel[position].colorCode))
        }

        if (!categoriesAllDataModel[position].iconName.isNullOrEmpty()) {

            // Names of three characters or fewer are skipped, and the logo keeps its layout
            // default.
            if (categoriesAllDataModel[position].iconName!!.length > 3) {

                // Finds the drawable by name at runtime, for example iconName "ic_food" looks up
                // R.drawable.ic_food.
                val imageName = context.resources.getIdentifier("@drawable/${categoriesAllDataModel[position].iconName}", null, context.packageName)

                val res: Drawable = context.resources.getDrawable(imageName)

                viewHolder.ivLogo.setImageDrawable(res)

            }
        }



        val categoryDataId = categoriesAllDataModel[position].accountId
        // Only an accountId of exactly 0 shows the lock; null or any other value hides it.
        if (categoryDataId == null || categoryDataId != 0) {
            viewHolder.ivLock.visibility = View.GONE
        } else {
            viewHolder.ivLock.visibility = View.VISIBLE
        }


        // Runs after the icon is set, so a selected row shows a white check in place of its icon.
        if (categoriesAllDataModel[position].isSelected) {
            viewHolder.ivLogo.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
            viewHolder.ivLogo.setImageResource(R.drawable.ic_check)
        }


        viewHolder.itemView.setOnClickListener {

            // For example, with ownerId 5 and USER_ID "5", a tap outside multi-select opens the
            // editor. A missing USER_ID parses as 0.
            if (!CategoriesFragment.isItemSelected && MainActivity.ownerId == getCurrentUserId.getString("USER_ID", "0")!!.toInt()) {

                if (Utils().verifyAvailableNetwork(context)) {

                    val intent = Intent(context,CreateUpdateCategoryActivity::class.java)
                    // The whole model is passed to CreateUpdateCategoryActivity as an extra under
                    // the key categoryData.
                    intent.putExtra("categoryData", categoriesAllDataModel[position])
                    context.startActivity(intent)

                }else {
                    Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }

            } else if (CategoriesFragment.isItemSelected){
                categoryInterface.checkItem(position, categoriesAllDataModel[position])
            }else {
                Toast.makeText(context, "Only admin can edit category", Toast.LENGTH_SHORT).show()
            }


        }

        viewHolder.itemView.setOnLongClickListener {


            // Only the owner can start multi-select, and a long press during multi-select does
            // nothing.
            if (!CategoriesFragment.isItemSelected && MainActivity.ownerId == getCurrentUserId.getString("USER_ID", "0")!!.toInt()) {

                categoryInterface.checkItem(position, categoriesAllDataModel[position])

            }


            // Returning true consumes the long press, so no click fires after it.
            return@setOnLongClickListener true
        }

        viewHolder.ivUsed.setOnClickListener{

            if (!CategoriesFragment.isItemSelected && MainActivity.ownerId == getCurrentUserId.getString("USER_ID", "0")!!.toInt()) {

                categoryInterface.onUpdate(position,categoriesAllDataModel[position])

            }else {
                // This toast also appears when the owner taps the eye icon during multi-select.
                Toast.makeText(context, "Only admin can edit category", Toast.LENGTH_SHORT).show()
            }

        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val ivUsed: ImageView = view.findViewById(R.id.ivUsed)
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val ivLock: ImageView = view.findViewById(R.id.ivLock)
    }
}
