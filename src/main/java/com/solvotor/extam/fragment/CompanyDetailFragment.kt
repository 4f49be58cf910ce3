/*
 * Shows one account's details inside MainActivity and lets the user open the editor, share the
 * account's location or share a V-Card. The account passed in the arguments fills the logo and
 * name at once. Each resume re-fetches the account, fills the address fields and builds
 * addressText, and only then asks the map fragment for its map, so onMapReady places its marker
 * from fresh coordinates or the address. Sharing a card checks the network, then both storage
 * permissions, then fetches a card URL and hands it to DownloadShareFile. accountDataList,
 * addressText, sharedPreferences and progressDialog are shared by all these steps; the last two
 * are set in onViewCreated.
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
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.solvotor.extam.R
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateCompanyActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_company_detail.*

class CompanyDetailFragment : Fragment(), OnMapReadyCallback,
    View.OnClickListener {

    // Read from the "USER_DATA" preferences in onViewCreated; its "USER_ID" goes into both request
    // URLs and the edit-menu check.
    private lateinit var sharedPreferences: SharedPreferences
    // Space-joined address built in getCompanyDetail. It serves as the marker title, the geocoding
    // input when no coordinates exist, and part of the shared location text; onMapReady replaces a
    // blank value with "India".
    private var addressText: String? = null

    private val service = VolleyRequestService()
    // Both GET requests go through this controller, whose callbacks check for a null result before
    // reading it.
    private val apiController = VolleyController(service)

    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    // Starts as the parcelable from the arguments and is replaced by the parsed response on each
    // successful fetch; every handler reads it with !!, so it must be set before any of them run.
    private var accountDataList: AccountDataList? = null

    // Shown before each request and dismissed in that request's callback.
    private lateinit var progressDialog: Dialog
    private val TAG = "CompanyDetailFragment"

    // Enables the options menu so onCreateOptionsMenu adds the edit item, then inflates the layout
    // without attaching it to the container.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_company_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).supportActionBar!!.show()
        // The host must be MainActivity with an action bar and a bottomNavView, or the cast and
        // the !! throw; both bars are made visible for this screen.
        MainActivity.Companion.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.setTitle(getString(R.string.company_details))

        sharedPreferences =
            activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(activity!!)

        // The caller must supply an AccountDataList parcelable under "account_data"; with no
        // arguments the !! throws.
        accountDataList = arguments!!.getParcelable("account_data")

        // The map is looked up in the child fragment manager but not requested here; getMapAsync
        // waits until the detail request has built addressText.
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // Logo and name come from the passed-in account straight away, before the network refresh.
        Glide.with(activity!!).load(accountDataList!!.logoUrl).into(ivProfile)
        tvCompanyName.text = accountDataList!!.accountName

        // Both buttons route to onClick, which branches on the view id.
        btnShareCard.setOnClickListener(this@CompanyDetailFragment)
        btnShareLocation.setOnClickListener(this)


    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.edit_menu, menu)

        val item: MenuItem = menu.findItem(R.id.action_edit)
        // The edit item is shown only when the owner id, as a string, equals the stored "USER_ID",
        // which reads as "0" when missing. Example: ownerId 42 with stored "42" shows it, and a
        // missing id hides it unless ownerId is 0.
        item.isVisible =
            MainActivity.Companion.ownerId.toString() == sharedPreferences.getString(
                "USER_ID",
                "0"
            )

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                val utils = Utils()
                // Opening the editor needs a network; the account currently held, possibly
                // refreshed by getCompanyDetail, goes as the "company_details" extra.
                if (utils.verifyAvailableNetwork(activity!!)) {
                    val intentAccount =
                        Intent(activity, CreateUpdateCompanyActivity::class.java)
                    intentAccount.putExtra("company_details", accountDataList)
                    startActivity(intentAccount)
                } else {
                    Toast.makeText(
                        activity,
                        activity!!.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Returning true consumes the edit item so super does not handle it.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Re-fetches on every resume, so coming back from the editor shows updated values; offline,
    // only the argument data is on screen and the map is never requested.
    override fun onResume() {
        super.onResume()

        val utils = Utils()
        if (utils.verifyAvailableNetwork(activity!!)) {
            getCompanyDetail()
        } else {
            Toast.makeText(
                activity,
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun getCompanyDetail() {
        progressDialog.show()
        // Uses the id of the account currently held; a missing "USER_ID" is inserted as the text
        // "null", and the remaining query flags are fixed.
        val url =
            "accounts/GetAccount/?accountId=${accountDataList!!.accountId}&loginUserId=${
                sharedPreferences.getString(
                    "USER_ID",
                    "null"
                )
            }&isWithProjects=true&noOfProjects=0&isSwitchAccount=true"
        apiController.get(url, activity!!) { result ->
            if (result != null) {
                // A non-null result must carry a boolean "IsSuccess"; when it is true, "Data" is
                // parsed with Gson into a new AccountDataList that replaces the one held.
                val isSuccess = result.getBoolean("IsSuccess")
                if (isSuccess) {
                    val `object` = result.getJSONObject("Data")
                    accountDataList =
                        Gson().fromJson(`object`.toString(), AccountDataList::class.java)

                    // A null or empty description, address, city, state, zipCode or country in the
                    // response shows an empty field.
                    if (!accountDataList!!.description.isNullOrEmpty()) {
                        tvCompanyDesc.text = accountDataList!!.description
                    } else {
                        tvCompanyDesc.text = ""
                    }

                    if (!accountDataList!!.address.isNullOrEmpty()) {
                        tvAddress.text = accountDataList!!.address
                    } else {
                        tvAddress.text = ""
                    }

                    if (!accountDataList!!.city.isNullOrEmpty()) {
                        tvCity.text = accountDataList!!.city
                    } else {
                        tvCity.text = ""
                    }

                    if (!accountDataList!!.state.isNullOrEmpty()) {
                        tvState.text = accountDataList!!.state
                    } else {
                        tvState.text = ""
                    }

                    if (!accountDataList!!.zipCode.isNullOrEmpty()) {
                        tvZip.text = accountDataList!!.zipCode
                    } else {
                        tvZip.text = ""
                    }

                    if (!accountDataList!!.country.isNullOrEmpty()) {
                        tvCountry.text = accountDataList!!.country
                    } else {
                        tvCountry.text = ""
                    }
                }

                // Runs whether or not the request succeeded, building from whichever account is
                // held. Each non-null part is joined with a space; e.g. address "12 Main St", city
                // "Pune", state null, zip "411001", country "India" gives "12 Main St Pune 411001
                // India".
                if (accountDataList!!.address != null) {
                    addressText = accountDataList!!.address + " "
                }
                if (accountDataList!!.city != null) {
                    addressText += accountDataList!!.city + " "
                }
                if (accountDataList!!.state != null) {
                    addressText += accountDataList!!.state + " "
                }
                if (accountDataList!!.zipCode != null) {
                    addressText += accountDataList!!.zipCode + " "
                }
                if (accountDataList!!.country != null) {
                    addressText += accountDataList!!.country
                }

                // Copies the account's decimalPlaces into MainActivity.decimalDigit.
                MainActivity.decimalDigit = accountDataList!!.decimalPlaces
                // Requested only after addressText is built, so onMapReady sees it; each later
                // fetch asks again and the map is redrawn.
                mapFragment!!.getMapAsync(this)
            }
            // Dismissed after a null result as well as after a failed or successful one.
            progressDialog.dismiss()
        }
    }


    // Places a single marker and moves the camera to it. Stored coordinates are parsed as doubles;
    // e.g. latitude "18.52" and longitude "73.85" give LatLng(18.52, 73.85).
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Without stored coordinates, locate by the address text, falling back to the country
        var currentLatLong = if (accountDataList!!.latitude.isNullOrEmpty() || accountDataList!!.longitude.isNullOrEmpty()) {
            if (addressText.orEmpty().trim().isEmpty()) {
                Utils().getLatLongFromAddress("India", activity!!)
            } else {
                Utils().getLatLongFromAddress(addressText!!.trim(), activity!!)
            }
        } else {
            LatLng(
                accountDataList!!.latitude!!.toDouble(),
                accountDataList!!.longitude!!.toDouble()
            )
        }

        // Zoom follows the address, not the coordinate source: a blank address gives 3 and any
        // address gives 15, even when the position came from stored coordinates. This check must
        // run before addressText is overwritten with "India".
        val zoom: Float
        if (addressText.orEmpty().trim().isEmpty()) {
            zoom = 3f
            addressText = "India"
        }else{
            zoom = 15f
        }

        // Clearing first keeps just one marker when the map is delivered again after a later
        // fetch; currentLatLong!! throws if geocoding returned null.
        mMap!!.clear()
        mMap!!.addMarker(
            MarkerOptions().position(currentLatLong!!).title(addressText!!.trim())
        )
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLong, zoom))

    }

    override fun onClick(v: View?) {
        // Only the two share buttons register this listener, so v is expected to be one of them.
        when (v!!.id) {
            R.id.btnShareCard -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(activity!!)) {
                    checkPermissions()
                } else {
                    Toast.makeText(
                        activity,
                        activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.btnShareLocation -> {
                // Sharing needs both stored coordinates non-empty; a geocoded position from
                // onMapReady is not used here.
                if (accountDataList!!.latitude == null
                    || accountDataList!!.latitude!!.isEmpty()
                    || accountDataList!!.longitude == null
                    || accountDataList!!.longitude!!.isEmpty()
                ) {
                    Toast.makeText(
                        activity,
                        "Location is not available",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val mapUrl =
                        "https://www.google.com/maps/?q=${accountDataList!!.latitude},${accountDataList!!.longitude}"
                    // Shared text is the account name, a newline, addressText, a space and a maps
                    // URL whose q parameter is "latitude,longitude".
                    val name =
                        accountDataList!!.accountName + "\n" + addressText + " " + mapUrl

                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, name)
                    sendIntent.type = "text/plain"
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "'${accountDataList!!.accountName}' location"
                        )
                    )
                }
            }
        }
    }

    // Matched in onRequestPermissionsResult to recognise the storage request.
    private val REQUEST_PERMISSION_CODE = 111

    private fun checkPermissions() {
        // The two checks are summed: PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the
        // sum equals GRANTED only when both are held; e.g. 0 + -1 = -1 leads to a request.
        if (ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) + ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            }
        } else {
            // With both permissions held the card fetch starts at once.
            getShareCard()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Same sum test on the first two results, in the order the pair was requested; an
            // empty array, as from an interrupted request, falls through to the dialog.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getShareCard()
            } else {
                MaterialAlertDialogBuilder(activity!!)
                    .setTitle("Please Grant Permissions")
                    .setMessage("To download & share V-Card please grant Storage permissions. Tap YES to allow permissions to save photos, media and files on your device.")
                    .setPositiveButton("YES") { dialog, _ ->
                        dialog.dismiss()
                        // YES re-runs checkPermissions when the system would show a rationale for
                        // READ_CONTACTS; otherwise it opens this app's details page in system
                        // settings so permissions can be granted there.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                activity!!,
                                Manifest.permission.READ_CONTACTS
                            )
                        ) {
                            checkPermissions()
                        } else {
                            val intent = Intent()
                            intent.action =
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + activity!!.packageName)
                            // The settings screen opens in a new task and stays out of history and
                            // recents.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                    }
                    .setNegativeButton("NO") { dialog, _ ->
                        Toast.makeText(
                            activity!!,
                            "You can't download and share files",
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    // Holds the last URL returned by GetVCard, which is passed straight to DownloadShareFile.
    private var cardUrl: String? = null
    // The dialog shown here is dismissed in getVCardUrl's callback.
    private fun getShareCard() {
        progressDialog.show()
        getVCardUrl()
    }

    private fun getVCardUrl() {
        // Uses MainActivity.mainAccountId rather than the shown account's id, with "0" when no
        // user id is stored.
        val url =
            "users/GetVCard?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&accountId=${MainActivity.mainAccountId}"

        apiController.get(url, activity!!) { result ->
            if (result != null) {
                val isSuccess = result.getBoolean("IsSuccess")
                if (isSuccess) {
                    cardUrl = result.getString("Data")
                    progressDialog.dismiss()
                    // DownloadShareFile gets the activity, then the card URL, "IMAGE" and the
                    // account name as its three execute arguments.
                    val downloadShareFile = DownloadShareFile(activity!!)
                    downloadShareFile.execute(
                        cardUrl,
                        "IMAGE",
                        accountDataList!!.accountName
                    )
                } else {
                    // On failure the server's "Message" is shown as a toast.
                    Toast.makeText(
                        activity,
                        result.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Reached after every result, so a null result closes the dialog without any message.
            progressDialog.dismiss()
        }
    }
}
