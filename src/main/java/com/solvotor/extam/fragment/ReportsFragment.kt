/*
 * Builds a reports dashboard for one project or for all of them: a category summary and a top-five
 * items summary, both fetched from the backend and redrawn by loadData. The chosen project lives
 * in the companion's projectId and projectName. These are set from the arguments when the view is
 * created, and read by the summary urls, the header text and the summary adapters. The project
 * dialog is filled by getProjects and hands a choice to ProjectSelectionCallback. The filter
 * panel's Apply button then reloads both summaries. The two summary requests share one progress
 * dialog, and each callback dismisses it.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseHeadWiseSummaryAdapter
import com.solvotor.extam.adapter.ItemsSummaryAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.TagData
import com.solvotor.extam.data.TagDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The reports dashboard: spending by category and the top items of the chosen project (all
 * projects when none is chosen). A category row opens its category report, an item row its item
 * report, and "Show All" lists every item. Opened from the bottom navigation and from a project's
 * Reports button (args projectId, projectName as Strings).
 */
class ReportsFragment : Fragment() {

    /**
     * Kept in the companion, so they are shared by every instance and outlive this one. Each new
     * view resets them from its own arguments.
     */
    companion object {
        // "0" means all projects; the summary adapters pass it on to the reports they open.
        var projectId: String = "0"
        /**
         * Shown in etProject and, through loadData, in tvFilterBy.
         */
        var projectName: String = "All Projects"
    }

    /**
     * Created once per view by createProjectDialog and reused for every opening. Only its list
     * content is rebuilt each time.
     */
    lateinit var projectDialog: Dialog
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private val apiController = VolleyController(VolleyRequestService())
    /**
     * Refilled from scratch in getProjects. Each entry's first field is its position in this list.
     */
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Null until the first projects reply arrives, so typing in the search box before then does
     * nothing.
     */
    private var projectsAdapter: ListItemsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, the filter menu is never added to the action bar.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar?.show()
        (activity as MainActivity).supportActionBar?.title = getString(R.string.title_reports)
        // bottomNavView is a static on MainActivity. The !! throws if it has not been set.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // With no arguments, the shared selection resets to all projects, so a project picked in
        // an earlier instance does not carry over.
        projectId = arguments?.getString("projectId") ?: "0"
        projectName = arguments?.getString("projectName") ?: "All Projects"
        // newEditable wraps the plain String, because an EditText's text is an Editable.
        view.findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable(projectName)

        view.findViewById<RecyclerView>(R.id.recyclerViewCategorySummary).layoutManager = LinearLayoutManager(requireActivity())
        view.findViewById<RecyclerView>(R.id.recyclerViewItems).layoutManager = LinearLayoutManager(requireActivity())

        view.findViewById<TextInputEditText>(R.id.etProject).setOnClickListener {
            // Clearing the search box fires the watcher with an empty query on the old adapter.
            // getProjects then replaces that adapter, so each opening starts unfiltered.
            projectDialog.findViewById<EditText>(R.id.etSearch).text.clear()
            getProjects()
            projectDialog.show()
        }
        view.findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener {
            // Applying hides the panel and reloads both summaries for whatever projectId now
            // holds.
            view.findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
            loadData()
        }
        view.findViewById<View>(R.id.bottomView).setOnClickListener {
            // Tapping below the panel closes it without reloading.
            view.findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
        }
        view.findViewById<MaterialButton>(R.id.btnShowAllItems).setOnClickListener {
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                // Record 0 in itemsUrl asks for the complete list, not the five shown on the
                // dashboard.
                val fragment = AllItemsFragment()
                val bundle = Bundle()
                // AllItemsFragment requests the url as it is, so it carries the backend's base.
                bundle.putString("url", VolleyRequestService.BASE_URL + itemsUrl(0))
                fragment.arguments = bundle
                // Added to the back stack, so Back returns to this dashboard.
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        // The dialog is built once here. The first load does not depend on it.
        createProjectDialog()
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            val layoutFilter = requireView().findViewById<ConstraintLayout>(R.id.layoutFilter)
            // Each tap on the filter icon flips the panel between shown and hidden. Other menu
            // items fall through to the default handling.
            layoutFilter.visibility = if (layoutFilter.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The items summary of the chosen project; record 0 asks for every item. */
    private fun itemsUrl(record: Int) =
        "Commons/GetItemsSummary?loginUserId=${sharedPreferences.getString("USER_ID", "null")}&accountId=${MainActivity.mainAccountId}&projectId=$projectId&record=$record"

    private fun loadData() {
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            // With no project chosen, the header shows "All Projects" as it is. Otherwise it
            // reads, for example, "For Site A".
            requireView().findViewById<TextView>(R.id.tvFilterBy).text =
                if (projectId == "0") projectName else "For $projectName"
            // Both summary callbacks dismiss this one dialog, so it closes on the first reply.
            progressDialog.show()
            getCategorySummary()
            getItemsSummary()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getCategorySummary() {
        // A missing USER_ID is sent as the text "null".
        val url = "Commons/GetExpenseHeadWiseSummary?loginUserId=${sharedPreferences.getString("USER_ID", "null")}&accountId=${MainActivity.mainAccountId}&projectId=$projectId"
        apiController.get(url, requireActivity()) { response ->
            if (view != null) {
                // Drawing is skipped when the view is gone, but the dialog is still dismissed
                // below.
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewCategorySummary)
                // A null reply, or IsSuccess false, counts as no data and shows the empty message.
                val expenseList = if (response != null && response.getBoolean("IsSuccess"))
                    Gson().fromJson(response.toString(), ExpenseList::class.java) else null
                if (expenseList != null && expenseList.expenseDataList.isNotEmpty()) {
                    // The bars and percentages are measured against the whole-unit total.
                    var total = 0
                    expenseList.expenseDataList.forEach {
                        // Each amount must be non-null. It is rounded to whole units with halves
                        // going down, so 10.5 becomes 10 and 10.51 becomes 11; amounts 10.5 and
                        // 20.4 give a total of 30.
                        total += BigDecimal(it.amount!!).setScale(0, RoundingMode.HALF_DOWN).toInt()
                    }
                    recyclerView.adapter = ExpenseHeadWiseSummaryAdapter(requireActivity(), expenseList, total)
                    recyclerView.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvNoCategorySummary).visibility = View.GONE
                } else {
                    recyclerView.visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoCategorySummary).visibility = View.VISIBLE
                }
            }
            progressDialog.dismiss()
        }
    }

    private fun getItemsSummary() {
        // Record 5 limits the dashboard to the top five items.
        apiController.get(itemsUrl(5), requireActivity()) { response ->
            if (view != null) {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewItems)
                // Built by hand from the Data array, not through Gson. Each entry carries the
                // current account, project and user id.
                val tagDataList = ArrayList<TagDataList>()
                var total = 0
                if (response != null && response.getBoolean("IsSuccess")) {
                    val jsonArray = response.getJSONArray("Data")
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        tagDataList.add(
                            TagDataList(MainActivity.mainAccountId, projectId, item.getString("ItemName"), item.getString("Amount"),
                                sharedPreferences.getString("USER_ID", "0"), "0", "0")
                        )
                        // Same half-down rounding as the category total: "99.5" adds 99 and "99.6"
                        // adds 100. getString throws if an item has no Amount.
                        total += BigDecimal(item.getString("Amount")).setScale(0, RoundingMode.HALF_DOWN).toInt()
                    }
                }
                // Show All is offered only when at least one item came back.
                if (tagDataList.isNotEmpty()) {
                    recyclerView.adapter = ItemsSummaryAdapter(requireActivity(), TagData(true, tagDataList, "Success", null, null), total)
                    recyclerView.visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.btnShowAllItems).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                } else {
                    recyclerView.visibility = View.GONE
                    requireView().findViewById<View>(R.id.btnShowAllItems).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                }
            }
            progressDialog.dismiss()
        }
    }

    private fun createProjectDialog() {
        projectDialog = Dialog(requireActivity())
        // No title, a transparent background and a full-screen size let dialog_layout draw its own
        // header and backdrop.
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        projectDialog.findViewById<TextView>(R.id.tvHeader).text = getString(R.string.projects)
        // The back arrow only closes the dialog. The current selection stays as it was.
        projectDialog.findViewById<View>(R.id.ivBack).setOnClickListener { projectDialog.dismiss() }
        projectDialog.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireActivity())
        projectDialog.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke filters the current adapter. The ?. calls make typing a no-op
                // before any adapter exists.
                projectsAdapter?.filter?.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })
    }

    /** The projects to switch to: "All Projects" and every project but the one shown. */
    private fun getProjects() {
        progressDialog.show()
        val url = "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        // The list is cleared and "All Projects" (position 0, id 0) is added before the request,
        // so it stays first. It is left out when all projects are already shown.
        if (projectId != "0") projectsArrayList.add(CategoriesAllDataModel(0, 0, "All Projects"))
        apiController.get(url, requireActivity()) { response ->
            if (response != null && response.getBoolean("IsSuccess")) {
                val projectList = Gson().fromJson(response.toString(), ProjectList::class.java)
                // Projects with no name are dropped. The entry's first field is the list size at
                // insertion, so positions continue on from "All Projects". projectId must be a
                // non-null numeric string, or the conversion throws.
                projectList.projectDataList.filter(OtherProjectFilter).filter { it.name != null }.forEach { project ->
                    projectsArrayList.add(CategoriesAllDataModel(projectsArrayList.size, project.projectId!!.toInt(), project.name,
                        null, null, null, null, false, false, false, project.logoUrl))
                }
            }
            // The adapter is rebuilt even when the request fails. In that case the dialog lists
            // only what was added before the request.
            projectsAdapter = ListItemsAdapter(requireActivity(), projectsArrayList, "Project")
            // The callback is given this fragment so it can act on the chosen project.
            projectsAdapter!!.setOnItemClick(ProjectSelectionCallback(this))
            projectDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter = projectsAdapter
            progressDialog.dismiss()
        }
    }
}
