package com.solvotor.extam.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.google.gson.Gson

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private var tvHeader: TextView? = null

    private var ivBack: ImageView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var projectsAdapter: ListItemsAdapter? = null

    private var etSearchProject: EditText? = null

    lateinit var projectDialog: Dialog
    var projectId: Int = 0
    lateinit var sharedPreferences: SharedPreferences
    private val apiController: VolleyController = VolleyController()

    /**
     * Builds a full-screen, untitled dialog over a transparent background and then starts loading
     * its project list.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }

        // Before the first response sets projectsAdapter, typed text is ignored and is not
        // reapplied once the list loads.
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (projectsAdapter != null) {
                    // An empty query is passed as "" so the filter shows the whole list again.
                    if (s!!.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {}
        })

        getProjects()
    }

    private var projectsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()

    private fun getProjects() {

        // Two query values are read at request time: MainActivity.mainAccountId and the "USER_ID"
        // preference, which falls back to the literal text "null" when unset. sharedPreferences
        // must be initialised before this runs or the lateinit access throws.
        val apiUrl: String =
            "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
                sharedPreferences.getString("USER_ID", "null")
            }&pageSize=0&pageNo=1"

        // Cleared before the request so a repeated call does not append a second copy of the
        // projects to the list.
        projectsArrayList.clear()

        apiController.get(apiUrl, this) { response ->

            try {

                if (recyclerViewProject != null && response != null) {
                    if (response.getBoolean("IsSuccess")) {

                        val gson = Gson()
                        val projectList =
                            gson.fromJson(response.toString(), ProjectList::class.java)

                        // Entries without a projectId are dropped here, so the !! on projectId
                        // below cannot throw.
                        projectList.projectDataList.removeAll { it.projectId == null }

                        projectList.let {
                            // Positions count from 1 over the filtered list, so entries skipped
                            // for a null name leave gaps; with names missing at indexes 1 and 3 of
                            // five entries, the stored positions are 1, 3 and 5.
                            for (i in 0 until it.projectDataList.size) {
                                if (it.projectDataList[i].name != null) {
                                    projectsArrayList.add(
                                        CategoriesAllDataModel(
                                            i + 1,
                                            it.projectDataList[i].projectId!!.toInt(),
                                            it.projectDataList[i].name,
                                            logoName = it.projectDataList[i].logoUrl
                                        )
                                    )
                                }
                            }
                        }

                        recyclerViewProject!!.setLayoutManager(
                            LinearLayoutManager(
                                this
                            )
                        )

                        // A new adapter is built on every successful response, replacing the one
                        // the search watcher filters, so the watcher always filters the latest
                        // list.
                        projectsAdapter =
                            ListItemsAdapter(this, projectsArrayList, "Project")
                        recyclerViewProject!!.setAdapter(projectsAdapter)

                        projectsAdapter!!.setOnItemClick { item ->

                            if (item is CategoriesAllDataModel) {
                                // Only CategoriesAllDataModel items update the selection; the
                                // item's categoryId holds the project id, which becomes projectId.
                                setText(item.name!!)
                                projectId = item.categoryId

                                projectDialog.dismiss()
                            }
                        }

                    }
                }
            } finally {

            }

        }

    }

}
