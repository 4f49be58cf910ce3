/*
 * Lets the user create a project, or edit and move to trash an existing one, through a form that
 * the server's project endpoints fill and receive. Edit mode is set when the starting intent
 * carries a project parcelable. The form is then prefilled from that project; otherwise it is
 * prefilled from account defaults fetched over the network. A preview map and a full-screen map
 * picker share varLatitude and varLongitude, and createProject sends whatever they last hold.
 * onCreate must build addressText before calling getMapAsync, because onMapReady reads it to place
 * the first marker.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solvotor.extam.R
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.CreateProjectList
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.fragment.MapFragment
import com.solvotor.extam.interface_.UpdateLocationMaps
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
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

import java.io.ByteArrayOutputStream
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_update_project.*

import org.json.JSONObject

/**
 * Handles clicks for the cancel, save and add-photo views, draws the preview map when it is ready,
 * and takes picked coordinates through updateMapLocation.
 */
class CreateUpdateProjectActivity : AppCompatActivity(), View.OnClickListener, OnMapReadyCallback, UpdateLocationMaps {

    /**
     * Null means create mode. It is read once from the intent in onCreate and never replaced.
     */
    private var projectData: ProjectDataList? = null
    /**
     * Filled only by a successful getCompanyData response, so it stays null in edit mode.
     */
    private var accountDataList: AccountDataList? = null
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = "CreateUpdateProjectActivity"

    /**
     * Mirrors projectData != null and decides the toolbar title, the button text, the prefill
     * source and whether ProjectId is sent.
     */
    private var isEdit = false

    /**
     * Snapshot of the form taken in onClick just before createProject reads it; the fields are not
     * kept in sync while the user types.
     */
    private var strProjectName = ""
    private var strStartDate = ""
    private var strEndDate = ""
    private var strDescription: String? = ""
    private var strBudget = ""
    private var strAddress = ""
    private var strCity = ""
    private var strState = ""
    private var strZip = ""
    /**
     * These flags change only through the checkbox listeners. Prefill code sets isChecked after
     * the listeners are registered, so prefilled values also reach the flags.
     */
    private var onGoingProject = false
    private var autoApprove = false
    private var autoApproveAccountantTransaction = false
    private var accountantCanReviseTransaction = false
    private var isFinishProject = false

    // map variables
    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    /**
     * Serves as both the geocoding query and the marker title; it stays null in create mode until
     * onMapReady sets it.
     */
    private var addressText: String? = null
    /**
     * Coordinates sent as Latitude and Longitude, 0.0 until the first write. onMapReady,
     * refreshLocation and updateMapLocation all overwrite them, and the last one to run wins.
     */
    private var varLatitude = 0.0
    private var varLongitude = 0.0
    /**
     * Set only in edit mode, from the project, and used once in onCreate to build addressText.
     */
    private var address: String? = null
    private var city: String? = null
    private var state: String? = null
    private var zip: String? = null

    /**
     * Shared by createProject and deleteProject; getCompanyData builds its own pair.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * Base64 of the displayed logo, filled only when isUpdateLogo is true. Otherwise the empty
     * default is sent as LogoBase64.
     */
    private var strLogo: String? = ""
    private var strLogoName = ""
    /**
     * Becomes true only after a camera or gallery image produced a non-empty name. An edit with
     * the existing logo keeps it false, so no image data is encoded.
     */
    private var isUpdateLogo = false

    /**
     * Request codes that tell onRequestPermissionsResult and onActivityResult which request is
     * returning.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202

    /**
     * Sets up the toolbar, date pickers and checkbox listeners, then prefills the form from the
     * project or starts the account fetch, builds addressText, and finally starts the map.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_project)
        // get intent data
        projectData = intent.getParcelableExtra("project_data")

        // Every later mode check depends on this flag, so it must be set before the toolbar and
        // prefill code below.
        isEdit = projectData != null

        // check Edit and CreateProject and Update toolbar
        if (isEdit) {
            toolbar.title = getString(R.string.update_project)
        } else {
            toolbar.title = getString(R.string.create_project)
        }
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // Holds USER_ID, which is compared with the project's modifiedBy. When the key is absent,
        // "0" is used.
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)

        // The picker opens on today's date. The month arrives zero-based, hence the +1, and
        // nothing is zero-padded, so day 5 of month index 8 becomes "<year>-9-5".
        etStartDate.setOnClickListener {
            val c = Calendar.getInstance()
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth -> etStartDate!!.text = Editable.Factory.getInstance().newEditable("""$year-${monthOfYear + 1}-$dayOfMonth""") }, year, month, day)
            datePickerDialog.show()
        }

        etEndDate.setOnClickListener {
            val c = Calendar.getInstance()
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth -> etEndDate!!.text = Editable.Factory.getInstance().newEditable("""$year-${monthOfYear + 1}-$dayOfMonth""") }, year, month, day)
            datePickerDialog.show()
        }

        // An ongoing project hides end date and budget; onClick substitutes values for both, so
        // validation does not stop on the hidden fields.
        cbOnGoingProject!!.setOnCheckedChangeListener { _, isChecked ->
            onGoingProject = isChecked
            if (isChecked) {
                tilEndDate.visibility = View.GONE
                tilBudget.visibility = View.GONE
            } else {
                tilEndDate.visibility = View.VISIBLE
                tilBudget.visibility = View.VISIBLE
            }
        }

        cbFinishProject!!.setOnCheckedChangeListener { _, isChecked ->
            isFinishProject = isChecked
        }

        cbAutoApprove!!.setOnCheckedChangeListener { _, isChecked -> autoApprove = isChecked }

        cbAutoApproveAccountantTransaction!!.setOnCheckedChangeListener { _, isChecked -> autoApproveAccountantTransaction = isChecked }

        cbAccountantCanReviseTransaction!!.setOnCheckedChangeListener { _, isChecked -> accountantCanReviseTransaction = isChecked }
        // Edit-mode prefill. Dates go through Utils().getEditableDate before display, and the text
        // fields are filled directly from the project's fields.
        if (isEdit) {
            btnCreateProject.setText(getString(R.string.update_project))
            etProjectName.text = Editable.Factory.getInstance().newEditable(projectData!!.name)
            etStartDate.text = Editable.Factory.getInstance().newEditable(Utils().getEditableDate(projectData!!.startDate.toString()))
            etEndDate.text = Editable.Factory.getInstance().newEditable(Utils().getEditableDate(projectData!!.endDate.toString()))
            etDescription.text = Editable.Factory.getInstance().newEditable(projectData!!.description)
            etBudget.text = Editable.Factory.getInstance().newEditable(projectData!!.budget)
            etAddress.text = Editable.Factory.getInstance().newEditable(projectData!!.address)
            etCity.text = Editable.Factory.getInstance().newEditable(projectData!!.city)
            etState.text = Editable.Factory.getInstance().newEditable(projectData!!.state)
            etZip.text = Editable.Factory.getInstance().newEditable(projectData!!.zipCode)
            etAllowTransactionDays.text = Editable.Factory.getInstance().newEditable(projectData!!.allowTransactionDays)
            etDuplicateEntry.text = Editable.Factory.getInstance().newEditable(projectData!!.checkDuplicateEntryMinAmount)

            cbOnGoingProject.isChecked = projectData!!.isOnGoing
            cbAutoApprove.isChecked = projectData!!.isAutoApprove
            cbAutoApproveAccountantTransaction.isChecked = projectData!!.autoApproveAccountantTransaction
            cbAccountantCanReviseTransaction.isChecked = projectData!!.accountantCanReviseTransaction
            cbFinishProject.isChecked = projectData!!.isFinished

            // Seeding the name with the existing logo makes createProject's non-empty check pass.
            // strLogo stays empty unless a new image sets isUpdateLogo.
            strLogoName = projectData!!.logo.toString()
            ivImage.visibility = View.VISIBLE
            Glide.with(applicationContext).asBitmap().load(projectData!!.logoUrl).into(ivImage)

            // Only the user whose USER_ID equals the project's modifiedBy sees the finish
            // checkbox, which is the only way isFinishProject can become true.
            if (projectData!!.modifiedBy == sharedPreferences.getString("USER_ID", "0")) {
                cbFinishProject.visibility = View.VISIBLE
            } else {
                cbFinishProject.visibility = View.GONE
            }

            address = projectData!!.address
            city = projectData!!.city
            state = projectData!!.state
            zip = projectData!!.zipCode

        } else {
            btnCreateProject.setText(getString(R.string.create_project))
            cbFinishProject.visibility = View.GONE
            progressDialog.show()
            getCompanyData()
        }

        // Joins the known parts with trailing spaces, for example address "A" and city "B" give "A
        // B ". In create mode all four are null, so this leaves addressText null.
        if (address != null) addressText = address + " ";
        if (city != null) addressText = addressText + city + " ";
        if (state != null) addressText = addressText + state + " ";
        if (zip != null) addressText = addressText + zip + " ";

        // Registered after addressText is built, because onMapReady reads it.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        // Opens MapFragment over the form inside frameLayout, seeded with the current coordinates.
        // The back-stack entry lets Back close it and return to the form.
        layoutMap.setOnClickListener {
            frameLayout.visibility = View.VISIBLE
            val mapFragment = MapFragment()
            val ft = supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putDouble("latitude", varLatitude)
            bundle.putDouble("longitude", varLongitude)
            mapFragment.arguments = bundle
            ft.replace(frameLayout.id, mapFragment)
            ft.addToBackStack(null)
            ft.commit()
        }

        // Leaving any of the four location fields re-geocodes and redraws the preview.
        etAddress.onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> if (!hasFocus) refreshLocation() }
        etCity.onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> if (!hasFocus) refreshLocation() }
        etState.onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> if (!hasFocus) refreshLocation() }
        etZip.onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> if (!hasFocus) refreshLocation() }

        btnCancel.setOnClickListener(this)
        btnCreateProject.setOnClickListener(this)
        tvAddPhoto.setOnClickListener(this)
    }

    /**
     * Rebuilds addressText and the zoom level from the location fields, geocodes them and moves
     * the preview marker and camera. It does nothing before the map is ready.
     */
    private fun refreshLocation() {
        addressText = ""
        var zoom = 0.0f
        // Each non-empty field replaces addressText and zoom in turn, so the last filled field
        // sets both. With only the address filled, zoom is 15; with address and zip filled, the
        // zip is the query and zoom is 8.
        if (etAddress.text!!.trim().isNotEmpty()) {
            addressText = (etAddress.text!!.trim().toString() + " ")
            zoom = 15f
        }
        if (etCity.text!!.trim().isNotEmpty()) {
            addressText = (etCity.text!!.trim().toString() + " ")
            zoom = 10f
        }
        if (etState.text!!.trim().isNotEmpty()) {
            addressText = (etState.text!!.trim().toString() + " ")
            zoom = 8f
        }
        if (etZip.text!!.trim().isNotEmpty()) {
            addressText = (etZip.text!!.trim().toString() + " ")
            zoom = 8f
        }

        // mMap is null until onMapReady runs, so focus changes before then do not touch the map or
        // the coordinates.
        if (mMap != null) {

            // In edit mode an empty query geocodes "India" and anything else geocodes the query.
            // Create mode always geocodes "India" and overwrites addressText. A null geocoding
            // result returns early and leaves map and coordinates unchanged.
            val latLong: LatLng =
                    (if (projectData != null) {
                        if (addressText!!.trim().toString().isEmpty()) {
                            Utils().getLatLongFromAddress("India", applicationContext)
                        }else if (addressText!!.trim().toString().isNotEmpty()) {
                            Utils().getLatLongFromAddress(addressText!!.trim().toString(), applicationContext)
                        } else {
                            LatLng(accountDataList!!.latitude!!.toDouble(), accountDataList!!.longitude!!.toDouble())
                        }
                    } else {
                        addressText = "India"
                        Utils().getLatLongFromAddress(addressText.toString(), applicationContext)
                    }) ?: return

            // Stored so that createProject sends the geocoded point.
            varLatitude = latLong.latitude
            varLongitude = latLong.longitude

            // Clearing first keeps a single marker on the map.
            mMap!!.clear()
            mMap!!.addMarker(MarkerOptions().draggable(false).position(latLong).title(addressText!!.trim().toString()))
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, zoom))
        }
    }

    //Show delete menu on toolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false hides the inflated menu, so delete appears only in edit mode for the
        // user matching modifiedBy.
        menuInflater.inflate(R.menu.delete_menu, menu)
        return projectData != null && projectData!!.modifiedBy == sharedPreferences.getString("USER_ID", "0") && isEdit
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_delete) {
            askForProject()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    //Ask for confirmation for delete
    private fun askForProject() {
        // The network is checked only after the user confirms; if it is unavailable, a toast is
        // shown and nothing is sent.
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_project_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        deleteProject()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * The save branch snapshots the form, validates it, and only with a network available shows
     * progress and calls createProject.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnCancel -> cancelPopup()
            R.id.btnCreateProject -> {
                strProjectName = etProjectName.text.toString()
                strStartDate = etStartDate.text.toString()
                strEndDate = etEndDate.text.toString()
                strDescription = etDescription.text.toString()
                strBudget = etBudget.text.toString()
                strAddress = etAddress.text.toString()
                strCity = etCity.text.toString()
                strState = etState.text.toString()
                strZip = etZip.text.toString()

                // An ongoing project sends budget "0" and a fixed far-future end date instead of
                // the hidden fields' contents.
                if (onGoingProject) {
                    strBudget = "0"
                    strEndDate = "2099-12-30"
                }

                // Checks run in this order and stop at the first failure, which gets an error and
                // focus. Description, city, state and zip are not required.
                if (strProjectName.isEmpty()) {
                    etProjectName.error = "Please enter Project Name"
                    etProjectName.requestFocus()
                } else if (strProjectName.length < 2) {
                    etProjectName.error = "Project name must have 2 characters"
                    etProjectName.requestFocus()
                } else if (strStartDate.isEmpty()) {
                    etStartDate.error = "Please select Start Date"
                    etStartDate.requestFocus()
                } else if (strEndDate.isEmpty()) {
                    etEndDate.error = "Please select End Date"
                    etEndDate.requestFocus()
                } else if (strBudget.isEmpty()) {
                    etBudget.error = "Please enter Budget"
                    etBudget.requestFocus()
                } else if (strAddress.isEmpty()) {
                    etAddress.error = "Please enter Address"
                    etAddress.requestFocus()
                } else {
                    // Hides the keyboard from whichever view has focus before the request starts.
                    val view = currentFocus
                    if (view != null) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(view.windowToken, 0)
                    }

                    // The dialog shown here is dismissed in createProject's response callback.
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        createProject()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.tvAddPhoto -> checkPermissions()
        }
    }

    //Ask for confirmation for cancel Project
    private fun cancelPopup() {
        // Yes finishes the activity without saving; No only closes the dialog.
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { di: DialogInterface, i: Int -> finish() }
                .setNegativeButton(R.string.no) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                .show()
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when all three
     * are granted. A single denial gives -1 and leads to the request.
     */
    private fun checkPermissions() {
        val result = (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        if (result == PackageManager.PERMISSION_GRANTED) {
            getImagesPopup()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        }
    }

    /**
     * Uses the same sum test on the three results. Any denial offers a dialog that opens this
     * app's system settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                //Dialog Created
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please grant permissions")
                builder.setMessage("Permission Canceled, Now your application can't access Camera & Gallery.")
                builder.setPositiveButton("YES") { dialog, which ->
                    val intent = Intent()
                    // Opens this package's details page in system settings, in a new task kept out
                    // of history and recents.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + applicationContext.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                }
                builder.setNegativeButton("No") { dialog, which ->
                    Toast.makeText(applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT).show()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Shows a full-width dialog anchored to the bottom of the screen with a transparent window
     * background. Each option starts its picker and then dismisses the dialog.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val window = dialog.window
        window!!.setGravity(Gravity.BOTTOM)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        (dialog.findViewById<View>(R.id.tvTitle) as TextView).text = "Choose Project Logo"

        val clGallery: ConstraintLayout = dialog.findViewById<View>(R.id.clGallery) as ConstraintLayout
        val clCamera: ConstraintLayout = dialog.findViewById<View>(R.id.clCamera) as ConstraintLayout

        clGallery.setOnClickListener {
            chooseFromGallery()
            dialog.dismiss()
        }

        clCamera.setOnClickListener {
            takeFromCamera()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * If write access is missing, this only requests it, under code 1, and no picker opens on this
     * tap.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            openAlbum()
        }
    }

    /**
     * If read access is denied, the request uses REQUEST_PERMISSION_CODE, so its result goes
     * through onRequestPermissionsResult.
     */
    private fun openAlbum() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        } else {
            pickImageFromGallery()
        }
    }

    private fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_PHOTO)
    }

    /**
     * No output URI is given, so the camera returns its image in the result extras under "data",
     * which onActivityResult reads.
     */
    private fun takeFromCamera() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO)
    }

    /**
     * Shows the chosen image in ivImage and sets strLogoName. isUpdateLogo is set only when that
     * name is non-empty. Cancelled results change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                val extras = data!!.extras
                val imageBitmap = extras!!["data"] as Bitmap
                ivImage.visibility = View.VISIBLE
                ivImage.setImageBitmap(imageBitmap)
                val bytes = ByteArrayOutputStream()
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // Saves the bitmap to the media store and takes the text after the last slash of
                // the returned path as the name, for example ".../media/42" gives "42.jpg".
                val path = MediaStore.Images.Media.insertImage(applicationContext.contentResolver, imageBitmap, "Title", null)
                val sub = path.substring(path.lastIndexOf("/") + 1)
                strLogoName = "$sub.jpg"
                if (strLogoName.isNotEmpty()) {
                    isUpdateLogo = true
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The name comes from Utils().getImageName, and the bitmap shown comes from
                // Utils().getBitmap for the same URI.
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
     * Create mode only: fetches the current account by the logged-in user's currentAccountId and
     * USER_ID. On success it prefills the allowed transaction days, the duplicate-entry amount and
     * three checkboxes, whose listeners copy them into the flags. The progress dialog is dismissed
     * whether or not the response reports success.
     */
    private fun getCompanyData() {
        val url = ("accounts/GetAccount/?accountId="
                + MainActivity.loginUser!!.loginUserData!!.currentAccountId + "&loginUserId="
                + sharedPreferences.getString("USER_ID", "0"))
        val service = VolleyRequestService()
        val apiController = VolleyController(service)
        apiController.get(url, applicationContext) { result: JSONObject? ->
            try {
                if (result != null && result.getBoolean("IsSuccess")) {
                    val data = result.getJSONObject("Data")
                    accountDataList = Gson().fromJson(data.toString(), AccountDataList::class.java)
                    etAllowTransactionDays.text = Editable.Factory.getInstance().newEditable(accountDataList!!.allowTransactionDays)
                    etDuplicateEntry.text = Editable.Factory.getInstance().newEditable(accountDataList!!.checkDuplicateEntryMinAmount)
                    cbAutoApprove.isChecked = accountDataList!!.isAutoApprove
                    cbAutoApproveAccountantTransaction.isChecked = accountDataList!!.autoApproveAccountantTransaction
                    cbAccountantCanReviseTransaction.isChecked = accountDataList!!.accountantCanReviseTransaction
                }
                progressDialog.dismiss()
            } catch (e: Exception) {
                throw e
            }
        }
    }

    //Api call for create project
    private fun createProject() {
        // Encodes the bitmap drawn in ivImage, not the original file, and only when a new logo was
        // chosen in this session.
        if (strLogoName.isNotEmpty()) {
            ivImage.buildDrawingCache()
            val bitmap = ivImage.drawingCache

            if (isUpdateLogo) {
                strLogo = Utils().getStringImage(bitmap)
            }
        }

        val param = JSONObject()
        // ProjectId is present only in edit mode; everything else is sent in both modes.
        if (isEdit)
            param.put("ProjectId", projectData!!.projectId.toString())
        param.put("UserId", sharedPreferences.getString("USER_ID", "0").toString())
        // The account id comes from MainActivity.mainAccountId, not the currentAccountId used by
        // getCompanyData.
        param.put("AccountId", MainActivity.mainAccountId)
        param.put("Name", strProjectName)
        param.put("StartDate", strStartDate)
        param.put("EndDate", strEndDate)
        param.put("Description", strDescription)
        param.put("Budget", strBudget)
        param.put("Address", strAddress)
        param.put("City", strCity)
        param.put("State", strState)
        param.put("Zipcode", strZip)
        // Whatever the map code last stored, or 0.0 if no map callback has run.
        param.put("Latitude", varLatitude.toString())
        param.put("Longitude", varLongitude.toString())
        param.put("Logo", strLogoName)
        param.put("LogoBase64", strLogo)
        param.put("IsOnGoing", onGoingProject.toString())
        param.put("IsAutoApprove", autoApprove.toString())
        // Read straight from the fields, not from the snapshot taken in onClick.
        param.put("AllowTransactionDays", etAllowTransactionDays.text.toString())
        param.put("CheckDuplicateEntryMinAmount", etDuplicateEntry.text.toString())

        param.put("AutoApproveAccountantTransaction", autoApproveAccountantTransaction.toString())
        param.put("AccountantCanReviseTransaction", accountantCanReviseTransaction.toString())

        param.put("Status", "1")
        param.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0").toString())
        param.put("SubmittedOn", Utils().currentDateTime)

        param.put("ModifiedDate", Utils().utcOffsetSec)
        param.put("TimeZoneName", Utils().timeZoneName)
        param.put("UTC", Utils().utc)
        param.put("GMT", Utils().gmt)
        param.put("BaseUTCOffsetSec", Utils().utcOffsetSec)
        param.put("BaseGMTOffsetSec", Utils().gmtOffsetSec)

        // FinishedOn is computed in the project's own GMT offset. The checkbox that sets the flag
        // is visible only in edit mode, so projectData is present here.
        if (isFinishProject) {
            param.put("IsFinished", isFinishProject.toString())
            param.put("FinishedOn", Utils().getCurrentDateTimeInGmt("GMT" + projectData!!.gmt))
            param.put("FinishedBy", sharedPreferences.getString("USER_ID", "0").toString())
        } else {
            param.put("IsFinished", isFinishProject.toString())
        }

        // On success it shows the server message. Edit mode then finishes; create mode parses the
        // whole response, passes its projectDataList to AddMemberActivity and finishes. A reported
        // failure shows the message and keeps the form open. Any non-null response dismisses the
        // dialog.
        apiController.post("projects/AddUpdateProject", applicationContext, param) { result: JSONObject? ->
            try {
                if (result != null) {
                    if (result.getBoolean("IsSuccess")) {
                        val reportDetailData = Gson().fromJson(result.toString(), CreateProjectList::class.java)
                        progressDialog.dismiss()
                        Toast.makeText(this, result.getString("Message"), Toast.LENGTH_SHORT).show()
                        if (isEdit) {
                            finish()
                        } else {
                            val i = Intent(this, AddMemberActivity::class.java)
                            i.putExtra("project_data", reportDetailData.projectDataList)
                            startActivity(i)
                            finish()
                        }
                    } else {
                        Toast.makeText(this, result.getString("Message"), Toast.LENGTH_SHORT).show()
                    }
                }
                progressDialog.dismiss()
            } catch (e: Exception) {
                throw e
            }
        }
    }

    //Api call for Delete Project
    private fun deleteProject() {
        // Posts the id and submitter to the move-to-trash endpoint and finishes only if the server
        // reports success; otherwise its message is shown.
        val param = JSONObject()
        param.put("ProjectId", projectData!!.projectId.toString())
        param.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        param.put("SubmittedOn", Utils().currentDateTime)

        apiController.post("projects/MoveToTrashProject", applicationContext, param) { result: JSONObject? ->
            try {
                if (result != null) {
                    if (result.getBoolean("IsSuccess")) {
                        finish()
                    } else {
                        Toast.makeText(this, result.getString("Message"), Toast.LENGTH_SHORT).show()
                    }
                }
                progressDialog.dismiss()
            } catch (e: Exception) {
                throw e
            }
        }
    }

    /**
     * Edit mode uses the stored coordinates unless both are null. In that case it geocodes
     * addressText, or "India" when that is empty. Create mode geocodes "India". A null result
     * returns early before mMap's marker is drawn.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        val latLong: LatLng
        var zoom = 0.0f
        latLong = (if (projectData != null) {
            if (projectData!!.latitude == null && projectData!!.longitude == null) {
                if (addressText!!.trim().toString().isEmpty()) {
                    Utils().getLatLongFromAddress("India", applicationContext)
                } else {
                    Utils().getLatLongFromAddress(addressText!!.trim().toString(), applicationContext)
                }
            } else {
                LatLng(projectData!!.latitude!!.toDouble(), projectData!!.longitude!!.toDouble())
            }
        } else {
            addressText = "India"
            Utils().getLatLongFromAddress(addressText.toString(), applicationContext)
        }) ?: return
        // An empty label is shown as "India" at zoom 3. Any other label uses zoom 15, including
        // the "India" set in create mode.
        if (addressText!!.trim().toString().isEmpty()) {
            addressText = "India"
            zoom = 3f
        } else {
            zoom = 15f
        }

        // Overwriting here means an edit saved without touching the map resends the project's
        // stored coordinates.
        varLatitude = latLong.latitude
        varLongitude = latLong.longitude

        mMap!!.clear()
        mMap!!.addMarker(MarkerOptions().draggable(false).position(latLong).title(addressText!!.trim().toString()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, zoom))
    }

    /**
     * Stores the picked point even before the map is ready. The preview is redrawn, untitled at
     * zoom 15, only once mMap exists.
     */
    override fun updateMapLocation(latitude: Double, longitude: Double) {
        val latLng = LatLng(latitude, longitude)
        varLatitude = latitude
        varLongitude = longitude

        if (mMap != null) {
            mMap!!.clear()
            mMap!!.addMarker(MarkerOptions().position(latLng))
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }
}
