/*
 * Collects a payment request (a head, a project, a member, an amount and remarks) and posts it to
 * the server. On start, if the network is up, it builds a full-screen project picker and loads the
 * unfinished projects. Picking a project stores its id, clears any earlier member choice, and
 * builds a member picker loaded for that project. The fields projectId and memberId link the
 * pickers to the submit check, which tests head, project, member and amount in that order before
 * requestPayment sends a JSON POST and closes the screen on success. The progressDialog is shown
 * before the project load and the POST, and is dismissed in their callbacks.
 */
package com.solvotor.extam.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.json.JSONObject

/**
 * One onClick handles the project and member fields and both buttons, all registered in onCreate.
 */
class CreateUpdatePaymentRequestActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = this::class.java.simpleName
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Both lists back the picker adapters and are cleared before each reload, so entries from an
     * earlier response do not remain.
     */
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val memberArrayList = ArrayList<CategoriesAllDataModel>()
    private var projectsAdapter: ListItemsAdapter? = null
    private var memberAdapter: ListItemsAdapter? = null
    /**
     * The last parsed member response; it is set to null when a new project is picked and again at
     * the start of getMembers.
     */
    private var memberList: MemberList? = null
    /**
     * A value of 0 means no project is chosen. The submit check tests for 0, and getMembers uses
     * this id in its query; memberId follows the same rule.
     */
    private var projectId: Int = 0
    private var memberId: Int = 0
    /**
     * The creator id of the chosen project, read back from the item's position slot, where
     * getProjects placed it.
     */
    private var createdBy: Int = 0
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    private lateinit var projectDialog: Dialog
    /**
     * memberDialog and etSearchMember exist only after a project has been picked, and the member
     * field stays disabled until a member load returns entries.
     */
    private lateinit var memberDialog: Dialog
    private lateinit var etSearchMember: EditText
    private lateinit var etSearchProject: EditText
    private lateinit var recyclerViewProject: RecyclerView
    private lateinit var recyclerViewMember: RecyclerView
    /**
     * Shared by both dialogs, so these point at whichever dialog was built last.
     */
    private lateinit var ivBack: ImageView
    private lateinit var tvHeader: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_payment_reques)
        findViewById<Toolbar>(R.id.toolbar)!!.title = getString(R.string.request_payment)
        findViewById<Toolbar>(R.id.toolbar)!!.setTitleTextColor(resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { finish() }
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val utils = Utils()
        progressDialog = Utils.progressDialog(this)
        // In a new instance nothing has set projectId yet, so the member field starts disabled
        // here.
        if (this.projectId == 0) {
            findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false
        }
        val isNetworkAvailable = utils.verifyAvailableNetwork(applicationContext)
        if (isNetworkAvailable) {
            progressDialog.show()
            createProjectDialog()
        } else {
            // When offline, the project dialog is not built here; the first tap on the project
            // field tries again.
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }
        findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnCreateRequestPayment).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.etProject -> {
                // If the startup load was skipped for lack of network, tapping rebuilds the dialog
                // and starts the load, then returns without showing it. The user taps again once
                // the list has loaded.
                if (!::projectDialog.isInitialized) {
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        createProjectDialog()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                            .show()
                    }
                    return
                }
                // Clearing the search text and filtering with an empty string restores the full
                // list, so a search left from last time does not hide entries.
                etSearchProject.text.clear()
                projectsAdapter?.filter?.filter("")
                projectDialog.show()
            }
            // Depends on memberDialog having been built by a project selection; the disabled
            // member field blocks this until then.
            R.id.etMember -> {
                etSearchMember.text.clear()
                memberAdapter?.filter?.filter("")
                memberDialog.show()
            }
            R.id.btnCancel -> cancelPopup()
            // The checks run in order and stop at the first failure, which shows a toast and moves
            // focus. For example, with a head and a project but memberId 0, only "Please select
            // member" appears. The POST starts only when all four checks pass.
            R.id.btnCreateRequestPayment -> {
                if (findViewById<AppCompatAutoCompleteTextView>(R.id.etRequestHead).text.trim()
                        .isEmpty()
                ) {
                    Toast.makeText(
                        applicationContext,
                        "Please enter payment head",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputLayout>(R.id.tilRequestHead).requestFocus()
                } else if (projectId == 0) {
                    Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                        .show()
                    findViewById<TextInputLayout>(R.id.tilChooseProject).requestFocus()
                } else if (memberId == 0) {
                    Toast.makeText(applicationContext, "Please select member", Toast.LENGTH_SHORT)
                        .show()
                    findViewById<TextInputLayout>(R.id.tilChooseMember).requestFocus()
                } else if (findViewById<TextInputEditText>(R.id.etAmount).text!!.trim()
                        .isEmpty()
                ) {
                    Toast.makeText(applicationContext, "Please enter amount", Toast.LENGTH_SHORT)
                        .show()
                    findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
                } else {
                    progressDialog.show()
                    requestPayment()
                }
            }
        }
    }

    /**
     * Builds an untitled dialog from dialog_layout with a transparent background and MATCH_PARENT
     * size, so it fills the screen and shows the layout's own background. It then wires the back
     * button and search field and starts the project request. Each call replaces the previous
     * dialog and its views.
     */
    @SuppressLint("SetTextI18n")
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)
        ivBack.setOnClickListener { projectDialog.dismiss() }
        // Each change of text filters the adapter. Typing before the first successful load does
        // nothing, because the adapter is still null.
        etSearchProject.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter?.filter?.filter(s.toString())
                    } else {
                        projectsAdapter?.filter?.filter("")
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {}
        })
        this.getProjects()
    }

    /**
     * The query sends the main account id and the stored USER_ID, which becomes the text "null" if
     * missing, with pageSize=0 and pageNo=1. The callback does its work only when the response is
     * non-null.
     */
    private fun getProjects() {
        projectsArrayList.clear()
        val url =
            "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            ) + "&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        apiController?.get(url, this, { response ->
            if (recyclerViewProject != null && response != null) {
                val isSuccess = response.getBoolean("IsSuccess")
                if (isSuccess) {
                    val projectList = Gson().fromJson(response.toString(), ProjectList::class.java)
                    // Finished projects are dropped before mapping, so they never appear in the
                    // picker.
                    projectList.projectDataList.removeAll { projectList -> projectList.isFinished }
                    for (i in 0 until projectList.projectDataList.size) {
                        // Projects without a name are skipped. createdBy and projectId must be
                        // present, or the !! throws. For example, a project with createdBy 7 and
                        // id 42 becomes an item that the click handler reads back as position 7
                        // and id 42.
                        projectList.projectDataList[i].name?.let {
                            projectsArrayList.add(
                                CategoriesAllDataModel(
                                    projectList.projectDataList[i].createdBy!!.toInt(),
                                    projectList.projectDataList[i].projectId!!.toInt(),
                                    projectList.projectDataList[i].name,
                                    imageUrl = projectList.projectDataList[i].logoUrl
                                )
                            )
                        }
                    }
                    // The adapter is rebuilt on each successful load, which also resets any filter
                    // applied to the old one.
                    recyclerViewProject.layoutManager = LinearLayoutManager(this)
                    projectsAdapter = ListItemsAdapter(this, projectsArrayList, "Project")
                    recyclerViewProject.adapter = projectsAdapter
                    // Selecting a project resets memberList, the member text and memberId. A stale
                    // member from another project cannot then be submitted. It then builds a fresh
                    // member dialog, which starts the member request for the new projectId.
                    projectsAdapter!!.setOnItemClick { item ->
                        findViewById<TextInputEditText>(R.id.etProject).text =
                            Editable.Factory.getInstance().newEditable(item.name)
                        projectId = item.id
                        createdBy = item.position
                        memberList = null
                        findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                        memberId = 0
                        createMemberDialog()
                        projectDialog.dismiss()
                    }
                }
                // Dismissed whether IsSuccess is true or false, as long as a response arrived.
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Mirrors createProjectDialog for members. A new dialog is built on every project change, so
     * the old member list is not reused.
     */
    @SuppressLint("SetTextI18n")
    internal fun createMemberDialog() {
        memberDialog = Dialog(this)
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        memberDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        ivBack = memberDialog.findViewById(R.id.ivBack)
        tvHeader = memberDialog.findViewById(R.id.tvHeader)
        etSearchMember = memberDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById(R.id.recyclerView)
        ivBack.setOnClickListener { memberDialog.dismiss() }
        etSearchMember.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (memberAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        memberAdapter?.filter?.filter(s.toString())
                    } else {
                        memberAdapter?.filter?.filter("")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {}
        })
        this.getMembers()
    }

    /**
     * The member query sends the chosen projectId and the stored USER_ID, which defaults to "0".
     * The member field is enabled or disabled from the result.
     */
    private fun getMembers() {
        memberList = null
        memberArrayList.clear()
        val url = "ProjectMembers/GetMembers/?projectId=" + this.projectId + "&userId=" +
                sharedPreferences.getString("USER_ID", "0")
        Log.e(TAG, "getMembers: $url")
        apiController?.get(url, this, { response ->
            if (recyclerViewMember != null && response != null) {
                val isSuccess = response.getBoolean("IsSuccess")
                if (isSuccess) {
                    memberList = Gson().fromJson(response.toString(), MemberList::class.java)
                    // Removes entries whose mobile number matches the logged-in user's stored
                    // MOBILE_NO, so the user is not offered as a recipient.
                    memberList!!.membersDataList.removeAll { membersDataList ->
                        membersDataList.mobileNo == sharedPreferences.getString(
                            "MOBILE_NO",
                            null
                        )
                    }
                    val data: MemberList = memberList!!

                    //remove duplicate elements
                    val list =
                        data.membersDataList.distinctBy { details -> details.mobileNo }
                    for (i in 0 until list.size) {
                        // Only entries with status 1 whose projectId matches the chosen project
                        // are added. The first slot is i + 1, the index in the deduplicated list,
                        // so numbering can skip. For example, with three entries where the second
                        // has status 0, the positions are 1 and 3. The id slot holds toUserId.
                        if ((list[i].status != null) && (list[i].status == 1) && projectId == list[i].projectId!!.toInt()) {
                            memberArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    list[i].toUserId!!,
                                    list[i].profileDataList!!.name,
                                    imageUrl = list[i].profileDataList!!.defaultPictureUrl
                                )
                            )
                        }
                    }
                    recyclerViewMember.layoutManager = LinearLayoutManager(this)
                    memberAdapter = ListItemsAdapter(this, memberArrayList, "Member")
                    recyclerViewMember.adapter = memberAdapter

                    // The field is enabled based on the deduplicated list, before the status and
                    // project check, not on memberArrayList.
                    if (list.isNotEmpty()) {
                        findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = true
                    } else {
                        findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                        memberId = 0
                        findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false
                    }

                    //onClick Item
                    memberAdapter!!.setOnItemClick { item ->
                        findViewById<TextInputEditText>(R.id.etMember).text =
                            Editable.Factory.getInstance().newEditable(item.name)
                        // item.id is the member's toUserId, which requestPayment sends as
                        // ToUserId.
                        memberId = item.id
                        memberDialog.dismiss()
                    }

                } else {
                    // On a failed response the member choice is cleared and the field disabled, so
                    // the submit check will stop at "Please select member".
                    findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                    memberId = 0
                    findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false
                }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Asks for confirmation and cannot be dismissed by tapping outside, so only Yes or No closes
     * it. Yes finishes the activity without sending anything.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> finish() }.setNegativeButton(
                R.string.no
            ) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Every value is sent as a string except AccountId, which goes as MainActivity.mainAccountId.
     * PaymentRequestId and ActionType are fixed at "0". Amount is sent as the raw text from the
     * field, with no number parsing.
     */
    private fun requestPayment() {
        val paramObject = HashMap<String, Any>()
        paramObject["PaymentRequestId"] = "0"
        paramObject["FromUserId"] = sharedPreferences.getString("USER_ID", "null").toString()
        paramObject["ToUserId"] = memberId.toString()
        paramObject["AccountId"] = MainActivity.mainAccountId
        paramObject["ProjectId"] = projectId.toString()
        // RequestDate and SubmittedOn come from two separate currentDateTime calls.
        paramObject["RequestDate"] = Utils().currentDateTime
        paramObject["SubmittedOn"] = Utils().currentDateTime
        paramObject["RequestHead"] =
            findViewById<AppCompatAutoCompleteTextView>(R.id.etRequestHead).text.toString()
        paramObject["Remarks"] = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        paramObject["Amount"] = findViewById<TextInputEditText>(R.id.etAmount).text.toString()
        paramObject["ActionType"] = "0"
        val jsonObject = JSONObject(paramObject)
        // Posted directly through VolleySingleton with the full BASE_URL, not through
        // apiController with a relative path like the list loads.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}PaymentRequests/AddUpdatePaymentRequest",
            jsonObject, { response ->
                val responseObject = JSONObject("$response")
                val isSuccess = responseObject.getBoolean("IsSuccess")
                // On success the screen closes. Otherwise the server's Message is shown and the
                // form stays filled for another try.
                if (isSuccess) {
                    progressDialog.dismiss()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(
                        this,
                        """${responseObject.getString("Message")}""", Toast.LENGTH_SHORT
                    ).show()
                }
            }, { error -> //displaying the error in toast if occurs
                progressDialog.dismiss()
                // Network or server errors end here, so the progress dialog is dismissed on this
                // path too.
                Toast.makeText(this, "Volley error: $error", Toast.LENGTH_SHORT).show()
            })
        // A 6000 ms timeout with 0 retries means a timed-out POST is not resent; the error
        // callback fires after that single attempt.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            6000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        //adding the request to volley
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }
}
