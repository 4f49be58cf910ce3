/*
 * Lets the user set project member roles by merging the account's employees with the project's
 * existing members and sending the chosen roles back to the server. On each resume,
 * getContactsIntoArrayList fetches employees into oldContactArrayList, then getMembers fetches and
 * filters memberList, then makeList builds contactArrayList. ContactsAdapter displays
 * contactArrayList, and changeRole overwrites rows with the selected role. Pressing Add Members
 * runs createJson and then addMembers, which posts the self entry plus every row with a nonzero
 * role. The activity closes when the server reports IsSuccess.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ContactsAdapter
import com.solvotor.extam.data.ContactList
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.MembersDataList
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.data.SpinnerList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_add_member.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the click listener for the permission, cancel and add buttons, which all go through
 * onClick.
 */
class AddMemberActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "AddMemberActivity"

    private var searchView: SearchView? = null
    /**
     * The "USER_DATA" store, read for USER_ID, MOBILE_NO, NAME and COUNTRY_CODE.
     */
    internal lateinit var sharedPreferences: SharedPreferences
    private var searchTextView: AutoCompleteTextView? = null
    private var accountName: String? = null
    /**
     * Employees fetched for the account, with memberId "0" and roleId 0; this is makeList's source
     * of candidates.
     */
    private val oldContactArrayList = ArrayList<ContactList>()
    /**
     * Working copy that makeList deduplicates and then consumes, removing each entry once it
     * matches a member.
     */
    private var rawContactArrayList = ArrayList<ContactList>()
    /**
     * The displayed rows, handed to ContactsAdapter at creation; makeList refills this same
     * instance and then notifies the adapter.
     */
    private val contactArrayList = ArrayList<ContactList>()
    /**
     * Role choices whose position equals their id; entry 0, "Select Role", means no role.
     */
    private val spinnerArrayList = ArrayList<SpinnerList>()
    private lateinit var progressDialog: Dialog
    internal var projectData: ProjectDataList? = null
    private var projectName: String? = null
    /**
     * Parsed GetMembers response, with the excluded entries already removed by getMembers.
     */
    private var memberList: MemberList? = null
    /**
     * First member whose fromUserId equals its toUserId; makeList drops contacts with this
     * member's profile number.
     */
    private var removeNumberMember: MembersDataList? = null
    private var selfMemberData: MembersDataList? = null

    /**
     * Both ids stay "0" until onCreate reads the project and MainActivity's account.
     */
    private var projectId = "0"
    private var accountId = "0"
    /**
     * The Members payload, rebuilt by createJson and read by addMembers.
     */
    private var jsonArray = JSONArray()
    private val REQUEST_PERMISSION_CODE = 111

    private var contactsAdapter: ContactsAdapter? = null

    /**
     * apiController is used only for the employee fetch; the member and save requests go through
     * VolleySingleton directly.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_member)

        toolbar!!.title = getString(R.string.update_member)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)

        toolbar!!.setNavigationOnClickListener { finish() }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this@AddMemberActivity)

        // The activity must be started with a "project_data" extra, because the !! below throws
        // without it.
        projectData = intent.getParcelableExtra("project_data")
        projectId = projectData!!.projectId.toString()
        projectName = projectData!!.name.toString()
        // Account id and name come from MainActivity's companion fields, so MainActivity must have
        // set them first.
        accountId = MainActivity.mainAccountId
        accountName = MainActivity.mainAccountName


        // The roleId stored in each row is the position in this list, so 0 means "no role chosen".
        spinnerArrayList.add(SpinnerList(0, "0", "Select Role"))
        spinnerArrayList.add(SpinnerList(1, "1", "Admin"))
        spinnerArrayList.add(SpinnerList(2, "2", "Standard"))
        spinnerArrayList.add(SpinnerList(3, "3", "Accountant"))

        // Cleared before the adapter is built, so the list starts empty until makeList fills it.
        contactArrayList.clear()

        recyclerViewMembers.layoutManager = LinearLayoutManager(this@AddMemberActivity)
        contactsAdapter = ContactsAdapter(
            applicationContext, contactArrayList,
            spinnerArrayList, this@AddMemberActivity
        )
        recyclerViewMembers.adapter = contactsAdapter

        // All three buttons route to onClick, which dispatches on the view id.
        btnAllowPermission.setOnClickListener(this@AddMemberActivity)
        btnCancel.setOnClickListener(this@AddMemberActivity)
        btnAddMembers.setOnClickListener(this@AddMemberActivity)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_member_menu, menu)

        val item = menu.findItem(R.id.search_action)
        searchView = item.actionView as SearchView
        // Reaches into the appcompat SearchView's internal text field to recolour the query and
        // hint text.
        searchTextView = searchView!!.findViewById(androidx.appcompat.R.id.search_src_text)
        searchTextView!!.setTextColor(resources.getColor(R.color.colorText))
        searchTextView!!.setHintTextColor(Color.GRAY)
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A non-empty submit filters the adapter, and then the search view is iconified and
            // collapsed. Returning false lets SearchView also run its default handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                if (query.isNotEmpty()) {
                    contactsAdapter!!.filter.filter(query)
                }

                if (!searchView!!.isIconified) {
                    searchView!!.isIconified = true
                }
                item.collapseActionView()
                return false
            }

            // Typing filters as the user types. Clearing the text sends an empty query to the
            // adapter's filter.
            override fun onQueryTextChange(s: String): Boolean {
                if (s.isNotEmpty()) {
                    contactsAdapter!!.filter.filter(s)
                } else {
                    searchTextView!!.text.clear()
                    contactsAdapter!!.filter.filter("")
                }
                return false
            }
        })

        // Refreshes the adapter when the search icon is expanded.
        searchView!!.setOnSearchClickListener {
            contactsAdapter?.notifyDataSetChanged()
        }

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onResume() {
        super.onResume()
        // Both lists are cleared before reloading, since getContactsIntoArrayList only appends
        // to oldContactArrayList; without this each resume would grow it.
        oldContactArrayList.clear()
        contactArrayList.clear()
        getContactsIntoArrayList()
    }

    /**
     * Replaces the row at position with a copy that carries the new roleId and has pos set to
     * position. Positions at or past the list size are ignored. Choosing role 0 excludes the row
     * from createJson.
     */
    public fun changeRole(position: Int, memberId: String, name: String, number: String, roleId: Int) {
        if (position < contactArrayList.size) {
            val contactList = ContactList(position, memberId, name, number, roleId)
            contactArrayList[position] = contactList
        }
    }

    /**
     * First step of the load chain: employees are fetched, and only after the response is
     * getMembers started. This keeps oldContactArrayList filled before makeList runs.
     */
    private fun getContactsIntoArrayList() {
        val loginUser = MainActivity.loginUser!!
        val loginUserData = loginUser.loginUserData!!
        // This local variable shadows the accountId field and comes from the login data, not from
        // MainActivity.mainAccountId.
        val accountId = loginUserData.currentAccountId.toString()
        val url = "employees/GetEmployees/?accountId=$accountId"

        Log.e(TAG, "getContactsIntoArrayList: $url")

        // The callback continues to getMembers even when response is null or IsSuccess is false.
        // In that case no employees are added.
        apiController.get(url, this) { response ->

            if (response != null && response.getBoolean("IsSuccess")) {
                // The whole response is parsed by Gson into EmployeeData.
                val employeeData = Gson().fromJson(response.toString(), EmployeeData::class.java)!!

                for (i in employeeData.employeeDataList.indices) {
                    // Each employee becomes a candidate row with memberId "0" and roleId 0. The
                    // number is trimmed because makeList matches rows by exact string equality,
                    // and the mobileNo!! throws for an employee without a number.
                    oldContactArrayList.add(
                        ContactList(
                            pos = 0,
                            memberId = "0",
                            name = employeeData.employeeDataList[i].name,
                            number = employeeData.employeeDataList[i].mobileNo!!.trim(),
                            roleId = 0,
                        )
                    )
                }
            }

            // The network check happens only after the employee response. With a network, the
            // progress dialog stays up until makeList dismisses it.
            val utils = Utils()
            val isNetwork = utils.verifyAvailableNetwork(applicationContext)

            if (isNetwork) {
                progressDialog.show()
                getMembers()
            } else {
                progressDialog.dismiss()
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getMembers() {
        // The query carries projectId and the stored USER_ID, or the literal "null" when no
        // USER_ID is stored.
        val url = StringBuilder("${VolleyRequestService.BASE_URL}ProjectMembers/GetMembers/?projectId=").append(projectId)
            .append("&userId=")
            .append(sharedPreferences.getString("USER_ID", "null")).toString()

        val stringRequest = StringRequest(Request.Method.GET, url, Response.Listener {

            // The response must contain a "Data" array. An empty array or IsSuccess false skips
            // parsing and calls makeList with whatever memberList already holds, which is null on
            // a first load.
            val obj = JSONObject(it.toString())
            val jsonArray = obj.getJSONArray("Data")
            if (obj.getBoolean("IsSuccess") && jsonArray.length() > 0) {
                memberList = Gson().fromJson(it.toString(), MemberList::class.java)

                // removeNumberMember and selfMemberData are read before the removeAll calls below,
                // because those calls delete the same entries from membersDataList.
                removeNumberMember = memberList!!.membersDataList.filter { item ->
                    item.fromUserId == item.toUserId.toString()
                }.firstOrNull()

                // firstOrNull leaves selfMemberData null when no member has the stored MOBILE_NO;
                // when it succeeds, selfMemberData is sent back unchanged by createJson.
                selfMemberData = memberList!!.membersDataList.firstOrNull { item ->
                    item.mobileNo == sharedPreferences.getString("MOBILE_NO", null)
                }

                // Leave out the project creator, the current user and self-addressed entries
                memberList!!.membersDataList.removeAll { item ->
                    item.userId == projectData!!.createdBy!!.toInt() }
                memberList!!.membersDataList.removeAll { item ->
                    item.mobileNo == sharedPreferences.getString("MOBILE_NO", null)
                }
                memberList!!.membersDataList.removeAll { item ->
                    item.fromUserId == item.toUserId.toString()
                }
                // Both branches end in makeList, so the list is built whatever the outcome.
                makeList()
            } else makeList()

        }, Response.ErrorListener {
            // On a network error the list is still built, from employees only, and the error is
            // shown as a toast.
            makeList()
            Toast.makeText(applicationContext, "Volley error: " + it.toString(), Toast.LENGTH_SHORT).show()
        })

        // Each request gets a 6-second timeout with zero retries.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
    }

    /**
     * Rebuilds contactArrayList from rawContactArrayList and memberList. Example: members A(555)
     * and B(777) with contacts X(777) and Y(888) give A from its profile, B named as X, and then Y
     * as a new candidate, with pos 0, 1 and 2.
     */
    private fun makeList() {
        contactArrayList.clear()

        // The LinkedHashSet drops duplicates, as defined by ContactList equality, and keeps the
        // first occurrence order.
        rawContactArrayList = ArrayList(LinkedHashSet(oldContactArrayList))

        if (removeNumberMember != null) {
            // Removes contacts whose number equals the self-addressed member's profile number.
            rawContactArrayList.removeAll { it.number == removeNumberMember!!.profileDataList!!.mobileNo }
        }
        // Removes the user's own number, so the user is never offered as a candidate.
        rawContactArrayList.removeAll { it.number == sharedPreferences.getString("MOBILE_NO", null) }

        // There are three cases: members and leftover contacts, members only, or contacts only.
        if (memberList != null && memberList!!.membersDataList.size > 0) {

            if (rawContactArrayList.size > 0) {

                // Match each member to a contact by number; members without a contact are listed from their profile
                var count = 0
                // Builds a row from the member's own data, using the member's mobileNo. The
                // count++ keeps pos consecutive across every row added in this branch.
                val fromProfile = { i: Int ->
                    ContactList(
                        pos = count++,
                        memberId = memberList!!.membersDataList[i].memberId.toString(),
                        name = memberList!!.membersDataList[i].profileDataList!!.name,
                        number = memberList!!.membersDataList[i].mobileNo,
                        roleId = memberList!!.membersDataList[i].roleId!!
                    )
                }
                for (i in 0 until memberList!!.membersDataList.size) {
                    // Once matches have used up every contact, each remaining member is listed
                    // from its profile, because the inner loop would otherwise not run.
                    if (rawContactArrayList.isEmpty()) {
                        contactArrayList.add(fromProfile(i))
                        continue
                    }
                    // The loop removes an entry at j and breaks at once, so the index shift caused
                    // by removeAt never affects a later iteration.
                    for (j in rawContactArrayList.indices) {

                        // A match keeps the member's id and role but shows the contact's name and
                        // number. Both numbers are force-unwrapped and throw if null.
                        if (rawContactArrayList[j].number!! == memberList!!.membersDataList[i].mobileNo!!) {
                            contactArrayList.add(
                                ContactList(
                                    pos = count++,
                                    memberId = memberList!!.membersDataList[i].memberId.toString(),
                                    name = rawContactArrayList[j].name,
                                    number = rawContactArrayList[j].number,
                                    roleId = memberList!!.membersDataList[i].roleId!!,
                                )
                            )
                            rawContactArrayList.removeAt(j)
                            break
                        } else if (j == rawContactArrayList.size - 1) {
                            contactArrayList.add(fromProfile(i))
                            break
                        }
                    }
                }

                // Employees that matched no member are appended as new candidates with no role.
                if (rawContactArrayList.size > 0) {
                    for (m in rawContactArrayList.indices) {
                        contactArrayList.add(
                            ContactList(
                                pos = count++,
                                memberId = "0",
                                name = rawContactArrayList[m].name,
                                number = rawContactArrayList[m].number,
                                roleId = 0
                            )
                        )
                    }
                }
            } else if (memberList!!.membersDataList.size > 0) {
                // No contacts remain, so every member is listed from its profile, using
                // profileDataList.mobileNo for the number.
                var count = 0
                for (i in 0 until memberList!!.membersDataList.size) {
                    contactArrayList.add(
                        ContactList(
                            pos = count++,
                            memberId = memberList!!.membersDataList[i].memberId.toString(),
                            name = memberList!!.membersDataList[i].profileDataList!!.name,
                            number = memberList!!.membersDataList[i].profileDataList!!.mobileNo,
                            roleId = memberList!!.membersDataList[i].roleId!!
                        )
                    )
                }
            }
        } else {
            // There are no members, so every remaining employee is listed with memberId "0" and
            // roleId 0.
            var count = 0
            for (i in rawContactArrayList.indices) {
                contactArrayList.add(
                    ContactList(
                        pos = count++,
                        memberId = "0",
                        name = rawContactArrayList[i].name,
                        number = rawContactArrayList[i].number,
                        roleId = 0
                    )
                )
            }
        }
        // The adapter is notified and the dialog that getContactsIntoArrayList showed is closed.
        contactsAdapter?.notifyDataSetChanged()
        progressDialog.dismiss()

        // The empty-state text shows only when no row survived the merge.
        if (contactArrayList.size == 0) tvNoEmployee.visibility = View.VISIBLE
        else tvNoEmployee.visibility = View.GONE

    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnAllowPermission -> {
                checkPermissions()
            }
            R.id.btnCancel -> {
                finish()
            }
            // Saving needs a network. The dialog shown here is dismissed by addMembers' response
            // or error callback.
            R.id.btnAddMembers -> {
                val utils = Utils()
                val isNetwork = utils.verifyAvailableNetwork(applicationContext)
                if (isNetwork) {
                    progressDialog.show()
                    createJson()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * If READ_CONTACTS is not granted, it is requested and the answer arrives in
     * onRequestPermissionsResult. If it is granted, the list is revealed and reloaded.
     */
    private fun checkPermissions() {

        if (ActivityCompat.checkSelfPermission(
                this@AddMemberActivity,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@AddMemberActivity, Manifest.permission.READ_CONTACTS
                )
            ) {
                requestPermissions(arrayOf<String>(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSION_CODE)
            } else {
                requestPermissions(arrayOf<String>(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSION_CODE)
            }
        } else if (ContextCompat.checkSelfPermission(
                this@AddMemberActivity,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Hides the permission prompt, shows the list and its buttons, and starts a fresh
            // load.
            layoutPermission.visibility = View.GONE
            recyclerViewMembers.visibility = View.VISIBLE
            btnCancel.visibility = View.VISIBLE
            btnAddMembers.visibility = View.VISIBLE
            getContactsIntoArrayList()
        } else {
            layoutPermission.visibility = View.VISIBLE
            recyclerViewMembers.visibility = View.GONE
            btnCancel.visibility = View.GONE
            btnAddMembers.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only this activity's request code is handled. A grant shows the list and reloads; a
        // denial opens the dialog below.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(
                        this@AddMemberActivity,
                        Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    layoutPermission.visibility = View.GONE
                    recyclerViewMembers.visibility = View.VISIBLE
                    btnCancel.visibility = View.VISIBLE
                    btnAddMembers.visibility = View.VISIBLE
                    getContactsIntoArrayList()
                } else {
                    layoutPermission.visibility = View.VISIBLE
                    recyclerViewMembers.visibility = View.GONE
                    btnCancel.visibility = View.GONE
                    btnAddMembers.visibility = View.GONE
                }
            } else {
                // The dialog cannot be cancelled, so the user must choose YES or NO.
                MaterialAlertDialogBuilder(this@AddMemberActivity)
                    .setTitle("Please Grant Permissions")
                    .setMessage("To add members in project please grant Contact permissions. Tap YES to allow permissions from setting.")
                    .setPositiveButton(
                        "YES"
                    ) { dialogInterface: DialogInterface, i: Int ->
                        dialogInterface.dismiss()

                        // If Android will still show the rationale, the permission is asked again.
                        // Otherwise the system prompt is no longer shown, so the app's settings
                        // page is opened instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this@AddMemberActivity, Manifest.permission.READ_CONTACTS
                            )
                        ) {
                            checkPermissions()
                        } else {
                            // The intent opens this package's application details screen in
                            // settings.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + applicationContext.packageName)
                            // The settings screen opens in a new task, is kept out of history and
                            // is excluded from recents.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                    }
                    .setNegativeButton(
                        "NO"
                    ) { dialogInterface: DialogInterface, i: Int ->
                        Toast.makeText(
                            this@AddMemberActivity, "You can't add members in project",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Choosing NO leaves the permission prompt visible, so the user can try
                        // again with the allow button.
                        dialogInterface.dismiss()
                    }
                    .setCancelable(false).show()
            }
        }
    }

    /**
     * A new array is built on each press, so repeated taps do not add duplicate entries.
     */
    private fun createJson() {
        jsonArray = JSONArray()

        // The user's own membership comes first. It keeps its server memberId, actionType and
        // roleId, while the name and country code come from preferences.
        if (selfMemberData != null) {
            var jsonObject = JSONObject()
            jsonObject.put("MemberId", selfMemberData!!.memberId)
            jsonObject.put("AccountId", accountId)
            jsonObject.put("ProjectId", projectId)
            jsonObject.put("FromUserId", sharedPreferences.getString("USER_ID", null))
            jsonObject.put("ActionType", selfMemberData!!.actionType)
            jsonObject.put("Name", sharedPreferences.getString("NAME", null))
            // Label is sent as the literal string "null", not as JSON null.
            jsonObject.put("Label", "null")
            jsonObject.put("CountryCode", sharedPreferences.getString("COUNTRY_CODE", null))
            jsonObject.put("MobileNo", selfMemberData!!.mobileNo)
            jsonObject.put("RoleId", selfMemberData!!.roleId)
            jsonObject.put("Status", 1)

            jsonArray.put(jsonObject)
        }

        // Only contacts that were given a role are sent
        for (i in contactArrayList.indices) {
            if (contactArrayList[i].roleId != 0) {
                val jsonObject = JSONObject()
                // memberId is the server id for rows matched to existing members and "0" for
                // employees that are not yet members.
                jsonObject.put("MemberId", contactArrayList[i].memberId)
                jsonObject.put("AccountId", accountId)
                jsonObject.put("ProjectId", projectId)
                jsonObject.put("FromUserId", sharedPreferences.getString("USER_ID", null))
                // Contact rows send ActionType 0, while the self entry sends its actionType from
                // the server.
                jsonObject.put("ActionType", 0)
                jsonObject.put("Name", contactArrayList[i].name)
                jsonObject.put("Label", "null")
                jsonObject.put("CountryCode", sharedPreferences.getString("COUNTRY_CODE", null))
                jsonObject.put("MobileNo", contactArrayList[i].number)
                jsonObject.put("RoleId", contactArrayList[i].roleId)
                jsonObject.put("Status", 1)

                jsonArray.put(jsonObject)
            }
        }

        // The chain continues into the POST only after jsonArray is complete.
        addMembers()
    }

    private fun addMembers() {
        // Utils' currentDateTime is sent as NotificationOn.
        val encodeValue = Utils().currentDateTime
        val jsonMember = JSONObject()
        jsonMember.put("AccountId", accountId)
        jsonMember.put("AccountName", accountName)
        jsonMember.put("ProjectId", projectId)
        jsonMember.put("ProjectName", projectName)
        // A missing USER_ID or NAME is sent as the string "null".
        jsonMember.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        jsonMember.put("Sender", sharedPreferences.getString("NAME", "null"))
        jsonMember.put("Members", jsonArray)
        jsonMember.put("NotificationOn", encodeValue)

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}ProjectMembers/AddUpdateMembers",
            jsonMember, Response.Listener {
                val jsonObject = JSONObject(it.toString())
                progressDialog.dismiss()

                // IsSuccess closes the screen. Otherwise the server's Message is shown, and the
                // error listener only dismisses the dialog.
                if (jsonObject.getBoolean("IsSuccess")) {
                    finish()
                } else {
                    Toast.makeText(this@AddMemberActivity, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener { progressDialog.dismiss() })
        // Uses the same 6-second timeout and zero retries as getMembers.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        VolleySingleton.getInstance(this@AddMemberActivity).addToRequestQueue(jsonObjectRequest)
    }
}
