/*
 * Lets the user create a new expense category or edit an existing one passed in the "categoryData"
 * intent extra, then sends it to the "Categories/AddUpdateCategory" endpoint. onCreate builds a
 * 20-entry colour list and a 39-entry icon list, restores the chosen colour and icon in edit mode,
 * and wires the adapters' click callbacks. updateColor and updateIcon keep the selected item's
 * status flag, its colour and the preview ImageView in step. onClick checks the input, and
 * createUpdateCategory posts the JSON body and closes the screen only when the server reports
 * success.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ColorsAdapter
import com.solvotor.extam.adapter.IconsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.utils.GridSpacingItemDecoration
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_create_update_category.*

import org.json.JSONObject

/**
 * Handles its own button clicks through View.OnClickListener, which is why btnCreateCategory is
 * registered with `this` at the end of onCreate.
 */
class CreateUpdateCategoryActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "CreateUpdateCategoryActivity"
    private var colorsAdapter: ColorsAdapter? = null
    private var iconsAdapter: IconsAdapter? = null
    /**
     * Both lists use the `status` flag to mark the one highlighted item; the two position fields
     * below index into them, and each click handler clears the old flag before moving the index.
     */
    private  var colorsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    private  var iconsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    /**
     * Stays 0 when creating, or when the edited category's colour matches no swatch, so the first
     * swatch is then highlighted.
     */
    private var selectedColorPosition = 0
    private var selectedIconPosition = 0
    /**
     * A colour string that is later fed to Color.parseColor, so it must be set before updateColor
     * first runs.
     */
    private var selectedColor: String? = null
    private var selectedIcon: String? = null
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Non-null means edit mode; it decides the toolbar title, locks the name field, skips the name
     * check in onClick and picks which request fields are sent.
     */
    private var categoriesAllDataModel: CategoriesAllDataModel? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_category)
        if (intent != null && intent.hasExtra("categoryData")) {
            categoriesAllDataModel = intent.getParcelableExtra("categoryData")
            toolbar!!.title = getString(R.string.update_category)
        } else {
            toolbar!!.title = getString(R.string.create_category)
        }
        toolbar!!.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener { finish() }
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        // In edit mode the name is shown but cannot be changed (not focusable and disabled),
        // because the request resends the model's own name rather than the field text.
        if (categoriesAllDataModel != null) {
            etCategory!!.text = Editable.Factory.getInstance().newEditable(categoriesAllDataModel!!.name)
            etCategory!!.isFocusable = false
            etCategory!!.isFocusableInTouchMode = false
            btnCreateCategory!!.text = getString(R.string.update_category)
            etCategory!!.isEnabled = false
        }
        // Builds swatches 0..19 from CommonData.colorList, so that list needs at least 20 entries;
        // in edit mode the last index whose code equals the category's colorCode becomes the
        // selection.
        for (i in 0..19) {
            colorsArrayList.add(
                CategoriesAllDataModel(
                    i,
                    colorCode = CommonData.colorList[i]
                )
            )
            if (categoriesAllDataModel != null)
                if (categoriesAllDataModel!!.colorCode == CommonData.colorList[i])
                    selectedColorPosition = i
        }
        recyclerViewColor!!.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        colorsAdapter = ColorsAdapter(applicationContext, colorsArrayList)
        recyclerViewColor!!.adapter = colorsAdapter
        recyclerViewColor!!.scrollToPosition(selectedColorPosition)
        // Must come before updateColor and before the icon list is built, since both read
        // selectedColor with a non-null assertion.
        selectedColor = colorsArrayList!![selectedColorPosition].colorCode.toString()
        // iconsAdapter is still null here, so updateColor only marks the swatch and paints the
        // preview without touching icons.
        updateColor()
        // Order matters: the old swatch is cleared before the index moves, then updateColor flags
        // the new one; e.g. going from swatch 3 to 7 sets 3 to false, the index to 7 and 7 to
        // true.
        colorsAdapter!!.setOnItemClick {
            selectedColor = it.colorCode!!.toString()
            colorsArrayList!![selectedColorPosition].status = false
            selectedColorPosition = it.position
            updateColor()
        }

        // Every icon entry starts with the colour that is current now; later colour changes
        // recolour only the selected icon through updateIcon. The iconName string is what gets
        // sent as "Icon" and is what edit mode matches against.
        iconsArrayList.add(
            CategoriesAllDataModel(
                0,
                colorCode = selectedColor!!,
                iconName = "icon_advertising_and_promotions",
                icon = R.drawable.icon_advertising_and_promotions
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                1,
                colorCode = selectedColor!!,
                iconName = "icon_auto_and_transport",
                icon = R.drawable.icon_auto_and_transport
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                2,
                colorCode = selectedColor!!,
                iconName = "icon_bills_and_utilities",
                icon = R.drawable.icon_bills_and_utilities
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                3,
                colorCode = selectedColor!!,
                iconName = "icon_contractor",
                icon = R.drawable.icon_contractor
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                4,
                colorCode = selectedColor!!,
                iconName = "icon_domains_and_hosting",
                icon = R.drawable.icon_domains_and_hosting
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                5,
                colorCode = selectedColor!!,
                iconName = "icon_education",
                icon = R.drawable.icon_education
            )
        )
        iconsArrayList.add(
            CategoriesAllDataModel(
                6,
                colorCode = selectedColor!!,
                iconName = "icon_food_and_dining",
                icon = R.drawable.icon_food_and_dining
            )
        )
        iconsArrayList.add(CategoriesAllDataModel(7, colorCode = selectedColor!!,iconName = "icon_gifts_and_donations", icon = R.drawable.icon_gifts_and_donations))
        iconsArrayList.add(CategoriesAllDataModel(8, colorCode = selectedColor!!,iconName = "icon_hardware", icon = R.drawable.icon_hardware))
        iconsArrayList.add(CategoriesAllDataModel(9, colorCode = selectedColor!!,iconName = "icon_health_and_fitness", icon = R.drawable.icon_health_and_fitness))
        iconsArrayList.add(CategoriesAllDataModel(10, colorCode = selectedColor!!,iconName = "icon_investments", icon = R.drawable.icon_investments))
        iconsArrayList.add(CategoriesAllDataModel(11, colorCode = selectedColor!!,iconName = "icon_job_work", icon = R.drawable.icon_job_work))
        iconsArrayList.add(CategoriesAllDataModel(12, colorCode = selectedColor!!,iconName = "icon_kids", icon = R.drawable.icon_kids))
        iconsArrayList.add(CategoriesAllDataModel(13, colorCode = selectedColor!!,iconName = "icon_marketing", icon = R.drawable.icon_marketing))
        iconsArrayList.add(CategoriesAllDataModel(14, colorCode = selectedColor!!,iconName = "icon_material", icon = R.drawable.icon_material))
        iconsArrayList.add(CategoriesAllDataModel(15, colorCode = selectedColor!!,iconName = "icon_office_expense", icon = R.drawable.icon_office_expense))
        iconsArrayList.add(CategoriesAllDataModel(16, colorCode = selectedColor!!,iconName = "icon_payroll", icon = R.drawable.icon_payroll))
        iconsArrayList.add(CategoriesAllDataModel(17, colorCode = selectedColor!!,iconName = "icon_personal", icon = R.drawable.icon_personal))
        iconsArrayList.add(CategoriesAllDataModel(18, colorCode = selectedColor!!,iconName = "icon_shopping", icon = R.drawable.icon_shopping))
        iconsArrayList.add(CategoriesAllDataModel(19, colorCode = selectedColor!!,iconName = "icon_subscriptions", icon = R.drawable.icon_subscriptions))
        iconsArrayList.add(CategoriesAllDataModel(20, colorCode = selectedColor!!,iconName = "icon_tour_package", icon = R.drawable.icon_tour_package))
        iconsArrayList.add(CategoriesAllDataModel(21, colorCode = selectedColor!!,iconName = "icon_traveling", icon = R.drawable.icon_traveling))
        iconsArrayList.add(CategoriesAllDataModel(22, colorCode = selectedColor!!,iconName = "icon_taxes", icon = R.drawable.icon_taxes))
        iconsArrayList.add(CategoriesAllDataModel(23, colorCode = selectedColor!!,iconName = "icon_rent", icon = R.drawable.icon_rent))
        iconsArrayList.add(CategoriesAllDataModel(24, colorCode = selectedColor!!,iconName = "icon_medical_expenses", icon = R.drawable.icon_medical_expenses))
        iconsArrayList.add(CategoriesAllDataModel(25, colorCode = selectedColor!!,iconName = "icon_printing_and_stationery", icon = R.drawable.icon_printing_and_stationery))
        iconsArrayList.add(CategoriesAllDataModel(26, colorCode = selectedColor!!,iconName = "icon_cartage", icon = R.drawable.icon_cartage))
        iconsArrayList.add(CategoriesAllDataModel(27, colorCode = selectedColor!!,iconName = "icon_general_expenses", icon = R.drawable.icon_general_expenses))
        iconsArrayList.add(CategoriesAllDataModel(28, colorCode = selectedColor!!,iconName = "icon_wages_account", icon = R.drawable.icon_wages_account))
        iconsArrayList.add(CategoriesAllDataModel(29, colorCode = selectedColor!!,iconName = "icon_bank_charges", icon = R.drawable.icon_bank_charges))
        iconsArrayList.add(CategoriesAllDataModel(30, colorCode = selectedColor!!,iconName = "icon_interest", icon = R.drawable.icon_interest))
        iconsArrayList.add(CategoriesAllDataModel(31, colorCode = selectedColor!!,iconName = "icon_insurance", icon = R.drawable.icon_insurance))
        iconsArrayList.add(CategoriesAllDataModel(32, colorCode = selectedColor!!,iconName = "icon_house_keeping", icon = R.drawable.icon_house_keeping))
        iconsArrayList.add(CategoriesAllDataModel(33, colorCode = selectedColor!!,iconName = "icon_stipend", icon = R.drawable.icon_stipend))
        iconsArrayList.add(CategoriesAllDataModel(34, colorCode = selectedColor!!,iconName = "icon_recruitment_expenses", icon = R.drawable.icon_recruitment_expenses))
        iconsArrayList.add(CategoriesAllDataModel(35, colorCode = selectedColor!!,iconName = "icon_legal_and_professional_charges", icon = R.drawable.icon_legal_and_professional_charges))
        iconsArrayList.add(CategoriesAllDataModel(36, colorCode = selectedColor!!,iconName = "icon_telephone_and_internet", icon = R.drawable.icon_telephone_and_internet))
        iconsArrayList.add(CategoriesAllDataModel(37, colorCode = selectedColor!!,iconName = "icon_donation", icon = R.drawable.icon_donation))
        iconsArrayList.add(CategoriesAllDataModel(38, colorCode = selectedColor!!,iconName = "icon_loans_and_advances", icon = R.drawable.icon_loans_and_advances))

        // Restores the edited category's icon by comparing iconName; with no match the selection
        // stays at index 0.
        if (categoriesAllDataModel != null) {
            for (i in iconsArrayList.indices) {
                if (categoriesAllDataModel!!.iconName == iconsArrayList[i].iconName)
                    selectedIconPosition = i
            }
        }
        // More icon columns on larger screens
        val spanCount = if (Utils().getScreenSize(this) > 6.5) 8 else 5
        // The same spanCount feeds both the spacing decoration and the grid, so gaps line up with
        // the columns; a screen-size value above 6.5 gives 8 columns, otherwise 5.
        val spacing = 16
        val includeEdge = true
        recyclerViewIcons!!.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))
        recyclerViewIcons!!.layoutManager = GridLayoutManager(this, spanCount)
        iconsAdapter = IconsAdapter(applicationContext, iconsArrayList!!)
        recyclerViewIcons!!.adapter = iconsAdapter
        recyclerViewIcons!!.scrollToPosition(selectedIconPosition)
        // updateIcon reads only selectedColor, so calling it before selectedIcon is assigned is
        // fine; it flags the selected icon and tints it with the current colour.
        updateIcon()
        selectedIcon = iconsArrayList!![selectedIconPosition].iconName
        findViewById<ImageView>(R.id.ivCategoryIcon).setImageResource(iconsArrayList!![selectedIconPosition].icon!!)

        // Same pattern as the colour click: the preview image is replaced, the old icon's flag is
        // cleared, then the new position is flagged and recoloured.
        iconsAdapter!!.setOnItemClick {
            selectedIcon = it.iconName
            findViewById<ImageView>(R.id.ivCategoryIcon).setImageResource(it.icon!!)
            iconsArrayList!![selectedIconPosition].status = false
            selectedIconPosition = it.position
            updateIcon()
        }
        btnCreateCategory!!.setOnClickListener(this)
    }

    /**
     * Highlights the current swatch, redraws the whole colour list and repaints the preview
     * background; Color.parseColor throws IllegalArgumentException if selectedColor is not a
     * colour string it accepts.
     */
    private fun updateColor() {
        colorsArrayList[selectedColorPosition].status = true
        colorsAdapter!!.notifyDataSetChanged()
        findViewById<ImageView>(R.id.ivCategoryIcon).setBackgroundColor(
            Color.parseColor(
                selectedColor
            )
        )
        // Guards the first call from onCreate, which happens before iconsAdapter exists;
        // afterwards every colour change also recolours the selected icon.
        if (iconsAdapter != null)
            updateIcon()
    }

    /**
     * Only the selected icon gets the new colour; an icon that was selected earlier keeps whatever
     * colour it was last given.
     */
    private fun updateIcon() {
        iconsArrayList!![selectedIconPosition].status = true
        iconsArrayList!![selectedIconPosition].colorCode = selectedColor
        iconsAdapter!!.notifyDataSetChanged()
        findViewById<ImageView>(R.id.ivCategoryIcon).setBackgroundColor(
            Color.parseColor(
                selectedColor
            )
        )
    }

    /**
     * Edit mode skips the name check because the name is locked; create mode rejects a name that
     * is blank after trimming. Both paths also need a colour and an icon, and onCreate always sets
     * both, so that check rarely blocks.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCreateCategory -> if (categoriesAllDataModel != null) {
                if (selectedColor != null && selectedIcon != null)
                    createUpdateCategory()
            } else if (TextUtils.isEmpty(etCategory!!.text.trim().toString())) {
                Toast.makeText(applicationContext, "Please enter category name", Toast.LENGTH_SHORT).show()
            } else
                if (selectedColor != null && selectedIcon != null)
                    createUpdateCategory()
        }
    }

    /**
     * Shows the progress dialog, which the response callback dismisses. Edit mode sends the
     * existing id and name, while create mode sends id 0 and the trimmed field text. Account id,
     * icon name, colour code and the stored user id (defaulting to "0") are added in both cases.
     */
    private fun createUpdateCategory() {
        progressDialog!!.show()
        val jsonObject = JSONObject()
        if (categoriesAllDataModel != null) {
            jsonObject.put("CategoryId", categoriesAllDataModel!!.id)
            jsonObject.put("CategoryName", categoriesAllDataModel!!.name)
            // IsDeleted is the negation of isUsed, so a category with isUsed true is sent with
            // IsDeleted false, and one with isUsed false is sent with IsDeleted true.
            jsonObject.put("IsDeleted", !categoriesAllDataModel!!.isUsed)
        } else {
            jsonObject.put("CategoryId", 0)
            jsonObject.put("CategoryName", etCategory!!.text.trim().toString())
            jsonObject.put("IsDeleted", false)
        }
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        jsonObject.put("Icon", selectedIcon)
        jsonObject.put("ColorCode", selectedColor)
        // Reads "USER_ID" from the "USER_DATA" preferences opened in onCreate, so this call
        // depends on onCreate having run first.
        jsonObject.put("SubmittedBy", sharedPreferences!!.getString("USER_ID", "0"))
        // The callback always dismisses the dialog; a null response then does nothing more, so the
        // screen stays open with no message.
        apiController.post("Categories/AddUpdateCategory",applicationContext,jsonObject
        ) { data ->
            progressDialog!!.dismiss()
            if (data != null) {
                // Always shows the server's "Message", but finishes the screen only when
                // "IsSuccess" is true, so after a failure the user can retry. org.json's getString
                // and getBoolean throw JSONException if a key is missing.
                Toast.makeText(applicationContext, data.getString("Message"), Toast.LENGTH_SHORT).show()
                if (data.getBoolean("IsSuccess"))
                    finish()
            }
        }
    }
}
