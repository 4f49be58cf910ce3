/*
 * Shows one vendor's profile: each time the fragment resumes or the user swipes to refresh, it
 * sends two GET requests through VolleyController, one for the vendor record and one for that
 * vendor's per-project summary. Both responses write straight into the inflated layout: contact
 * fields, lock icon, tag list, project list and the paid, invoice and balance totals. The vendor
 * field is filled only by the details response, and the phone, email and edit handlers read it, so
 * they act only after that response has arrived. The ledger and recent-transactions buttons
 * replace the current fragment in R.id.frameLayout and pass the vendor's ids and displayed name in
 * a Bundle.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solvotor.extam.R
import com.solvotor.extam.adapter.DealsAdapter
import com.solvotor.extam.adapter.MemberProjectsAdapter
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.VendorData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

import org.json.JSONObject

class VendorDetailsFragment : Fragment(), View.OnClickListener {
    private val TAG: String = "VendorDetailsFragment"
    private val service = VolleyRequestService()
    /**
     * Every request from this fragment goes through this one controller, built on the single
     * service instance above.
     */
    private val apiController = VolleyController(service)

    /**
     * One progress dialog is shared by both requests. Each callback dismisses it, so whichever
     * response arrives first hides it.
     */
    private lateinit var progressDialog: Dialog
    private var dealsAdapter: DealsAdapter? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The vendor id comes from the fragment arguments and is put into both request URLs and into
     * the bundles for the next screens.
     */
    private var vendorId: String? = null
    /**
     * Stays null until the first details response is parsed. The click handlers check it before
     * acting.
     */
    private var vendor: VendorData? = null

    /**
     * Holds the comma-separated tags of the last details response. It is cleared and refilled on
     * every load and shown by dealsAdapter.
     */
    private val stringArrayList = ArrayList<String>()
    /**
     * Kept so the details callback can show or hide the edit action once the lock and owner state
     * is known.
     */
    private var actionEdit: MenuItem? = null
    private var accountId: String? = null
    private var projectId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Options-menu callbacks reach this fragment only with this flag set, and actionEdit is
        // assigned from there.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_vendor_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity?)!!.supportActionBar!!.show()
        // bottomNavView is a static field on MainActivity, so this reaches the host's navigation
        // bar without a cast.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity?)!!.supportActionBar?.title = getString(R.string.vendor_profile)

        vendorId = arguments!!.getString("vendorId")
        // A missing argument makes toString() return the literal text "null", and that text then
        // goes into the project URL and the ledger bundle.
        accountId = requireArguments().getString("accountId").toString()
        projectId = requireArguments().getString("projectId").toString()

        // Must be read before either request runs, because both the project URL and the owner
        // check read USER_ID from this store.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(activity!!)

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // With no network, neither request runs and the dialog is never shown, so there is
            // nothing to dismiss.
            if (Utils().verifyAvailableNetwork(activity!!)) {
                progressDialog.show()
                getVendorDetails()
                getVendorProjects()
            } else
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()

            // The spinner is cleared as soon as the requests are sent. The progress dialog, not
            // the swipe spinner, shows that loading is under way.
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        view.findViewById<TextView>(R.id.tvMobile).setOnClickListener {
            // An empty or not-yet-loaded mobile number makes the tap do nothing. This also keeps
            // the later vendor!! from running before the details load.
            if (!vendor?.vendorData?.mobileNo.isNullOrEmpty()) {
                if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                )
                    // Request code 122 must match the check in onRequestPermissionsResult, which
                    // then places the call once permission is granted.
                    requestPermissions(
                        arrayOf(Manifest.permission.CALL_PHONE),
                        122
                    )
                else
                    startActivity(
                        Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + vendor!!.vendorData!!.mobileNo)
                        )
                    )
            }
        }

        view.findViewById<TextView>(R.id.tvEmail).setOnClickListener {
            // Runs only once the details are loaded and an email exists. The address goes into
            // EXTRA_EMAIL as a one-element array, as that extra expects.
            if (!vendor?.vendorData?.email.isNullOrEmpty()) {
                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(vendor!!.vendorData!!.email))
                email.putExtra(Intent.EXTRA_SUBJECT, "")
                email.putExtra(Intent.EXTRA_TEXT, "")
                email.putExtra(Intent.EXTRA_CC, "")
                email.type = "text/html"
                // Limits the intent to the single package named here, so the chooser can offer
                // only that app.
                email.setPackage("com.google.android.gm")
                startActivity(Intent.createChooser(email, "Send mail"))
            }
        }

        view.findViewById<MaterialButton>(R.id.btnViewLedger).setOnClickListener(this)
        view.findViewById<MaterialButton>(R.id.btnRecentTransactions).setOnClickListener(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 122) {
            // An empty grantResults array, which Android returns when the request is interrupted,
            // counts as a denial here.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reads the vendor's number again. It was non-empty when the request was made,
                // because the tap handler checked it.
                startActivity(
                    Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:" + vendor!!.vendorData!!.mobileNo)
                    )
                )
            } else {
                Toast.makeText(activity!!, "Permission DENIED", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Placing the loads in onResume refreshes the data each time the user comes back, for
        // example from the edit screen or the back stack.
        if (Utils().verifyAvailableNetwork(activity!!)) {
            progressDialog.show()
            getVendorDetails()
            getVendorProjects()
        } else
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.edit_menu, menu)
        actionEdit = menu.findItem(R.id.action_edit)
        // The edit action stays hidden until getVendorDetails decides, from ownership and the lock
        // flag, whether to show it.
        actionEdit!!.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == R.id.action_edit) {
            if (Utils().verifyAvailableNetwork(activity!!)) {
                val updateVendor = Intent(context, CreateUpdateVendorActivity::class.java)
                // Only the vendor id is passed. The edit activity is left to load the rest itself.
                updateVendor.putExtra("vendorId", vendorId)
                startActivity(updateVendor)
            } else
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        // Only the two buttons registered in onViewCreated use this listener, so their ids are the
        // only cases.
        when (v!!.id) {
            R.id.btnViewLedger -> {
                if (Utils().verifyAvailableNetwork(activity!!)) {
                    val fragment = VendorLedgerFragment()
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()

                    val bundle = Bundle()
                    bundle.putString("accountId", accountId)
                    // The ledger gets a fixed projectId of "0" rather than the projectId field.
                    bundle.putString("projectId", "0")
                    bundle.putString("vendorId", vendorId)
                    // The name is read from the title TextView, so it is the loaded vendor name,
                    // or the layout's default text if the details have not arrived yet.
                    bundle.putString("vendorName", requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
                    fragment.arguments = bundle

                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    // Adding to the back stack lets Back return to this profile, which then
                    // reloads in onResume.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
            }
            R.id.btnRecentTransactions -> {
                if (Utils().verifyAvailableNetwork(activity!!)) {
                    val fragment = HistoryFragment()
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()

                    val bundle = Bundle()
                    bundle.putString("accountId", accountId)
                    // member_id and type_id are set to "0", and vendor_id carries the vendor, so
                    // the history screen receives this vendor's id.
                    bundle.putString("member_id", "0")
                    bundle.putString("type_id", "0")
                    bundle.putString("vendor_id", vendorId)
                    bundle.putString("vendorName", requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
                    fragment.arguments = bundle

                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }

    private fun getVendorDetails() {
        val url = "Vendors/getVendor/?vendorId=$vendorId"
        apiController.get(url, activity!!) { response ->
            Log.e(TAG, "getVendorDetails: $response")
            if (response != null) {
                // The whole response is parsed as VendorData. The lines below assume vendorData is
                // present in it.
                vendor = Gson().fromJson(response.toString(), VendorData::class.java)
                requireView().findViewById<TextView>(R.id.tvTitle).text = vendor!!.vendorData!!.vendorName
                // A null or empty field shows the "not" string resource instead. For example,
                // countryCode "91" and mobileNo "9876543210" show as "91-9876543210".
                if (vendor!!.vendorData!!.mobileNo.isNullOrEmpty())
                    requireView().findViewById<TextView>(R.id.tvMobile).text = getString(R.string.not)
                else
                    requireView().findViewById<TextView>(R.id.tvMobile).text =
                            vendor!!.vendorData!!.countryCode + "-" + vendor!!.vendorData!!.mobileNo
                if (vendor!!.vendorData!!.email.isNullOrEmpty())
                    requireView().findViewById<TextView>(R.id.tvEmail).text = getString(R.string.not)
                else
                    requireView().findViewById<TextView>(R.id.tvEmail).text = vendor!!.vendorData!!.email
                if (vendor!!.vendorData!!.GSTNo.isNullOrEmpty())
                    requireView().findViewById<TextView>(R.id.tvGST).text = getString(R.string.not)
                else
                    requireView().findViewById<TextView>(R.id.tvGST).text = vendor!!.vendorData!!.GSTNo
                if (vendor!!.vendorData!!.address.isNullOrEmpty())
                    requireView().findViewById<TextView>(R.id.tvAddress).text = getString(R.string.not)
                else
                    requireView().findViewById<TextView>(R.id.tvAddress).text = vendor!!.vendorData!!.address

                // When the stored user id matches the account owner's id, the edit action is
                // always shown and the lock icon hidden. This needs the options menu to exist
                // already, since actionEdit is used with !!.
                if (MainActivity.ownerId.toString() == sharedPreferences.getString("USER_ID", "0")) {
                    actionEdit!!.isVisible = true
                    requireView().findViewById<ImageView>(R.id.ivLocked).visibility = View.GONE
                } else
                    actionEdit!!.isVisible = !vendor!!.vendorData!!.isLocked

                // This runs after the owner branch, so a locked vendor shows the lock icon to the
                // owner as well.
                if (vendor!!.vendorData!!.isLocked)
                    requireView().findViewById<ImageView>(R.id.ivLocked).visibility = View.VISIBLE
                else
                    requireView().findViewById<ImageView>(R.id.ivLocked).visibility = View.GONE

                Glide.with(activity!!).load(vendor!!.vendorData!!.defaultPictureUrl)
                    .into(requireView().findViewById(R.id.ivLogo))

                if (!vendor!!.vendorData!!.tags.isNullOrEmpty()) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutDeals).visibility = View.VISIBLE

                    stringArrayList.clear()
                    // Tags are split on commas only, without trimming: "Steel, Cement" gives
                    // "Steel" and " Cement", and ",," keeps empty entries.
                    for (value in vendor!!.vendorData!!.tags!!.split(",").toTypedArray()) {
                        stringArrayList.add(value)
                    }

                    // A one-row horizontal staggered grid lets tags of different widths sit side
                    // by side and scroll sideways.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDeals).layoutManager =
                        StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
                    dealsAdapter = DealsAdapter(activity!!, stringArrayList)
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDeals).adapter = dealsAdapter
                } else
                    requireView().findViewById<ConstraintLayout>(R.id.layoutDeals).visibility = View.GONE
            }
            progressDialog.dismiss()
        }
    }

    private fun getVendorProjects() {
        // If USER_ID is missing, the literal text "null" is sent as loginUserId.
        val url = "Commons/GetAllProjectSummaryVendorWise/?loginUserId=${sharedPreferences.getString(
            "USER_ID",
            "null"
        )}&accountId=$accountId&vendorId=$vendorId"
        apiController.get(url, activity!!) { response ->
            if (response != null && view?.findViewById<RecyclerView>(R.id.recyclerViewProjects) != null) {
                val jsonObject = JSONObject(response.toString())
                // org.json's getBoolean throws if IsSuccess is missing. A false value shows the
                // no-projects message.
                if (jsonObject.getBoolean("IsSuccess")) {
                    val jsonArray = jsonObject.getJSONArray("Data")
                    // An empty Data array changes nothing, so the project views keep whatever they
                    // showed before.
                    if (jsonArray!!.length() > 0) {
                        // Gson parses the full response again into ProjectList. The JSONObject
                        // above is used only for the success flag and the emptiness check.
                        val projectList = Gson().fromJson(response.toString(), ProjectList::class.java)

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).layoutManager =
                            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
                        val memberProjectsAdapter =
                            MemberProjectsAdapter(activity!!, projectList, "Vendor")
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).adapter = memberProjectsAdapter

                        if (projectList != null) {
                            if (projectList.projectDataList.size > 0) {
                                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tvNoProjects).visibility = View.GONE

                                // The totals are Ints, so only whole units are summed and shown.
                                var paid = 0
                                var invoice = 0
                                var balance = 0
                                for (i in 0 until projectList.projectDataList.size) {
                                    // Each amount becomes a Long, then a BigDecimal with
                                    // decimalDigit places, then an Int again. For example, 1250
                                    // with decimalDigit 2 becomes 1250.00 and adds 1250. A
                                    // whole-number value has no fraction to round, so HALF_DOWN
                                    // never changes it.
                                    paid += BigDecimal.valueOf(projectList.projectDataList[i].receiveAmount.toLong())
                                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN).toInt()
                                    invoice += BigDecimal.valueOf(projectList.projectDataList[i].expenseAmount.toLong())
                                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN).toInt()
                                    balance += BigDecimal.valueOf(projectList.projectDataList[i].netAmount.toLong())
                                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN).toInt()
                                }
                                // The currency symbol is put directly in front of the number, for
                                // example "₹" and 1250 show as "₹1250".
                                requireView().findViewById<TextView>(R.id.tvValuePaid).text =
                                    MainActivity.currencySymbol + paid
                                requireView().findViewById<TextView>(R.id.tvValueInvoice).text =
                                    MainActivity.currencySymbol + invoice
                                requireView().findViewById<TextView>(R.id.tvValueBalance).text =
                                    MainActivity.currencySymbol + balance
                            } else {
                                requireView().findViewById<TextView>(R.id.tvNoProjects).visibility = View.VISIBLE
                                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // A false IsSuccess is treated the same as having no projects.
                    requireView().findViewById<TextView>(R.id.tvNoProjects).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                }
            }
            progressDialog.dismiss()
        }
    }
}
