/*
 * Shows one customer's profile, fetched from the server by the id passed in the fragment
 * arguments, and lets the user call, email, open the ledger or edit the customer. onViewCreated
 * reads the id, opens a progress dialog and wires the click and refresh listeners. onResume then
 * starts getCustomerDetails, whose callback parses the JSON into the shared customer field, fills
 * the views and closes the dialog. Until that field is filled, the call, email and ledger handlers
 * do nothing. A call-permission request comes back through onRequestPermissionsResult with code
 * 122, and the edit menu item opens CreateUpdateCustomerActivity with the int id.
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

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solvotor.extam.R
import com.solvotor.extam.data.CustomerData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateCustomerActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class CustomerDetailFragment : Fragment() {
    private val TAG = "CustomerDetailFragment"
    /**
     * Stays 0 when there are no arguments or no "customerId" int in them, because getInt falls
     * back to 0. The request is then sent with customerId=0.
     */
    private var customerId = 0
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Null until a non-null response is parsed, and replaced on every later load. The click
     * handlers below check it before using it.
     */
    private var customer: CustomerData? = null
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_customer_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).supportActionBar!!.show()
        // The casts here assume the host is MainActivity, and bottomNavView is read from its
        // companion.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.setTitle(getString(R.string.customer_profile))

        if (arguments != null) {
            // The id is read here as an Int, while the ledger below gets the server's String
            // customerId from the loaded data.
            customerId = arguments!!.getInt("customerId")
        }
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)
        // This dialog stays open until the getCustomerDetails callback dismisses it, or until
        // onResume finds no network. That request is started from onResume, which runs after this method.
        progressDialog.show()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            val utils = Utils()
            if (utils.verifyAvailableNetwork(activity!!)) {
                progressDialog.show()
                getCustomerDetails()
            } else {
                Toast.makeText(activity!!,getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        requireView().findViewById<TextView>(R.id.tvMobile).setOnClickListener {
            if (!customer?.customerData?.contactNo.isNullOrEmpty()) {
                if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // 122 is the request code checked in onRequestPermissionsResult
                    requestPermissions(
                        arrayOf(Manifest.permission.CALL_PHONE),
                        122
                    )
                } else {
                    val callIntent = Intent(Intent.ACTION_CALL)
                    // Only contactNo is dialled, without the countryCode shown in tvMobile.
                    callIntent.data = Uri.parse("tel:" + customer!!.customerData!!.contactNo)
                    startActivity(callIntent)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvEmail).setOnClickListener {
            if (!customer?.customerData?.email.isNullOrEmpty()) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(customer!!.customerData!!.email))
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                intent.putExtra(Intent.EXTRA_TEXT, "")
                intent.putExtra(Intent.EXTRA_CC, "")
                intent.type = "text/html"
                // setPackage limits the chooser to that package's activities.
                intent.setPackage("com.google.android.gm")
                startActivity(Intent.createChooser(intent, "Send mail"))
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnViewLedger).setOnClickListener {
            // The ledger needs loaded data because it passes the String id and the name from
            // customerData rather than the int customerId.
            if (customer?.customerData == null) return@setOnClickListener
            val utils = Utils()
            if (utils.verifyAvailableNetwork(activity!!)) {
                val fragObj = CustomerLedgerFragment()
                val fragManager = activity!!.supportFragmentManager
                val fragTransaction = fragManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("customerId", customer!!.customerData!!.customerId)
                bundle.putString("customerName", customer!!.customerData!!.customerName)
                fragObj.arguments = bundle
                // The ledger replaces this fragment in frameLayout and is added to the back stack.
                // Back returns here, and onResume then fetches again.
                fragTransaction.replace(R.id.frameLayout, fragObj)
                fragTransaction.addToBackStack(null)
                fragTransaction.commit()
            } else {
                Toast.makeText(activity!!,getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only code 122 is handled. grantResults can be empty when the request is interrupted,
        // which is why it is checked before reading index 0.
        if (requestCode == 122) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                val callIntent = Intent(Intent.ACTION_CALL)
                // The request is only made from the tvMobile handler after its contact check, so
                // customer was loaded when it was asked for.
                callIntent.data = Uri.parse("tel:" + customer!!.customerData!!.contactNo)
                startActivity(callIntent)
            } else {
                Toast.makeText(activity!!, "Permission DENIED", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val utils = Utils()
        // Runs on first display and on every return, for example from the edit activity or the
        // ledger. The profile therefore reloads after an edit.
        if (utils.verifyAvailableNetwork(activity!!)) {
            getCustomerDetails()
        } else {
            // Closes the dialog opened in onViewCreated, since no request will dismiss it.
            progressDialog.dismiss()
            Toast.makeText(activity!!,getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.edit_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            R.id.action_edit -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(activity!!)) {
                    val intent = Intent(context, CreateUpdateCustomerActivity::class.java)
                    // Passes the int id from the arguments, not the String one from the response.
                    intent.putExtra("customerId", customerId)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity!!,getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getCustomerDetails() {
        // For example, customerId 42 gives "Customers/getCustomer/?customerId=42".
        val param = "Customers/getCustomer/?customerId=" + customerId
        apiController.get(param, activity!!) { response ->
            if (!isAdded || view == null) return@get
            Log.e(TAG, response.toString())
            if (response != null) {
                val gson = Gson()
                // The whole response is mapped by Gson. The !! below require the nested
                // customerData to be present.
                customer = gson.fromJson(response.toString(), CustomerData::class.java)

                requireView().findViewById<TextView>(R.id.tvTitle).text = customer!!.customerData!!.customerName
                if (customer!!.customerData!!.contactNo.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvMobile).text =
                        getString(R.string.not)
                } else {
                    // For example, countryCode "91" and contactNo "9876543210" display as
                    // "91-9876543210".
                    requireView().findViewById<TextView>(R.id.tvMobile).text =
                        customer!!.customerData!!.countryCode + "-" + customer!!.customerData!!.contactNo
                }
                if (customer!!.customerData!!.email.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvEmail).text = getString(R.string.not)
                } else {
                    requireView().findViewById<TextView>(R.id.tvEmail).text = customer!!.customerData!!.email
                }
                if (customer!!.customerData!!.address.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvAddress).text = getString(R.string.not)
                } else {
                    requireView().findViewById<TextView>(R.id.tvAddress).text = customer!!.customerData!!.address
                }

                // Loads defaultPictureUrl into ivLogo, bound to the activity as the Glide context.
                Glide.with(activity!!)
                    .load(customer!!.customerData!!.defaultPictureUrl)
                    .into(requireView().findViewById<ImageView>(R.id.ivLogo))
            }
            // Also reached for a null response, which leaves customer and the views unchanged.
            progressDialog.dismiss()
        }
    }
}
