/*
 * Shows one project fetched from the server, with a map marker and two share actions.
 * onViewCreated reads the projectId argument and wires both buttons. Every onResume refetches
 * through getProjectDetail, which parses the response into projectDataList, shows the edit item
 * only to the creator, fills the views, builds addressText and then requests the map, which
 * arrives in onMapReady. onMapReady resolves coordinates and writes them back into projectDataList
 * for the share-location button. Sharing the card first passes a storage-permission check, then
 * getVCardUrl fetches a URL and hands it to DownloadShareFile.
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
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.solvotor.extam.R
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateProjectActivity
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
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import org.json.JSONObject

/**
 * Implements both callbacks itself, so the fragment is what gets passed to getMapAsync and set on
 * both share buttons.
 */
class ProjectDetailFragment : Fragment(), OnMapReadyCallback, View.OnClickListener {

    private val TAG = "ProjectDetailFragment"
    /**
     * Holds "0" until onViewCreated reads the arguments, and is sent as the projectId query
     * parameter.
     */
    private var projectId = "0"
    /**
     * Stays null until the first successful fetch. onMapReady and the share paths dereference it
     * with !!, and they rely on getMapAsync being requested only after it is set.
     */
    private var projectDataList: ProjectDataList? = null
    /**
     * Assigned in onCreateOptionsMenu. The fetch callback uses it with !!, so the menu must exist
     * before the project response arrives.
     */
    private var actionEdit: MenuItem? = null
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    val service = VolleyRequestService()
    val apiController = VolleyController(service)
    private var cardUrl: String? = null
    /**
     * Space-separated address built in getProjectDetail. It is used as the geocoding input, the
     * marker title and part of the shared location text.
     */
    private var addressText: String? = null
    /**
     * Matched against requestCode in onRequestPermissionsResult to pick out this fragment's
     * storage request.
     */
    private val REQUEST_PERMISSION_CODE = 111

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu is not called and the edit item never appears.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_project_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title =
            getString(R.string.project_details)

        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // Falls back to "0" when the caller passed no projectId.
        projectId = requireArguments().getString("projectId", "0");

        // Looked up in the child manager because the map is nested in this fragment's layout.
        // getMapAsync is called on it only after data loads.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        requireView().findViewById<MaterialButton>(R.id.btnShareCard).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnShareLocation).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.edit_menu, menu)
        actionEdit = menu.findItem(R.id.action_edit);
        // Hidden by default. The project response shows it only when the current user created the
        // project.
        actionEdit!!.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.action_edit -> {
                // Passes whatever projectDataList was last fetched to the edit screen as the
                // "project_data" extra.
                if (Utils().verifyAvailableNetwork(requireActivity())) {
                    val intent =
                        Intent(requireActivity(), CreateUpdateProjectActivity::class.java);
                    intent.putExtra("project_data", projectDataList)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show();
                }
                // Returning true marks the edit item as handled, whatever the network state was.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refetches on every resume, including the return from the edit screen, so saved changes
        // appear.
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            getProjectDetail()
        } else {
            Toast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    private fun getProjectDetail() {
        progressDialog.show()

        // With projectId "42" and USER_ID "7" this yields
        // "projects/GetProject/?projectId=42&loginUserId=7&isWithProjects=true&noOfProjects=0&isSwitchAccount=true".
        // A missing USER_ID sends the literal text "null".
        val url =
            "projects/GetProject/" + "?projectId=" + projectId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            ) + "&isWithProjects=true&noOfProjects=0&isSwitchAccount=true"
        apiController.get(url, requireActivity()) { response: JSONObject? ->

            Log.e(TAG, response.toString())

            progressDialog.dismiss()
            // The response can arrive after the user has left. requireView and requireActivity
            // would then throw, so the view is touched only while the fragment is added and has a
            // view.
            if (isAdded && view != null) response?.run {
                if (getBoolean("IsSuccess")) {
                    val json = getJSONObject("Data")
                    projectDataList = Gson().fromJson(json.toString(), ProjectDataList::class.java)

                    // Compares the creator with the stored USER_ID, which defaults to "0" when
                    // absent.
                    actionEdit!!.isVisible =
                        projectDataList!!.createdBy == sharedPreferences.getString("USER_ID", "0")

                    setData()
                }
                // Stops on a failed response when nothing was loaded before. If an earlier fetch
                // succeeded, the map is rebuilt from that earlier data.
                if (projectDataList == null) return@run

                // With address "12 Main St", city "Pune", no state and zip "411001", addressText
                // becomes "12 Main St Pune 411001 ". The trailing space is trimmed later.
                if (projectDataList!!.address != null)
                    addressText = projectDataList!!.address + " "
                if (projectDataList!!.city != null)
                    addressText += projectDataList!!.city + " "
                if (projectDataList!!.state != null)
                    addressText += projectDataList!!.state + " "
                if (projectDataList!!.zipCode != null)
                    addressText += projectDataList!!.zipCode + " "

                // onMapReady runs once the map is available, and it reads the projectDataList and
                // addressText set above.
                mapFragment!!.getMapAsync(this@ProjectDetailFragment)
            }
            progressDialog.dismiss()
        }
    }

    private fun setData() {
        // Glide loads the logo URL straight into the header image.
        Glide.with(requireActivity()).load(projectDataList!!.logoUrl)
            .into(requireView().findViewById(R.id.ivProfile))
        requireView().findViewById<TextView>(R.id.tvProjectName).text = projectDataList!!.name

        // Each field is shown as-is when non-empty and set to "" otherwise. A null field counts
        // as empty.
        if (!projectDataList!!.description.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvProjectDesc).text =
                projectDataList!!.description
        else
            requireView().findViewById<TextView>(R.id.tvProjectDesc).text = ""

        if (!projectDataList!!.address.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvAddress).text = projectDataList!!.address
        else
            requireView().findViewById<TextView>(R.id.tvAddress).text = ""

        if (!projectDataList!!.city.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvCity).text = projectDataList!!.city
        else
            requireView().findViewById<TextView>(R.id.tvCity).text = ""

        if (!projectDataList!!.state.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvState).text = projectDataList!!.state
        else
            requireView().findViewById<TextView>(R.id.tvState).text = ""

        if (!projectDataList!!.zipCode.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvZip).text = projectDataList!!.zipCode
        else
            requireView().findViewById<TextView>(R.id.tvZip).text = ""
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        var location: LatLng
        var zoomLevel = 15f

        // Geocodes only when both coordinates are null. Otherwise the stored strings are parsed as
        // doubles.
        if (projectDataList!!.latitude == null && projectDataList!!.longitude == null) {
            // No coordinates stored, look them up from the address text
            val addressMap = Utils()
            location = when {
                // A blank address is geocoded as "India" rather than as an empty query.
                addressText!!.trim().isEmpty() -> {
                    addressMap.getLatLongFromAddress("India", requireActivity())
                }
                else -> {
                    addressMap.getLatLongFromAddress(addressText!!.trim(), requireActivity())
                }
            }
        } else {
            location = LatLng(
                projectDataList!!.latitude!!.toDouble(),
                projectDataList!!.longitude!!.toDouble()
            )
        }

        when {
            // With a blank address the marker is titled "India" and the zoom drops from 15 to 3,
            // giving a country-wide view.
            addressText!!.trim().isEmpty() -> {
                addressText = "India"
                zoomLevel = 3f
            }
        }

        // Each resume requests the map again, so old markers are cleared before the new one is
        // added.
        mMap!!.clear()

        Log.e(TAG, location.toString())
        // Writes the resolved coordinates back, so share-location works even when they came from
        // geocoding rather than the server.
        projectDataList!!.latitude = location.latitude.toString()
        projectDataList!!.longitude = location.longitude.toString()

        mMap!!.addMarker(MarkerOptions().position(location).title(addressText!!.trim()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel))

    }

    override fun onClick(v: View?) {

        // Both share buttons route here and are told apart by view id.
        if (v!!.id == R.id.btnShareCard) {

            if (Utils().verifyAvailableNetwork(requireActivity())) {
                checkPermissions()
            } else {
                Toast.makeText(
                    requireActivity(),
                    requireActivity().getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show();
            }

        } else if (v.id == R.id.btnShareLocation) {
            // Shares only when both coordinates are present. They are filled once onMapReady has
            // run for the loaded project.
            if (!projectDataList?.latitude.isNullOrEmpty() && !projectDataList?.longitude.isNullOrEmpty()) {

                val shareText =
                    projectDataList!!.name + "\n" + addressText +
                            " https://www.google.com/maps/?q=" + projectDataList!!.latitude + "," + projectDataList!!.longitude

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "'" + projectDataList!!.name + "' location"));
            } else {
                Toast.makeText(
                    requireActivity(),
                    "Location is not available",
                    Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * The progress dialog stays up until getVCardUrl's response arrives.
     */
    private fun getShareCard() {
        progressDialog.show()
        getVCardUrl()
    }

    private fun checkPermissions() {
        val readPermission =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

        val writePermission =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
        // permissions are granted.
        if (readPermission + writePermission != PackageManager.PERMISSION_GRANTED) {
            // Both rationale branches fall through to the request below, and the last branch
            // requests and returns. Each path asks for the same two permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {

            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ),
                    REQUEST_PERMISSION_CODE
                )

                return
            }

            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                REQUEST_PERMISSION_CODE
            )
        } else {
            // Permissions granted, share the card
            getShareCard()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Relies on the read and write results sitting at indexes 0 and 1 in request order.
            // Their sum is 0 only when both were granted.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Permissions granted, share the card
                getShareCard()
            } else {
                //Permission denied
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To download V-Card please grant Storage permissions, Tap YES for allow permissions to save photos, media and files on your device.")
                // If the system would show a rationale for READ_CONTACTS, the permission check
                // runs again. Otherwise the app's system settings page opens so the user can grant
                // storage access there.
                builder.setPositiveButton("YES") { dialog, which ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        // A "package:" URI points the settings screen at this app's own details
                        // page.
                        intent.data = Uri.parse("package:" + requireActivity().packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent)
                    }
                }
                builder.setNegativeButton("No") { dialogInterface, i ->
                    Toast.makeText(
                        requireActivity(),
                        "You can't download and share files",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        }
    }

    private fun getVCardUrl() {

        // Uses USER_ID, defaulting to "0", and MainActivity.mainAccountId as query parameters. No
        // project id is sent.
        val url =
            "users/GetVCard" + "?loginUserId=" + sharedPreferences.getString("USER_ID", "0") + "&accountId=" + MainActivity.mainAccountId
        apiController.get(url, requireActivity()) { response: JSONObject? ->

            if (isAdded) response?.run {
                if (getBoolean("IsSuccess")) { // true - (success)
                    // The card URL comes back as the Data string. The dialog closes before the
                    // download starts.
                    cardUrl = getString("Data")
                    progressDialog.dismiss()
                    // DownloadShareFile receives the card URL, the "IMAGE" type and the project
                    // name.
                    DownloadShareFile(requireActivity()).execute(
                        cardUrl,
                        "IMAGE",
                        projectDataList!!.name
                    )
                } else
                    Toast.makeText(requireActivity(), getString("Message"), Toast.LENGTH_SHORT)
                        .show()
            }
            // Closes the dialog even when the response is null, the request failed or the fragment
            // was detached.
            progressDialog.dismiss()
        }
    }
}
