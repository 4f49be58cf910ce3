/*
 * Edits an existing company account. The account arrives as the "company_details" extra, and its
 * values fill the form, the map location, the logo and the checkbox flags. While the form is open,
 * the activity loads the country list from the server and builds the time-zone list from the JVM's
 * zone IDs. It also geocodes the typed address onto the map, lets the user take or pick a logo
 * image, and on save validates the form and posts everything to AddUpdateAccount. The pickers, the
 * map and the image results all write into fields such as strCountryId, strTimeZone, strLogoName,
 * isUpdateLogo, varLatitude and varLongitude, and createAccount reads those fields back.
 * progressDialog has to exist before countriesDialog() runs, because the country request's
 * callbacks dismiss it.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.CountriesAdapter
import com.solvotor.extam.adapter.TimeZoneAdapter
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.CountriesList
import com.solvotor.extam.data.TimeZoneList
import com.solvotor.extam.fragment.MapFragment
import com.solvotor.extam.interface_.UpdateLocationMaps
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_create_update_company.*

import org.json.JSONObject

/**
 * Serves as the click listener for the form controls and as the map-ready callback.
 * updateMapLocation, from UpdateLocationMaps, lets any caller replace the chosen coordinates and
 * the marker.
 */
class CreateUpdateCompanyActivity : FragmentActivity(), View.OnClickListener, OnMapReadyCallback,
    UpdateLocationMaps {

    private val TAG = "CreateUpdateCompanyActivity"

    /**
     * The "USER_DATA" preferences. USER_ID is read from them for the request body, and
     * DECIMAL_DIGITS is written to them as soon as a decimal count is picked.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shown in onCreate and dismissed by the getCurrency callbacks. It is shown again before
     * createAccount, whose callbacks dismiss it once more.
     */
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Assigned only in the save branch of onClick, just before createAccount reads it. Reading it
     * any earlier would throw because it is lateinit.
     */
    private lateinit var strAccountName: String
    private lateinit var strDescription: String
    /**
     * Filled when a fetched country matches the account's countryId, or when the user picks a row
     * in the country dialog. Saving is refused while it is null or empty.
     */
    private var strCountryId: String? = null
    /**
     * Starts as the account's stored zone name, so validation passes without reopening the picker.
     * timeZoneData replaces it.
     */
    private var strTimeZone: String? = null
    /**
     * Holds the Base64 logo. It stays empty unless a new image was chosen, so in that case
     * LogoBase64 is sent as an empty string.
     */
    private var strLogo = ""
    /**
     * Starts as the account's current logo name and is replaced by the name of a newly taken or
     * picked image.
     */
    private var strLogoName = ""
    private var strCountry: String? = null
    private var isEdit: Boolean = false
    /**
     * Set true only after a camera or gallery result with a non-empty name. createAccount encodes
     * the ImageView's picture only while it is true.
     */
    private var isUpdateLogo: Boolean = false
    /**
     * Both dialogs are built once in onCreate, and onPause dismisses them. They must exist before
     * any pause because they are lateinit.
     */
    private lateinit var countriesDialog: Dialog
    private lateinit var timeZoneDialog: Dialog
    /**
     * countryData uses a picked position as an index into this list, in the order the rows arrived
     * from the server.
     */
    private var countriesArrayList = ArrayList<CountriesList>()
    private var timeZoneArrayList = ArrayList<TimeZoneList>()
    private var countriesAdapter: CountriesAdapter? = null
    private var timeZoneAdapter: TimeZoneAdapter? = null
    /**
     * The account's countryId. getCurrency compares it with each fetched CountryId to preselect a
     * row.
     */
    private var currency: String? = null
    /**
     * These three flags mirror the checkboxes and are sent as "true"/"false" strings.
     */
    private var autoApprove: Boolean = false
    private var autoApproveAccountantTransaction: Boolean = false
    private var accountantCanReviseTransaction: Boolean = false
    /**
     * Read from the intent in onCreate. Every use applies !!, so a missing extra makes onCreate
     * throw.
     */
    private var accountDataList: AccountDataList? = null

    /**
     * Request codes that route results to the matching branch in onRequestPermissionsResult and
     * onActivityResult.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202
    private lateinit var recyclerViewCountryDialog: RecyclerView
    private lateinit var recyclerViewTimeZoneDialog: RecyclerView
    private var mapFragment: SupportMapFragment? = null
    /**
     * Stays null until onMapReady runs. refreshLocation does nothing before that, and
     * updateMapLocation only stores the coordinates.
     */
    private var mMap: GoogleMap? = null
    /**
     * The last chosen position. It is sent as Latitude and Longitude, and it is handed to
     * MapFragment as its starting point. If no location is ever resolved, it stays 0.0.
     */
    private var varLatitude = 0.0
    private var varLongitude = 0.0
    private var address: String? = null
    private var city: String? = null
    private var state: String? = null
    private var zip: String? = null
    private var country: String? = null
    /**
     * Starts as "" so the += steps below work even when the first address part is null. onCreate
     * builds it once, and refreshLocation rebuilds it.
     */
    private var addressText: String? = ""
    private lateinit var timeZones: Array<String>

    /**
     * Fills the form from accountDataList, builds both picker dialogs, starts the country request
     * and the asynchronous map load, then attaches the listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_company)

        val intent = intent
        accountDataList = intent.getParcelableExtra("company_details")

        // The title shows the account name, which is also what gets saved, because the name is not
        // an editable field.
        toolbar.title = accountDataList!!.accountName
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // The spinner is created and shown before countriesDialog(), because that call starts
        // getCurrency, whose callbacks dismiss it.
        progressDialog = Utils.progressDialog(this@CreateUpdateCompanyActivity)
        progressDialog.show()
        countriesDialog()

        if (!accountDataList!!.description.isNullOrEmpty()) {
            etDescription.text = Editable.Factory.getInstance().newEditable(accountDataList!!.description)
        }

        if (!accountDataList!!.accountEmail.isNullOrEmpty()) {
            etAccountEmail.text = Editable.Factory.getInstance().newEditable(accountDataList!!.accountEmail)
        }

        if (!accountDataList!!.website.isNullOrEmpty()) {
            etWebsite.text = Editable.Factory.getInstance().newEditable(accountDataList!!.website)
        }
        // Kotlin's toString on a null logo gives the text "null", which counts as a non-empty name
        // in createAccount.
        strLogoName = accountDataList!!.logo.toString()
        ivImage.visibility = View.VISIBLE
        // Glide loads the current logo into ivImage asynchronously. createAccount only encodes
        // ivImage's contents after a new image has been chosen.
        Glide.with(applicationContext).asBitmap().load(accountDataList!!.logoUrl).into(ivImage)

        if (!accountDataList!!.timeZoneName.isNullOrEmpty()) {
            etTimeZone.text = Editable.Factory.getInstance().newEditable(accountDataList!!.timeZoneName)
        }
        // Assigned after the country request has been queued. The match in getCurrency relies on
        // the response arriving after this line has run.
        currency = accountDataList!!.countryId
        strTimeZone = accountDataList!!.timeZoneName
        if (!accountDataList!!.allowTransactionDays.isNullOrEmpty()) {
            etAllowTransactionDays.text =
                Editable.Factory.getInstance().newEditable(accountDataList!!.allowTransactionDays)
        }
        if (!accountDataList!!.checkDuplicateEntryMinAmount.isNullOrEmpty()) {
            etCheckDuplicateEntryMinAmount.text =
                Editable.Factory.getInstance().newEditable(accountDataList!!.checkDuplicateEntryMinAmount)
        }

        if (!accountDataList!!.address.isNullOrEmpty()) {
            etAddress.text = Editable.Factory.getInstance().newEditable(accountDataList!!.address)
        }
        if (!accountDataList!!.city.isNullOrEmpty()) {
            etCity.text = Editable.Factory.getInstance().newEditable(accountDataList!!.city)
        }
        if (!accountDataList!!.state.isNullOrEmpty()) {
            etState.text = Editable.Factory.getInstance().newEditable(accountDataList!!.state)
        }
        if (!accountDataList!!.zipCode.isNullOrEmpty()) {
            etZip.text = Editable.Factory.getInstance().newEditable(accountDataList!!.zipCode)
        }
        if (!accountDataList!!.country.isNullOrEmpty()) {
            etCountry.text = Editable.Factory.getInstance().newEditable(accountDataList!!.country)
        }

        // The checkboxes are set before their listeners are attached at the lines below, so these
        // assignments trigger no listener. The flags are therefore copied directly.
        cbAutoApprove.isChecked = accountDataList!!.isAutoApprove
        cbAutoApproveAccountantTransaction.isChecked = accountDataList!!.autoApproveAccountantTransaction
        cbAccountantCanReviseTransaction.isChecked = accountDataList!!.accountantCanReviseTransaction
        autoApprove = accountDataList!!.isAutoApprove
        autoApproveAccountantTransaction = accountDataList!!.autoApproveAccountantTransaction
        accountantCanReviseTransaction = accountDataList!!.accountantCanReviseTransaction
        tvValue.text = accountDataList!!.decimalPlaces.toString()

        address = accountDataList!!.address
        city = accountDataList!!.city
        state = accountDataList!!.state
        zip = accountDataList!!.zipCode
        country = accountDataList!!.country

        // Joins the non-null parts with spaces. For example, with only city "C" and country "K"
        // set, the result is "C K". onMapReady trims the text before geocoding it.
        if (address != null) {
            addressText = "$address "
        }
        if (city != null) {
            addressText += "$city "
        }
        if (state != null) {
            addressText += "$state "
        }
        if (zip != null) {
            addressText += "$zip "
        }
        if (country != null) {
            addressText += "$country"
        }
        // The cast throws if R.id.map is not a SupportMapFragment. getMapAsync calls onMapReady
        // later, and that is what sets mMap.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
        timeZoneDialog()
        cbAutoApprove.setOnCheckedChangeListener { buttonView, isChecked ->
            autoApprove = isChecked
        }
        cbAutoApproveAccountantTransaction.setOnCheckedChangeListener { buttonView, isChecked ->
            autoApproveAccountantTransaction = isChecked
        }
        cbAccountantCanReviseTransaction.setOnCheckedChangeListener { buttonView, isChecked ->
            accountantCanReviseTransaction = isChecked
        }
        // Opens MapFragment in frameLayout, starting from the current coordinates. The transaction
        // goes on the back stack, so Back removes it, and onResume hides frameLayout again.
        layoutMap.setOnClickListener {
            frameLayout.visibility = View.VISIBLE
            val fragment = MapFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putDouble("latitude", varLatitude)
            bundle.putDouble("longitude", varLongitude)
            fragment.arguments = bundle
            fragmentTransaction.replace(R.id.frameLayout, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
        // Leaving any of the five address fields re-geocodes the combined text and moves the
        // marker.
        etAddress.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshLocation()
            }
        }
        etCity.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshLocation()
            }
        }
        etState.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshLocation()
            }
        }
        etZip.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshLocation()
            }
        }
        etCountry.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshLocation()
            }
        }

        // Each item's index equals its digit count because the array runs "0" to "4". Tapping the
        // third item gives which = 2, so tvValue shows "2" and DECIMAL_DIGITS is stored as "2"
        // straight away, before any save.
        tvDecimal.setOnClickListener {
            val decimalArray = arrayOf("0", "1", "2", "3", "4")
            val alertDialog = AlertDialog.Builder(this@CreateUpdateCompanyActivity)
            alertDialog.setTitle("Choose an Decimal digits")
            alertDialog.setItems(
                decimalArray
            ) { _, which ->
                tvValue.text = which.toString()
                val editor = sharedPreferences.edit()
                editor.putString("DECIMAL_DIGITS", which.toString())
                editor.apply()
            }
            alertDialog.create()
            alertDialog.show()
        }
        // These five views are handled in onClick.
        etCurrency.setOnClickListener(this)
        etTimeZone.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnUpdateCompany.setOnClickListener(this)
        tvAddPhoto.setOnClickListener(this)
    }

    /**
     * Rebuilds addressText from the trimmed fields. The zoom comes from the last non-empty field
     * in the order address, city, state, zip, country. With city "C" and state "S" only, the text
     * is "C S " and the zoom is 8. Any non-empty country forces 3. With every field empty, the
     * zoom stays 0.
     */
    private fun refreshLocation() {
        addressText = ""
        var zoomLevel = 0f
        if (etAddress.text!!.trim().isNotEmpty()) {
            addressText += "${etAddress.text!!.trim()} "
            zoomLevel = 15f
        }
        if (etCity.text!!.trim().isNotEmpty()) {
            addressText += "${etCity.text!!.trim()} "
            zoomLevel = 10f
        }
        if (etState.text!!.trim().isNotEmpty()) {
            addressText += "${etState.text!!.trim()} "
            zoomLevel = 8f
        }
        if (etZip.text!!.trim().isNotEmpty()) {
            addressText += "${etZip.text!!.trim()} "
            zoomLevel = 8f
        }
        if (etCountry.text!!.trim().isNotEmpty()) {
            addressText += "${etCountry.text!!.trim()} "
            zoomLevel = 3f
        }

        // Before onMapReady has set mMap, this does nothing and the stored coordinates stay as
        // they are.
        if (mMap != null) {
            // In the branches that run, blank text geocodes "India" and anything else geocodes the
            // typed text. If the lookup yields null, the method returns and the marker and
            // coordinates stay unchanged.
            val latLng: LatLng = (if (accountDataList!!.latitude!!.isNullOrEmpty() && accountDataList!!.longitude!!.isNullOrEmpty()) {
                if (addressText!!.trim().isEmpty()) {
                    Utils().getLatLongFromAddress("India", applicationContext)
                } else {
                    Utils().getLatLongFromAddress(addressText!!.trim(), applicationContext)
                }
            } else {
                if (addressText!!.trim().isEmpty()) {
                    Utils().getLatLongFromAddress("India", applicationContext)
                } else if (addressText!!.trim().isNotEmpty()) {
                    Utils().getLatLongFromAddress(addressText!!.trim(), applicationContext)
                } else {
                    LatLng(accountDataList!!.latitude!!.toDouble(), accountDataList!!.longitude!!.toDouble())
                }
            }) ?: return
            // Kept for createAccount and for the next MapFragment launch.
            varLatitude = latLng.latitude
            varLongitude = latLng.longitude
            // Clearing first leaves exactly one marker on the map.
            mMap!!.clear()
            mMap!!.addMarker(
                MarkerOptions().draggable(false).position(latLng).title(addressText!!.trim())
            )
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
        }
    }

    /**
     * Hides the map-picker container each time the activity resumes, including on return from the
     * camera, the gallery or the settings screen.
     */
    override fun onResume() {
        super.onResume()
        frameLayout.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        // The !! assumes a non-null view. Every registered view routes here by its id.
        when (v!!.id) {
            R.id.etCurrency -> {
                openCountriesPopup()
            }

            R.id.etTimeZone -> {
                openTimeZonePopup()
            }

            R.id.btnCancel -> {
                cancelPopup()
            }

            // The checks run in order: description, country, email present, email containing "@",
            // email containing ".", time zone, interval. Only the first failure is reported. For
            // example, "a@b" passes the "@" check and fails the "." check.
            R.id.btnUpdateCompany -> {

                // The name comes from the passed-in account, not from any field.
                strAccountName = accountDataList!!.accountName!!.toString()

                strDescription = etDescription.text.toString()

                if (strDescription.isEmpty()) {

                    etDescription.error = "Please enter Description"
                    etDescription.requestFocus()

                } else if (strCountryId.isNullOrEmpty()) {

                    Toast.makeText(applicationContext, "Please select country", Toast.LENGTH_SHORT).show()

                } else if (etAccountEmail.text!!.trim().isEmpty()) {

                    Toast.makeText(applicationContext, "Please enter email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()

                } else if (!etAccountEmail.text!!.trim().contains("@")) {

                    Toast.makeText(applicationContext, "Please enter valid email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()

                } else if (!etAccountEmail.text!!.trim().contains(".")) {

                    Toast.makeText(applicationContext, "Please enter valid email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()

                } else if (strTimeZone.isNullOrEmpty()) {

                    Toast.makeText(applicationContext, "Please select timezone", Toast.LENGTH_SHORT).show()

                } else if (etInterval.text!!.trim().isEmpty()) {
                    etInterval.error = "Please select location interval"
                    etInterval.requestFocus()
                } else {
                    // The spinner is shown only when a network is available. createAccount's
                    // callbacks dismiss it.
                    Utils().hideSoftKeyboard()
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        createAccount()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            R.id.tvAddPhoto -> {
                checkPermissions()
            }
        }
    }

    /**
     * Dismisses both picker dialogs whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        closeCountriesPopup()
        closeTimeZonePopup()
    }

    /**
     * The position indexes countriesArrayList, so it must be valid there. A row with countryName
     * "N" and currencyName "C" shows "N (C)" and sets strCountryId from that row.
     */
    fun countryData(position: Int) {
        etCurrency.text = Editable.Factory.getInstance()
            .newEditable(countriesArrayList.get(position).countryName + " (" + countriesArrayList.get(
                position
            ).currencyName + ")")
        strCountryId = countriesArrayList.get(position).countryId
        closeCountriesPopup()
        Utils().hideSoftKeyboard()
    }

    /**
     * The position indexes timeZoneArrayList. The zone ID both fills the field and becomes
     * strTimeZone.
     */
    fun timeZoneData(position: Int) {
        etTimeZone.text = Editable.Factory.getInstance()
            .newEditable(timeZoneArrayList.get(position).timeZone)
        strTimeZone = timeZoneArrayList.get(position).timeZone
        closeTimeZonePopup()
        Utils().hideSoftKeyboard()
    }

    /**
     * Builds the country picker once and then starts the request that fills it. Until the response
     * arrives, the list is empty and no adapter is set.
     */
    private fun countriesDialog() {
        countriesDialog = Dialog(this, R.style.CustomDialogTheme)
        countriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        countriesDialog.setContentView(R.layout.dialog_search_list)
        recyclerViewCountryDialog = countriesDialog.findViewById<RecyclerView>(R.id.recyclerViewProjects)
        countriesDialog.findViewById<TextView>(R.id.tvHeader).text = "Select Currency"
        val ivSearch = countriesDialog.findViewById<ImageView>(R.id.ivSearch)
        val etSearch = countriesDialog.findViewById<EditText>(R.id.etSearch)
        // The icon toggles the search field. Closing the field also filters with "", which brings
        // back the full list.
        ivSearch.setOnClickListener {
            if (etSearch.visibility == View.GONE) {
                etSearch.visibility = View.VISIBLE
                ivSearch.setImageResource(R.drawable.ic_close)
            } else {
                etSearch.visibility = View.GONE
                ivSearch.setImageResource(R.drawable.ic_search)
                countriesAdapter?.filter?.filter("")
            }
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Only non-empty text is passed to the filter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    countriesAdapter?.filter?.filter(s)
                }
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        getCurrency()
    }

    private fun openCountriesPopup() {
        countriesDialog.show()
    }

    private fun closeCountriesPopup() {
        countriesDialog.dismiss()
    }

    /**
     * Builds the time-zone picker synchronously. Its adapter is set before onCreate returns, so
     * the !! uses in the handlers always find one by the time the dialog can be opened.
     */
    private fun timeZoneDialog() {
        timeZoneDialog = Dialog(this, R.style.CustomDialogTheme)
        timeZoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        timeZoneDialog.setContentView(R.layout.dialog_search_list)
        recyclerViewTimeZoneDialog = timeZoneDialog.findViewById<RecyclerView>(R.id.recyclerViewProjects)
        timeZoneDialog.findViewById<TextView>(R.id.tvHeader).text = "Select TimeZone"
        val ivSearch = timeZoneDialog.findViewById<ImageView>(R.id.ivSearch)
        val etSearch = timeZoneDialog.findViewById<EditText>(R.id.etSearch)
        ivSearch.setOnClickListener {
            if (etSearch.visibility == View.GONE) {
                etSearch.visibility = View.VISIBLE
                ivSearch.setImageResource(R.drawable.ic_close)
            } else {
                etSearch.visibility = View.GONE
                ivSearch.setImageResource(R.drawable.ic_search)
                timeZoneAdapter!!.filter.filter("")
            }
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    timeZoneAdapter!!.filter.filter(s)
                }
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        // Each zone ID is stored with its array index as its id. For example, index 5 becomes
        // TimeZoneList("5", timeZones[5]).
        timeZones = TimeZone.getAvailableIDs()
        for (zones in timeZones.indices) {
            timeZoneArrayList.add(TimeZoneList(zones.toString(), timeZones[zones]))
            println(" " + timeZones[zones])
        }
        recyclerViewTimeZoneDialog.layoutManager = LinearLayoutManager(applicationContext)
        timeZoneAdapter = TimeZoneAdapter(this, timeZoneArrayList)
        recyclerViewTimeZoneDialog.adapter = timeZoneAdapter
    }

    private fun openTimeZonePopup() {
        timeZoneDialog.show()
    }

    private fun closeTimeZonePopup() {
        timeZoneDialog.dismiss()
    }

    /**
     * The confirmation cannot be dismissed by tapping outside. YES closes the activity without
     * saving.
     */
    private fun cancelPopup() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // Setting Dialog Title
        alertDialogBuilder.setTitle("Cancel?")
        // Setting Dialog Message
        alertDialogBuilder.setMessage("Are you want to cancel?")
        // Setting Cancelable
        alertDialogBuilder.setCancelable(false)
        // Setting Positive "Yes" Button
        alertDialogBuilder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            finish()
        }
        alertDialogBuilder.setNegativeButton(
            "NO"
        ) { dialog, which -> dialog.dismiss() }
        // Showing Alert Message
        alertDialogBuilder.create()
        alertDialogBuilder.show()
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of the three checks is 0
     * only when all of them are granted. One denial makes it -1. Either way, the same three
     * permissions are requested.
     */
    private fun checkPermissions() {
        val permission1 =
            ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.CAMERA)
        val permission2 = ContextCompat.checkSelfPermission(
            this@CreateUpdateCompanyActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val permission3 = ContextCompat.checkSelfPermission(
            this@CreateUpdateCompanyActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (permission1 + permission2 + permission3 != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@CreateUpdateCompanyActivity, android.Manifest.permission.CAMERA
                ) || (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@CreateUpdateCompanyActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) || (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@CreateUpdateCompanyActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )))
            ) {
                ActivityCompat.requestPermissions(
                    this@CreateUpdateCompanyActivity,
                    arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this@CreateUpdateCompanyActivity,
                    arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            }
        } else {
            // Reached only when all three permissions are already granted.
            getImagesPopup()
        }
    }

    /**
     * Uses the same sum test as checkPermissions: the first three results add to 0 only when every
     * permission was granted. Otherwise a dialog offers to open this app's settings page.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && (grantResults[0] + grantResults[1] + grantResults[2]) == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                val builder = AlertDialog.Builder(this@CreateUpdateCompanyActivity)
                builder.setTitle("Please grant permissions")
                builder.setMessage("Permission Canceled, Now your application can't access Camera & Gallery.")
                builder.setPositiveButton("YES") { dialog, which ->
                    val intent = Intent()
                    // Opens this package's details screen in settings, as a new task that is kept
                    // out of history and out of the recents list.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + applicationContext.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                }
                builder.setNegativeButton("No") { dialog, which ->
                    Toast.makeText(
                        applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT
                    ).show()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Shows a full-width, bottom-aligned picker with a transparent background. Each option
     * launches its source and then closes the picker.
     */
    private fun getImagesPopup() {
        val imagesDialog = Dialog(this)
        imagesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imagesDialog.setContentView(R.layout.dialog_image_picker)
        imagesDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imagesDialog.window!!.setGravity(Gravity.BOTTOM)
        imagesDialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        imagesDialog.findViewById<TextView>(R.id.tvTitle).text = "Choose Company Logo"
        val clGallery = imagesDialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = imagesDialog.findViewById<ConstraintLayout>(R.id.clCamera)
        clGallery.setOnClickListener {
            chooseFromGallery()
            imagesDialog.dismiss()
        }
        clCamera.setOnClickListener {
            takeFromCamera()
            imagesDialog.dismiss()
        }
        imagesDialog.show()
    }

    /**
     * Asks for write access first, then openAlbum asks for read access, and only after both are
     * granted does the gallery open.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        } else {
            openAlbum()
        }
    }

    private fun openAlbum() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // permission denied
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(permissions, REQUEST_PERMISSION_CODE)
        } else {
            pickImageFromGallery()
        }
    }

    private fun pickImageFromGallery() {
        // Intent to pick Image
        val pickImageIntent = Intent(Intent.ACTION_PICK)
        //here we are setting type to image so that only images will be opened
        pickImageIntent.type = "image/*"
        startActivityForResult(pickImageIntent, PICK_PHOTO)
    }

    /**
     * Without an output URI, the camera app returns only a thumbnail bitmap under the extra
     * "data".
     */
    private fun takeFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(takePictureIntent, TAKE_PHOTO)
    }

    /**
     * Both branches show the new image and set strLogoName. Cancelled results, and any other
     * request codes, leave the logo state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                val extras = data!!.extras
                val bitmap = extras!!["data"] as Bitmap
                ivImage.visibility = View.VISIBLE
                ivImage.setImageBitmap(bitmap)
                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // Saves the thumbnail to the media store. The name is the text after the last "/"
                // of the returned string plus ".jpg", so a path ending in "/42" gives "42.jpg".
                val path = MediaStore.Images.Media.insertImage(
                    applicationContext.contentResolver, bitmap, "Title", null
                )
                strLogoName = path.substring(path.lastIndexOf("/") + 1)
                strLogoName = "$strLogoName.jpg"
                // The ".jpg" suffix makes the name non-empty, so every taken photo sets
                // isUpdateLogo.
                if (strLogoName.isNotEmpty()) {
                    isUpdateLogo = true
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery image whose name resolves to empty is still displayed, but
                // isUpdateLogo is not set.
                strLogoName = Utils().getImageName(this, data!!.data)
                if (strLogoName.isNotEmpty()) {
                    isUpdateLogo = true
                }
                ivImage.visibility = View.VISIBLE
                ivImage.setImageBitmap(Utils().getBitmap(this, data.data))
            }
        }
    }

    /**
     * GETs the country list. From each row of the "Data" array it adds a CountriesList whose first
     * value is the row index. The row matching the account's countryId fills the currency field,
     * strCountryId and the country field. An error only dismisses the spinner, which leaves the
     * picker empty.
     */
    private fun getCurrency() {
        val request = StringRequest(Request.Method.GET,
            "${VolleyRequestService.BASE_URL}Countries/GetCountries",
            { response ->
                val json = JSONObject(response.toString())
                val jsonArray = json.getJSONArray("Data")
                // When the array is empty, the range 0..-1 runs no iterations.
                for (i in 0..jsonArray.length() - 1) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val countriesList = CountriesList(
                        i.toString(),
                        jsonObject.getString("CountryId"),
                        jsonObject.getString("CountryName"),
                        jsonObject.getString("CountryCode"),
                        jsonObject.getString("Currency"),
                        jsonObject.getString("CurrencySymbol"),
                        jsonObject.getString("CurrencyName"),
                        jsonObject.getString("CurrencyDigitalCode"),
                        jsonObject.getString("CountryFlag"),
                        jsonObject.getString("CreatedDate")
                    )
                    countriesArrayList.add(countriesList)

                    if (currency == jsonObject.getString("CountryId")) {
                        etCurrency.text = Editable.Factory.getInstance().newEditable(
                            jsonObject.getString(
                                "CountryName"
                            ) + " (" + jsonObject.getString("CurrencyName") + ")"
                        )
                        strCountryId = jsonObject.getString("CountryId")
                        strCountry = jsonObject.getString("CountryName")
                        // This overwrites any country text that onCreate filled in from the
                        // account.
                        etCountry.text = Editable.Factory.getInstance().newEditable(
                            jsonObject.getString("CountryName")
                        )
                    }
                }
                // The adapter is created only after the response arrives, so the search handlers
                // in countriesDialog skip filtering before then while countriesAdapter is still
                // null.
                recyclerViewCountryDialog.layoutManager = LinearLayoutManager(applicationContext)
                countriesAdapter = CountriesAdapter(this, countriesArrayList)
                recyclerViewCountryDialog.adapter = countriesAdapter
                progressDialog.dismiss()
            },
            { error ->
                progressDialog.dismiss()
            })
        // 6000 ms timeout with zero retries.
        request.retryPolicy =
            DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }


    /**
     * Encodes ivImage's drawing cache only when a logo name exists and a new image was chosen.
     * Logo always carries strLogoName, and LogoBase64 is empty unless a new image was chosen. The
     * body also carries the validated fields, the flags, the coordinates and the UTC/GMT values
     * from Utils.
     */
    private fun createAccount() {

        if (strLogoName.isNotEmpty()) {
            ivImage.buildDrawingCache()
            val bitmap = ivImage.drawingCache
            if (isUpdateLogo) {
                strLogo = Utils().getStringImage(bitmap)
            }
        }

        val jsonBody = HashMap<String, Any?>()
        jsonBody["AccountId"] = accountDataList!!.accountId.toString()
        // If no USER_ID is stored, "0" is sent, both here and as SubmittedBy.
        jsonBody["UserId"] = sharedPreferences.getString("USER_ID", "0").toString()
        jsonBody["AccountName"] = strAccountName
        jsonBody["Description"] = strDescription
        jsonBody["AccountEmail"] = etAccountEmail.text!!.trim().toString()
        jsonBody["Website"] = etWebsite.text!!.trim().toString()
        jsonBody["Logo"] = strLogoName
        jsonBody["LogoBase64"] = strLogo
        // Fixed literal values, sent on every save.
        jsonBody["AccountTypeId"] = "3"
        jsonBody["Status"] = "1"
        jsonBody["LocationInterval"] = etInterval.text!!.trim().toString()
        jsonBody["AllowTransactionDays"] = etAllowTransactionDays.text.toString()
        jsonBody["IsAutoApprove"] = autoApprove.toString()
        jsonBody["CheckDuplicateEntryMinAmount"] = etCheckDuplicateEntryMinAmount.text.toString()
        jsonBody["AutoApproveAccountantTransaction"] = autoApproveAccountantTransaction.toString()
        jsonBody["AccountantCanReviseTransaction"] = accountantCanReviseTransaction.toString()
        jsonBody["DecimalPlaces"] = tvValue.text.toString()
        jsonBody["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        jsonBody["CountryId"] = strCountryId.toString()
        jsonBody["TimeZoneName"] = strTimeZone.toString()
        jsonBody["Address"] = etAddress.text.toString()
        jsonBody["City"] = etCity.text.toString()
        jsonBody["State"] = etState.text.toString()
        jsonBody["Zipcode"] = etZip.text.toString()
        jsonBody["Country"] = etCountry.text.toString()
        // Doubles are sent as text, so a location that was never set goes out as "0.0".
        jsonBody["Latitude"] = varLatitude.toString()
        jsonBody["Longitude"] = varLongitude.toString()
        jsonBody["UTC"] = Utils().getUtc()
        jsonBody["GMT"] = Utils().getGmt()
        jsonBody["BaseUTCOffsetSec"] = Utils().getUtcOffsetSec()
        jsonBody["BaseGMTOffsetSec"] = Utils().getGmtOffsetSec()

        // A response with IsSuccess true shows the server message and closes the activity. A false
        // result shows the message and keeps the form open so it can be edited and retried.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}accounts/AddUpdateAccount",
            JSONObject(jsonBody),
            { response ->
                val json = JSONObject(response.toString())
                val isSuccess = json.getBoolean("IsSuccess")
                if (isSuccess) {
                    Toast.makeText(this, json.getString("Message"), Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, json.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            },
            {
                // A network or server error only dismisses the spinner and shows no message.
                progressDialog.dismiss()
            })
        // 6000 ms timeout with up to 3 retries.
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Uses the account's stored latitude and longitude when present. If both are empty, it
     * geocodes the address built in onCreate, or "India" when that is blank. If geocoding yields
     * null, it returns after setting mMap, with no marker and the coordinates left at 0.0.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val latLng: LatLng = (if (accountDataList!!.latitude!!.isNullOrEmpty() && accountDataList!!.longitude!!.isNullOrEmpty()) {
            if (addressText!!.trim().isEmpty()) {
                Utils().getLatLongFromAddress("India", applicationContext)
            } else {
                Utils().getLatLongFromAddress(addressText!!.trim(), applicationContext)
            }
        } else {
            LatLng(accountDataList!!.latitude!!.toDouble(), accountDataList!!.longitude!!.toDouble())
        }) ?: return
        var zoomLevel = 0f
        // A blank address gets country-level zoom 3 and the marker title "India". Any address text
        // gets street-level zoom 15.
        if (addressText!!.trim().isEmpty()) {
            zoomLevel = 3f
            addressText = "India"
        } else {
            zoomLevel = 15f
        }
        varLatitude = latLng.latitude
        varLongitude = latLng.longitude
        mMap!!.clear()
        mMap!!.addMarker(MarkerOptions().draggable(false).position(latLng).title(addressText!!.trim()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
    }

    /**
     * The coordinates are stored before the map is touched, so they are saved even while mMap is
     * null. The old marker is replaced by an untitled one at zoom 15.
     */
    override fun updateMapLocation(latitude: Double, longitude: Double) {
        varLatitude = latitude
        varLongitude = longitude
        mMap?.let {
            it.clear()
            it.addMarker(MarkerOptions().position(LatLng(latitude, longitude)))
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
        }
    }
}
