package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.CreditDataList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

/**
 * Builds the project and customer picker dialogs, wires their search boxes and
 * back buttons, and loads the project list from the server.
 */
class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {

    lateinit var projectDialog: Dialog
    lateinit var customerDialog: Dialog
    private var projectsAdapter: ListItemsAdapter? = null
    private var customerAdapter: ListItemsAdapter? = null
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private var etSearchProject: EditText? = null
    private var etSearchCustomer: EditText? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewCustomer: RecyclerView? = null
    private var projectsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    private var creditEntryData: CreditDataList? = null
    var projectId: Int = 0

    private var creatingCustomer: Boolean = false

    private val apiController = VolleyController()



    private fun createProjectDialog() {
        projectDialog = Dialog(this@CreateUpdateCreditEntriesActivity)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // ivBack and tvHeader are shared with the customer dialog, so they hold whichever dialog
        // was built most recently.
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // Typing before the project list has loaded does nothing because the adapter is still
            // null; an empty query is passed through as "" to show the whole list again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        // Projects are fetched when the dialog is built, so the list and any preselection are
        // ready before the dialog is first shown.
        getProjects()

    }

    private fun getProjects() {
        // The list is cleared before the request and again just below it, so a repeated call
        // rebuilds it rather than appending duplicates.
        projectsArrayList.clear()
        // pageSize 0 with pageNo 1 asks for the project list in one request. If USER_ID is not
        // stored, the literal text "null" is sent as loginUserId.
        val url =
            "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            )?.toString() + "&pageSize=" + 0 + "&pageNo=" + 1
        projectsArrayList.clear()
        apiController.get(url, this) {
            if (recyclerViewProject != null && it != null) {
                if (it.getBoolean("IsSuccess")) {
                    val resp = Gson().fromJson(it.toString(), ProjectList::class.java)
                    // Entries with a null projectId are dropped before the loop, so the parseInt
                    // calls below never see a null id; a null name is still skipped inside the
                    // loop, which is why projectsArrayList can end up shorter than
                    // resp.projectDataList.
                    resp.projectDataList.removeAll { project -> project.projectId == null }
                    for (i in 0 until resp.projectDataList.size) {
                        if (resp.projectDataList[i].name != null) {
                            projectsArrayList.add(
                                CategoriesAllDataModel(
                                    Integer.parseInt(resp.projectDataList[i].createdBy),
                                    Integer.parseInt(resp.projectDataList[i].projectId),
                                    resp.projectDataList[i].name,
                                    logoUrl = resp.projectDataList[i].logoUrl
                                )
                            )
                            // When editing an existing credit entry, this preselects its project:
                            // projectId and the project field are filled in and the entry date
                            // field is enabled, just as if the user had picked it. The `!!` throws
                            // if the entry carries no projectId.
                            if (creditEntryData != null &&
                                creditEntryData!!.projectId!! == Integer.parseInt(resp.projectDataList[i].projectId)
                            ) {
                                projectId = Integer.parseInt(resp.projectDataList[i].projectId)
                                findViewById<TextInputEditText>(R.id.etProject).text =
                                    Editable.Factory.getInstance().newEditable(resp.projectDataList[i].name)
                                // The entry date field stays disabled until a project has been
                                // chosen, either here or by a tap in the dialog.
                                findViewById<TextInputLayout>(R.id.tilEntryDate).isEnabled = true
                            }
                        }
                    }
                    recyclerViewProject!!.layoutManager = LinearLayoutManager(this)
                    projectsAdapter = ListItemsAdapter(
                        this@CreateUpdateCreditEntriesActivity,
                        projectsArrayList,
                        "Project"
                    )
                    recyclerViewProject!!.adapter = projectsAdapter
                    // The click index is looked up in resp.projectDataList, not in
                    // projectsArrayList, so it lines up only when no project was skipped for a
                    // null name; once a name is skipped, the positions after it point at different
                    // projects.
                    projectsAdapter!!.setOnItemClick { i: Int ->
                        projectId = Integer.parseInt(resp.projectDataList[i].projectId)
                        findViewById<TextInputEditText>(R.id.etProject).text =
                            Editable.Factory.getInstance().newEditable(resp.projectDataList[i].name)
                        findViewById<TextInputLayout>(R.id.tilEntryDate).isEnabled = true
                        projectDialog.dismiss()
                    }
                }
                // The progress dialog is dismissed only when the dialog's list exists and a
                // response arrived; on a null response it stays showing.
                progressDialog.dismiss()
            }
        }
    }

    private fun createCustomerDialog() {
        customerDialog = Dialog(this@CreateUpdateCreditEntriesActivity)
        customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customerDialog.setContentView(R.layout.dialog_layout)
        customerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        customerDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = customerDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = customerDialog.findViewById<View>(R.id.tvHeader) as TextView
        (customerDialog.findViewById<View>(R.id.ivCreate) as ImageView).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // Creating a customer needs the server, so without a network only a toast is shown
                // and the dialog stays open.
                if (Utils().verifyAvailableNetwork(this@CreateUpdateCreditEntriesActivity)) {
                    // This flag records that the user left to create a customer; the dialog is
                    // dismissed first, so it does not stay open behind the new screen.
                    creatingCustomer = true
                    customerDialog.dismiss()
                    startActivity(
                        Intent(
                            this@CreateUpdateCreditEntriesActivity,
                            CreateUpdateCustomerActivity::class.java
                        )
                    )
                } else {
                    Toast.makeText(
                        this@CreateUpdateCreditEntriesActivity,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        etSearchCustomer = customerDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.customer)
        recyclerViewCustomer = customerDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            customerDialog.dismiss()
        }
        etSearchCustomer!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // As with projects, filtering waits until the customer adapter exists.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (customerAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        customerAdapter!!.filter.filter(s.toString())
                    } else {
                        customerAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        // Customers load as the dialog is built, in the same way as projects.
        getCustomers()

    }


}
