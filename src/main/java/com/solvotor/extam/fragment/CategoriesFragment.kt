/*
 * Loads the account's categories from the server into a list and drives its options menu, per-row
 * enable and disable, multi-selection and merging. onResume clears the selection and calls
 * getCategories, which refills categoriesArrayList and sets a fresh adapter. The adapters report
 * row events back through checkItem, onUpdate and updateListItems. The companion flag
 * isItemSelected, mirrored by updateMenu, decides whether the menu offers create or merge.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.CreateUpdateCategoryAdapter
import com.solvotor.extam.adapter.MergeAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateCategoryActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's categories. The owner taps a row to edit it, taps its eye to enable or
 * disable it, and long-presses rows to select them; two or more selected rows can be merged into
 * the one chosen in the merge dialog. The list reloads on every resume.
 */
class CategoriesFragment : Fragment(), MergeAdapter.UpdateList, CreateUpdateCategoryAdapter.CategoryInterface {

    companion object {
        /**
         * Living in the companion makes this one value shared by every instance of the fragment
         * and readable from other classes; it is true while at least one row is selected.
         */
        var isItemSelected: Boolean = false
    }

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Each new CreateUpdateCategoryAdapter receives this same list object, so the models it draws
     * are the ones that checkItem and onUpdate change.
     */
    private val categoriesArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Holds copies of the selected rows for the merge dialog, so choosing the category to keep
     * there leaves the main list's selection flags untouched.
     */
    private val mergeArrayList = ArrayList<CategoriesAllDataModel>()
    private var categoriesAdapter: CreateUpdateCategoryAdapter? = null
    private var mergeAdapter: MergeAdapter? = null
    private var menu: Menu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_category_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.categories)
        // This is set here because onResume runs after onViewCreated, so the lateinit preferences
        // exist before the first request reads USER_ID.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen starts outside selection mode; without network no request is
        // made and only a toast appears.
        isItemSelected = false
        updateMenu()
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            getCategories()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.category_menu, menu)
        // The menu is kept so that updateMenu can change it later, and updateMenu is called here
        // because the menu may be created after onResume has already set the flag.
        this.menu = menu
        updateMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create -> {
                // Only the owner opens the editor; anyone else gets a toast, and the item still
                // counts as handled.
                if (isOwner())
                    startActivity(Intent(activity, CreateUpdateCategoryActivity::class.java))
                else
                    Toast.makeText(requireActivity(), "Only admin can create category", Toast.LENGTH_SHORT).show()
                true
            }
            R.id.action_merge -> {
                mergeDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Parses the stored USER_ID to an int and compares it with MainActivity.ownerId, so a stored
     * "42" matches an ownerId of 42; a missing id falls back to 0.
     */
    private fun isOwner() = MainActivity.ownerId == sharedPreferences.getString("USER_ID", "0")!!.toInt()

    /** Create is offered outside selection mode, merge inside it. */
    private fun updateMenu() {
        menu?.findItem(R.id.action_create)?.isVisible = !isItemSelected
        menu?.findItem(R.id.action_merge)?.isVisible = isItemSelected
    }

    private fun getCategories() {
        val url = "Categories/GetCategories?loginUserId=${sharedPreferences.getString("USER_ID", "0")}" +
                "&accountId=${MainActivity.mainAccountId}"
        apiController.get(url, requireActivity()) { response ->
            if (view == null) return@get
            // The list is cleared before the success check, so a null reply or IsSuccess false
            // ends with an empty list and the no-category text showing.
            categoriesArrayList.clear()
            if (response != null && response.getBoolean("IsSuccess")) {
                val data = response.getJSONArray("Data")
                for (i in 0 until data.length()) {
                    val category = data.getJSONObject(i)
                    // Each reply object becomes one model whose first argument is its index in the
                    // reply, so the third object gets 2; CategoryId and AccountId are read with
                    // getString and parsed with toInt.
                    categoriesArrayList.add(
                        CategoriesAllDataModel(
                            i, category.getString("CategoryId").toInt(), category.getString("CategoryName"),
                            colorCode = category.getString("ColorCode"), iconName = category.getString("Icon"),
                            accountId = category.getString("AccountId").toInt(),
                            // A deleted category is kept in the list as disabled.
                            isUsed = !category.getBoolean("IsDeleted")
                        )
                    )
                }
            }
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewCategories)
            // A new layout manager and adapter are set on every load, so a reload after a resume
            // or a merge shows exactly the fresh list.
            recyclerView.layoutManager = LinearLayoutManager(activity)
            categoriesAdapter = CreateUpdateCategoryAdapter(requireActivity(), categoriesArrayList, this)
            recyclerView.adapter = categoriesAdapter
            // Exactly one of the list and the empty text is visible: with zero categories the list
            // is hidden and tvNoCategory shows.
            recyclerView.visibility = if (categoriesArrayList.isEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNoCategory).visibility =
                if (categoriesArrayList.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** Long press or a tap in selection mode: toggles the row; selection mode ends with the last one. */
    override fun checkItem(position: Int, categoriesAllDataModel: CategoriesAllDataModel) {
        categoriesAllDataModel.isSelected = !categoriesAllDataModel.isSelected
        // The flag is recomputed over every row instead of being toggled: with rows 1 and 4
        // selected, unchecking 4 leaves it true, and unchecking 1 as well makes it false.
        isItemSelected = categoriesArrayList.any { it.isSelected }
        categoriesAdapter?.notifyItemChanged(position)
        updateMenu()
    }

    /** The eye: a used category is disabled (IsDeleted true), a disabled one enabled again. */
    override fun onUpdate(position: Int, categoriesAllDataModel: CategoriesAllDataModel) {
        val jsonObject = JSONObject()
        jsonObject.put("CategoryId", categoriesAllDataModel.id)
        jsonObject.put("CategoryName", categoriesAllDataModel.name)
        // All other fields are sent with their current values alongside the changed flag.
        jsonObject.put("IsDeleted", categoriesAllDataModel.isUsed)
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        jsonObject.put("Icon", categoriesAllDataModel.iconName)
        jsonObject.put("ColorCode", categoriesAllDataModel.colorCode)
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        apiController.post("Categories/AddUpdateCategory", requireActivity(), jsonObject) { data ->
            if (view == null) return@post
            if (data != null) {
                Toast.makeText(requireActivity(), data.getString("Message"), Toast.LENGTH_SHORT).show()
                if (data.getBoolean("IsSuccess")) {
                    // The local flag flips only on success, so the eye keeps matching the server
                    // when the call fails, while the Message is toasted either way.
                    categoriesAllDataModel.isUsed = !categoriesAllDataModel.isUsed
                    categoriesAdapter?.notifyItemChanged(position)
                }
            }
        }
    }

    /** The merge dialog: the selected categories, of which the one chosen is kept. */
    private fun mergeDialog() {
        val selected = categoriesArrayList.filter { it.isSelected }
        // A merge needs one category to keep and at least one other to fold into it, hence two;
        // with a single selection only a toast appears and no dialog opens.
        if (selected.size < 2) {
            Toast.makeText(requireActivity(), "Please select at least two categories to merge", Toast.LENGTH_SHORT).show()
            return
        }
        mergeArrayList.clear()
        // copy() gives the dialog its own models with isSelected cleared, so no row starts out
        // chosen as the one to keep.
        selected.forEach { mergeArrayList.add(it.copy(isSelected = false)) }
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.merge_custom_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerViewMerge)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        mergeAdapter = MergeAdapter(requireActivity(), mergeArrayList, this)
        recyclerView.adapter = mergeAdapter
        dialog.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<MaterialButton>(R.id.btnMerge).setOnClickListener {
            val target = mergeArrayList.firstOrNull { it.isSelected }
            // Without a chosen category the toast shows and the dialog stays open for another try.
            if (target == null) {
                Toast.makeText(requireActivity(), "Please choose the category to keep", Toast.LENGTH_SHORT).show()
            } else {
                dialog.dismiss()
                mergeCategories(target)
            }
        }
        dialog.show()
    }

    override fun updateListItems(position: Int, categoriesAllDataModel: CategoriesAllDataModel) {
        // This enforces a single choice: every copy is cleared before the tapped one is set, and
        // the whole list is redrawn because the previous choice may be on any row.
        mergeArrayList.forEach { it.isSelected = false }
        categoriesAllDataModel.isSelected = true
        mergeAdapter?.notifyDataSetChanged()
    }

    /** The other selected categories are merged into target: their expenses move to it and they go. */
    private fun mergeCategories(target: CategoriesAllDataModel) {
        val jsonObject = JSONObject()
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        jsonObject.put("CategoryId", target.id)
        // Every copy except the target is included, so selected ids 4, 7 and 9 with 7 kept give
        // CategoryId 7 and MergeCategoryIds [4, 9].
        jsonObject.put("MergeCategoryIds", JSONArray(mergeArrayList.filter { it.id != target.id }.map { it.id }))
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        apiController.post("Categories/MergeCategories", requireActivity(), jsonObject) { data ->
            if (view == null) return@post
            if (data != null) {
                Toast.makeText(requireActivity(), data.getString("Message"), Toast.LENGTH_SHORT).show()
                if (data.getBoolean("IsSuccess")) {
                    // Only on success does selection mode end, after which the list reloads from
                    // the server to show the result.
                    isItemSelected = false
                    updateMenu()
                    getCategories()
                }
            }
        }
    }
}
