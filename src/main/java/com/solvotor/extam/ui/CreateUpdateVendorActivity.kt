/*
 * Shows a form that creates a new vendor, or loads and edits an existing one when a nonzero
 * vendorId extra is passed, and posts the form to the AddUpdateVendor endpoint. In edit mode,
 * onCreate calls getVendorDetails, which fills the fields, the tag list, the lock box and the
 * proof thumbnails from the server response. Proof documents and the profile picture go from
 * camera or gallery to the crop screen and then to onActivityResult, where the field document
 * decides which name and Base64 pair is filled. Thumbnail clicks open one shared full-screen
 * dialog built in onCreate. The save button checks the phone length against per-country limits
 * read from an asset file before createVendor sends every field as one JSON object.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.TagsAdapter
import com.solvotor.extam.data.CountryNumbers
import com.solvotor.extam.data.VendorData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_create_update_vendor.*

import org.json.JSONObject

/**
 * The activity is its own click listener for the form's buttons and icons, and the
 * TagsAdapter.UpdateTag callback, so tag removal in the chip list comes back to removeTag.
 */
class CreateUpdateVendorActivity : AppCompatActivity(), View.OnClickListener, TagsAdapter.UpdateTag {

    /**
     * Log tag for the Log.e calls in the load, camera and save paths.
     */
    private val TAG = "CreateUpdateVendorActivity"

    /**
     * Zero means a new vendor. Any other value comes from the "vendorId" string extra, switches
     * the titles to update, triggers loading, and is sent as VendorId in the save request.
     */
    private var vendorId: Int = 0
    private val service = VolleyRequestService()
    /**
     * Used only by getVendorDetails for the GET request, while createVendor builds its own Volley
     * request.
     */
    private val apiController = VolleyController(service)
    /**
     * Tag texts in display order. This same list object is handed to TagsAdapter, so adds and
     * removes here are followed by notifyDataSetChanged to refresh the chips.
     */
    private var stringArrayList: ArrayList<String> = ArrayList()
    private var tagsAdapter: TagsAdapter? = null
    /**
     * Parsed server response for the vendor being edited; it stays null in create mode.
     */
    private var vendor: VendorData? = null
    /**
     * Sent as IsLocked; the lock box's listener keeps it equal to the box, including when
     * getVendorDetails ticks it.
     */
    private var isLock: Boolean = false

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog

    /**
     * Request code for the contact picker opened from the contact number field's end icon.
     */
    private val REQUEST_CODE = 909
    /**
     * Request code for the camera and storage permission request handled in
     * onRequestPermissionsResult.
     */
    private val REQUEST_PERMISSION_CODE = 111

    /**
     * Content URI of the camera's output file. It is set in takeFromCamera just before the camera
     * starts and read when TAKE_CROP returns, so that order is needed: reading a lateinit before
     * it is set throws.
     */
    private lateinit var  imageUri: Uri
    private var imageName: String? = null
    /**
     * Request codes for the camera and gallery results; each one leads to the crop screen, whose
     * own request code carries the final image.
     */
    private val TAKE_CROP = 303
    private val PICK_CROP = 404


    /**
     * Name and Base64 content of the taxation proof. Whether the name contains "pdf" decides PDF
     * or image viewing, and a non-null Base64 marks a file picked in this session rather than one
     * stored on the server.
     */
    private var nameTaxId: String? = null
    private var base64TaxId: String? = null

    /**
     * Same pair for the address proof, following the same rules as the taxation pair.
     */
    private var nameAddress: String? = null
    private var base64Address: String? = null

    /**
     * Profile picture name and content; each is sent only when nonempty, so an untouched picture
     * is left out of the save request.
     */
    private var logoName: String? = null
    private var logoBase64: String? = null

    /**
     * Which slot the next crop result or delete applies to: "Taxation Identity", "Address" or
     * "Profile". Each click sets it before the viewer or picker opens.
     */
    private var document: String? = null

    /**
     * Views of the shared full-screen viewer, all bound once by imageDialog() in onCreate; the
     * show methods rely on that having run.
     */
    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Per-country phone length limits parsed from assets, looked up by the picker's selected
     * country code when saving or picking a contact.
     */
    private var countryNumbersList: CountryNumbers? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_vendor)

        // A missing extra leaves vendorId at 0, which is create mode. A present extra must be
        // numeric, since toInt throws otherwise.
        if (intent != null) {
            if (intent.getStringExtra("vendorId") != null) {
                vendorId = intent.getStringExtra("vendorId")!!.toInt()
            }
        }

        // Title and button text follow the mode; the same button saves in both modes.
        if (vendorId == 0){
            toolbar.title = getString(R.string.create_vendor)
            btnCreateVendor.text = getString(R.string.create_vendor)
        } else {
            toolbar.title = getString(R.string.update_vendor)
            btnCreateVendor.text = getString(R.string.update_vendor)
        }

        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // In this file "USER_ID" supplies the submitter id and the owner check for the lock box,
        // defaulting to "0".
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)

        // The balance, credit limit and credit period inputs are hidden, yet they are still filled
        // on load and their text is still sent on save.
        tilOpeningBalance.visibility = View.GONE
        tilCreditLimit.visibility = View.GONE
        tilCreditPeriod.visibility = View.GONE

        // Loaded before any listener can run, since the save and contact-pick paths dereference
        // countryNumbersList with !!.
        val json = Utils().assetsJsonFile("country.json", this)
        countryNumbersList = Gson().fromJson(json, CountryNumbers::class.java)

        // Builds the viewer dialog now so its lateinit views exist before any thumbnail click.
        imageDialog()

        /* Copies the contact number into the WhatsApp field when the check box is checked */
        cbContact.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Empty text, or text shorter than 8 characters, unticks the box again, which
                // re-enters this listener with isChecked false. Example: "1234567" has 7
                // characters and is refused, while "12345678" is copied.
                if (TextUtils.isEmpty(etContactNumber.text)) {
                    etContactNumber.error = "Please enter Contact Number"
                    etContactNumber.requestFocus()
                    cbContact.isChecked = false
                } else {
                    if (etContactNumber.text!!.length < 8) {
                        etContactNumber.error = "Contact Number more then 8 digits"
                        etContactNumber.requestFocus()
                        cbContact.isChecked = false
                    } else {
                        etWhatsappContact.text = Editable.Factory.getInstance().newEditable(etContactNumber.text)
                        etWhatsappContact.requestFocus()
                    }
                }

            } else {
                // Unticking clears the copied number from the WhatsApp field, but only when that
                // field holds text.
                if (!TextUtils.isEmpty(etWhatsappContact.text)) {
                    etWhatsappContact.text!!.clear()
                    etWhatsappContact.requestFocus()
                }
            }

        }

        /* Code for show tags from etDealIn */
        recyclerViewTags.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        // TagsAdapter receives this activity as its UpdateTag callback, so its remove action calls
        // removeTag with the tapped position.
        tagsAdapter = TagsAdapter(this, stringArrayList)
        recyclerViewTags.adapter = tagsAdapter

        etDealsIn.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A comma ends a tag. "tea," is non-empty, does not start with a comma, is longer
                // than 1 and contains one, so "tea" is added and the field is cleared. A lone ","
                // starts with a comma and never becomes a tag; these other cases only keep the
                // chip row visible while tags exist.
                if (s.isNotEmpty() && s.indexOf(",") != 0) {
                    if (s.length > 1 && s.contains(",")) {
                        stringArrayList.add(s.toString().replace(",", "").trim())
                        // Clearing the field fires this listener again with empty text, which
                        // falls through to the visibility branches.
                        etDealsIn.text!!.clear()
                        recyclerViewTags.visibility = View.VISIBLE
                        tagsAdapter!!.notifyDataSetChanged()
                    }
                } else if (stringArrayList.size > 0) {
                    recyclerViewTags.visibility = View.VISIBLE
                } else {
                    recyclerViewTags.visibility = View.GONE
                }
            }
        })

        // Leaving the field turns any unfinished text into a tag, so text typed without a comma is
        // kept.
        etDealsIn.setOnFocusChangeListener { view, b ->
            if (!b) {
                addTag()
            }
        }

        // The Done key does the same and consumes the action; other actions return false so
        // default handling runs.
        etDealsIn.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               addTag()
                return@setOnEditorActionListener true
            }
            false
        }

        // Loading starts only when a network is available; without one the form stays empty and a
        // toast is shown.
        if (vendorId != 0) {
            val utils = Utils()
            if (utils.verifyAvailableNetwork(applicationContext)) {
                progressDialog.show()
                getVendorDetails()
            } else {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        // Keeps isLock equal to the box, including when getVendorDetails sets it from the server
        // value.
        cbLock.setOnCheckedChangeListener { buttonView, isChecked ->
            isLock = isChecked
        }

        // Opens the phone-number contact picker; onActivityResult with REQUEST_CODE reads the
        // number and name from the picked row.
        tilContactNumber.setEndIconOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"))
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(intent, REQUEST_CODE)
        }

        // All these views share onClick, which dispatches on the view id.
        ivTaxId.setOnClickListener(this)
        ivEditTax.setOnClickListener(this)
        ivAddress.setOnClickListener(this)
        ivEditAddress.setOnClickListener(this)
        ivEditPic.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreateVendor.setOnClickListener(this)

    }

    /**
     * Commits the text left in the deals-in field as one tag, with commas removed and whitespace
     * trimmed. It is called on focus loss, on the Done key and just before saving, so the last
     * entry is included. With empty text it only updates the chip row's visibility.
     */
    private fun addTag() {
        if (etDealsIn.text!!.isNotEmpty()) {
            stringArrayList.add(etDealsIn.text.toString().replace(",", "").trim())
            etDealsIn.text!!.clear()
            recyclerViewTags.visibility = View.VISIBLE
            tagsAdapter!!.notifyDataSetChanged()
        } else {
            if (stringArrayList.size > 0) {
                recyclerViewTags.visibility = View.VISIBLE
            } else {
                recyclerViewTags.visibility = View.GONE
            }
        }
    }

    /**
     * Called through TagsAdapter.UpdateTag; position must be a valid index into the list, or
     * removeAt throws.
     */
    override fun removeTag(position: Int) {
        stringArrayList.removeAt(position)
        tagsAdapter!!.notifyDataSetChanged()
    }

    /**
     * Runs the GET and, in the callback, fills the form only when the JSON has IsSuccess set to
     * true. The progress dialog opened in onCreate is closed in every case, including a null
     * response.
     */
    private fun getVendorDetails() {
        val link = "Vendors/getVendor/?vendorId=$vendorId"

        apiController.get(link, applicationContext) {
            Log.e(TAG, "getVendorDetails: $it")

            if (null != it && it.has("IsSuccess") && it.getBoolean("IsSuccess")) {

                // The whole response is parsed; vendorData holds the fields, and every read below
                // dereferences it with !!.
                vendor = Gson().fromJson(it.toString(), VendorData::class.java)

                Glide.with(this).load(vendor!!.vendorData!!.defaultPictureUrl).into(iv_profile)

                etVendorName.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.vendorName)

                // Each optional field is written only when nonempty, so missing values leave the
                // input untouched.
                if (!vendor!!.vendorData!!.contactPerson.isNullOrEmpty()) {
                    etContactPerson.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.contactPerson)
                }
                if (!vendor!!.vendorData!!.mobileNo.isNullOrEmpty()){
                    etContactNumber.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.mobileNo)
                }
                if (!vendor!!.vendorData!!.whatsappContact.isNullOrEmpty()) {
                    etWhatsappContact.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.whatsappContact)
                }
                if (!vendor!!.vendorData!!.email.isNullOrEmpty()) {
                    etEmail.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.email)
                }
                if (!vendor!!.vendorData!!.address.isNullOrEmpty()) {
                    etAddress.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.address)
                }
                if (!vendor!!.vendorData!!.city.isNullOrEmpty()) {
                    etCity.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.city)
                }
                if (!vendor!!.vendorData!!.state.isNullOrEmpty()) {
                    etState.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.state)
                }
                if (!vendor!!.vendorData!!.zipcode.isNullOrEmpty()) {
                    etPinCode.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.zipcode)
                }
                if (!vendor!!.vendorData!!.country.isNullOrEmpty()) {
                    etCountry.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.country)
                }
                if (!vendor!!.vendorData!!.websiteUrl.isNullOrEmpty()) {
                    etWebsite.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.websiteUrl)
                }
                if (!vendor!!.vendorData!!.GSTNo.isNullOrEmpty()) {
                    etGST.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.GSTNo)
                }
                if (!vendor!!.vendorData!!.openingBalance.isNullOrEmpty()) {
                    etOpeningBalance.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.openingBalance)
                }
                if (!vendor!!.vendorData!!.creditLimit.isNullOrEmpty()) {
                    etCreditLimit.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.creditLimit)
                }
                if (!vendor!!.vendorData!!.creditPeriod.isNullOrEmpty()) {
                    etCreditPeriod.text = Editable.Factory.getInstance().newEditable(vendor!!.vendorData!!.creditPeriod)
                }

                // The lock box is shown and set from isLocked only when MainActivity.ownerId
                // matches the stored user id. For anyone else the box stays hidden and isLock
                // keeps its false default, which is the value save sends.
                if (MainActivity.ownerId.toString() == sharedPreferences.getString("USER_ID", "0")){
                    cbLock.visibility = View.VISIBLE
                    cbLock.isChecked = vendor!!.vendorData!!.isLocked
                } else {
                    cbLock.visibility = View.GONE
                }

                // Stored tags arrive as one comma-separated string, the format createVendor writes
                // with joinToString, and each part is trimmed into the list. Example: "tea, rice"
                // gives "tea" and "rice".
                if (!vendor!!.vendorData!!.tags.isNullOrEmpty()) {
                    val commaSeparated = vendor!!.vendorData!!.tags!!.split(",")
                    recyclerViewTags.visibility = View.VISIBLE
                    for (i in commaSeparated){
                        stringArrayList.add(i.trim())
                    }
                }

                // Only the proof's file name is kept and its Base64 stays null, which later tells
                // onClick to view the server URL. A name containing ".pdf" shows the PDF icon;
                // anything else loads the URL as an image.
                if (!vendor!!.vendorData!!.taxationIdentityProofUrl.isNullOrEmpty()) {
                    nameTaxId = vendor!!.vendorData!!.taxationIdentityProof
                    if (vendor!!.vendorData!!.taxationIdentityProof!!.contains(".pdf")) {
                        ivTaxId.setImageResource(R.drawable.ic_pdf)
                    } else {
                        Glide.with(this).load(vendor!!.vendorData!!.taxationIdentityProofUrl).into(ivTaxId)
                    }
                }

                // Same handling for the address proof: the name is kept, Base64 stays null, and a
                // ".pdf" name shows the icon.
                if (!vendor!!.vendorData!!.addressProofUrl.isNullOrEmpty()) {
                    nameAddress = vendor!!.vendorData!!.addressProof
                    if (vendor!!.vendorData!!.addressProof!!.contains(".pdf")) {
                        ivAddress.setImageResource(R.drawable.ic_pdf)
                    } else {
                        Glide.with(this).load(vendor!!.vendorData!!.addressProofUrl).into(ivAddress)
                    }
                }

            }
            // This sits outside the success check, so a failed or null response still closes the
            // progress dialog.
            progressDialog.dismiss()
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Viewing a proof does nothing while no name is set. With "pdf" in the name, a local
            // Base64 only shows the PDF icon, and a server copy opens in the web viewer. Otherwise
            // the local Base64 or the server URL is shown as an image.
            R.id.ivTaxId -> {
                if (!nameTaxId.isNullOrEmpty()) {
                    document = "Taxation Identity"
                    if (nameTaxId!!.contains("pdf")) {
                        if (base64TaxId != null) {
                            showPdf()
                        } else if (!vendor!!.vendorData!!.taxationIdentityProofUrl.isNullOrEmpty()) {
                            showPdfFromUrl(vendor!!.vendorData!!.taxationIdentityProofUrl!!)
                        }
                    } else {
                        if (base64TaxId != null) {
                            showBase64(base64TaxId!!)
                        } else if (!vendor!!.vendorData!!.taxationIdentityProofUrl.isNullOrEmpty()) {
                            showImageFromUrl(vendor!!.vendorData!!.taxationIdentityProofUrl!!)
                        }
                    }
                }
            }
            // Edit icons set document first, so the crop result and delete know which slot to
            // fill, then go through the permission check.
            R.id.ivEditTax -> {
                document = "Taxation Identity"
                checkPermissions()
            }
            R.id.ivAddress -> {
                if (!nameAddress.isNullOrEmpty()) {
                    document = "Address"
                    if (nameAddress!!.contains("pdf")) {
                        if (base64Address != null) {
                            showPdf()
                        } else if (!vendor!!.vendorData!!.addressProofUrl.isNullOrEmpty()) {
                            showPdfFromUrl(vendor!!.vendorData!!.addressProofUrl!!)
                        }
                    } else {
                        if (base64Address != null) {
                            showBase64(base64Address!!)
                        } else if (!vendor!!.vendorData!!.addressProofUrl.isNullOrEmpty()) {
                            showImageFromUrl(vendor!!.vendorData!!.addressProofUrl!!)
                        }
                    }
                }
            }
            R.id.ivEditAddress -> {
                document = "Address"
                checkPermissions()
            }
            R.id.btnCancel -> cancelPopup()
            R.id.btnCreateVendor -> {

                // The first entry whose code equals the picker's selection supplies the minimum
                // and maximum lengths used below.
                var index = -1

                for ((i,j) in countryNumbersList!!.sheet1.withIndex()) {
                    if (j.countryCode == countryPickerCP.selectedCountryCode) {
                        index = i
                        break
                    }
                }

                // Checks run in order and stop at the first failure: name, number, country code,
                // then length. The length must lie in the country's inclusive range, so with
                // minimum 7 and maximum 10, only 7 to 10 characters pass.
                if (TextUtils.isEmpty(etVendorName.text)) {
                    etVendorName.error = "Please enter vendor name"
                    etVendorName.requestFocus()
                } else if (TextUtils.isEmpty(etContactNumber.text)) {
                    etContactNumber.error = "Please enter number"
                    etContactNumber.requestFocus()
                } else if (countryPickerCP.selectedCountryCode.isNullOrEmpty()) {
                    Toast.makeText(this, "Please select country code", Toast.LENGTH_SHORT).show()
                } else if (etContactNumber.text!!.length >= countryNumbersList!!.sheet1[index].minimumNumbers && etContactNumber.text!!.length <= countryNumbersList!!.sheet1[index].maximumNumbers) {

                    // addTag runs before createVendor so text still in the deals-in field is saved
                    // as a tag. The progress dialog opened here is closed by the response or error
                    // listener.
                    Utils().hideSoftKeyboard()
                    val utils = Utils()
                    if (utils.verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        addTag()
                        createVendor()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "Please check your Phone number.", Toast.LENGTH_SHORT).show()
                }
            }
            // Selects the profile slot; the crop result then fills logoName and logoBase64.
            R.id.ivEditPic -> {
                document = "Profile"
                checkPermissions()
            }
        }
    }

    /**
     * Opens the picker choice only when camera, read storage and write storage are all granted.
     * Otherwise it asks for all three and continues in onRequestPermissionsResult.
     */
    private fun checkPermissions(){
        val cameraPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
        val readExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granted is 0 and denied is -1, so the sum is 0 only when all three are granted. Example:
        // granted, denied, granted gives 0 - 1 + 0 = -1.
        if (cameraPermission + readExternalStorage + writeExternalStorage == PackageManager.PERMISSION_GRANTED) {
            getImagesPopup()
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_PERMISSION_CODE
                )
            }
        }
    }

    /**
     * Reads the three results in the order checkPermissions requested them, using the same sum
     * rule. Any denial shows a dialog. YES asks again through checkPermissions when a rationale
     * for READ_CONTACTS would be shown, and otherwise opens this app's settings page. NO only
     * shows a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {

                val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To update profile picture please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")
                builder.setPositiveButton("YES") { _, _ ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateVendorActivity, Manifest.permission.READ_CONTACTS)) {
                        checkPermissions()
                    } else {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        // The package URI points the settings screen at this app's details page,
                        // and the flags keep that screen out of the back stack and the recents
                        // list.
                        intent.data = Uri.parse("package:" + applicationContext.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }
                builder.setNegativeButton("No") { _, _ ->
                    Toast.makeText(applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT).show()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Shows a bottom sheet with gallery and camera choices; each choice starts its flow and then
     * dismisses the sheet. The title is the same for proofs and for the profile picture.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)

        // The transparent background lets the layout's own shape show, and bottom gravity with
        // full width and wrapped height makes the dialog sit at the screen's bottom edge.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Choose Profile Picture"

        val lGallery = dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val lCamera = dialog.findViewById<ConstraintLayout>(R.id.clCamera)

        lGallery.setOnClickListener {
            chooseFromGallery()
            dialog.dismiss()
        }

        lCamera.setOnClickListener {
            takeFromCamera()
            dialog.dismiss()
        }
        dialog.show()
    }

    //Check the manifest file. You need to have access to your phone file
    private fun chooseFromGallery() {
        // Goes on to openAlbum only when write storage is granted; otherwise it asks for that
        // permission with request code 1.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            openAlbum()
        }
    }

    private fun openAlbum() {
        // Asks for read storage when it is denied, using the same request code as
        // checkPermissions; otherwise it starts the gallery pick.
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        } else {
            pickImageFromGallery()
        }
    }

    //this piece of code is choosing image from the gallery and then cropping it
    private fun pickImageFromGallery() {
        // Any image type may be picked; the result comes back under PICK_CROP.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_CROP)
    }

    //check the manifest file for permission, to allow app take picture
    private fun takeFromCamera() {
        // Camera output goes to a new empty temp file in the app's own pictures folder, named from
        // the current time in milliseconds, so each shot gets a distinct file.
        val time = Calendar.getInstance()
        val storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val file = File.createTempFile(time.timeInMillis.toString(), ".jpg", storageDirectory)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without a camera app nothing is started, although the temp file has already been
        // created.
        if (intent.resolveActivity(packageManager) != null) {
            imageName = file.name
            // The authority must match a FileProvider declared for packageName + ".files", or
            // getUriForFile throws. A content URI lets the camera app write into the app's private
            // file.
            imageUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.files", file)
            Log.e(TAG, "takeFromCamera: $imageUri" )

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_CROP)

        }
    }

    /**
     * Handles four results: contact pick, camera shot, gallery pick and crop. The camera and
     * gallery results feed the crop screen, and only the crop result writes into a document slot.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (null != data) {
                // The picked contact row supplies the number and display-name columns;
                // getColumnIndexOrThrow throws if either column is missing.
                val cursor = managedQuery(data.data, null, null, null, null)
                cursor.moveToFirst()
                val number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                val name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) )
                // Strips every character that is not a letter, digit or space, then strips the
                // spaces. Example: "+91 98765-43210" becomes "919876543210".
                var pattern = Regex("[^A-Za-z0-9 ]")
                var phoneNumber: String = pattern.replace(number, "").replace(" ", "").trim()
                if (phoneNumber.isNotEmpty()) {

                    var index = -1

                    for ((i,j) in countryNumbersList!!.sheet1.withIndex()) {
                        if (j.countryCode == countryPickerCP.selectedCountryCode) {
                            index = i
                            break
                        }
                    }

                    // A number at least as long as the country's maximum keeps only its last
                    // maximum characters, which drops a leading prefix. With a maximum of 10,
                    // "919876543210" becomes "9876543210"; shorter numbers are kept whole.
                    if (phoneNumber.length >= countryNumbersList!!.sheet1[index].maximumNumbers){
                        etContactNumber.text = Editable.Factory.getInstance().newEditable(phoneNumber.substring(phoneNumber.length - countryNumbersList!!.sheet1[index].maximumNumbers))
                    } else {
                        etContactNumber.text = Editable.Factory.getInstance().newEditable(phoneNumber)
                    }

                }
                // The contact's name replaces the vendor name when present.
                if (!name.isNullOrEmpty()) {
                    etVendorName.text = Editable.Factory.getInstance().newEditable(name)
                }
            }

        } else if (requestCode == TAKE_CROP) {
            // Cancelled shots are ignored; otherwise the file at imageUri, which the camera
            // filled, goes to the crop screen with guidelines and multi-touch turned on.
            if (RESULT_OK == resultCode) {
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setMultiTouchEnabled(true)
                        .start(this)
            }
        } else if (requestCode == PICK_CROP) {
            // The gallery returns the chosen image's URI in data, which the crop screen then
            // loads.
            if (resultCode == RESULT_OK) {
                val link = data!!.data!!
                CropImage.activity(link)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setMultiTouchEnabled(true)
                        .start(this)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A null crop result returns at once, and a cancelled crop changes nothing.
            val result = CropImage.getActivityResult(data) ?: return
            if (resultCode == RESULT_OK){
               // On success the cropped file's name, preview bitmap and Base64 go to the slot
               // named by document; any other value of document leaves every slot as it was.
               when(document) {
                   "Taxation Identity" -> {
                       nameTaxId = Utils().getImageName(this, result.uri)
                       ivTaxId.setImageBitmap(Utils().getBitmap(this, result.uri))
                       base64TaxId = encodeFileToBase64Binary(result.uri)
                   }
                   "Address" -> {
                       nameAddress = Utils().getImageName(this, result.uri)
                       ivAddress.setImageBitmap(Utils().getBitmap(this, result.uri))
                       base64Address = encodeFileToBase64Binary(result.uri)
                   }
                   "Profile" -> {
                       logoName = Utils().getImageName(this, result.uri)
                       iv_profile.setImageBitmap(Utils().getBitmap(this, result.uri))
                       logoBase64 = encodeFileToBase64Binary(result.uri)
                   }
               }
            }
        }

    }

    /**
     * Reads the cropped file whole and returns it as Base64 without line breaks, the form the save
     * request sends. The buffer size comes from the file length at the URI's path. The loop keeps
     * reading because a single read may return fewer bytes than asked, and it stops at -1. IO
     * errors are printed, and the buffer read so far is still encoded.
     */
    private fun encodeFileToBase64Binary(uri: Uri?): String {
        val inputStream: InputStream
        val file = File(uri!!.path!!)
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        try {
            inputStream = BufferedInputStream(contentResolver.openInputStream(uri))
            var offset = 0
            while (offset < bytes.size) {
                val count = inputStream.read(bytes, offset, bytes.size - offset)
                if (count == -1) break
                offset += count
            }
            inputStream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Builds the shared full-screen viewer once, with close, delete, image, web view and progress
     * bar; each show method chooses which of these are visible before showing it.
     */
    private fun imageDialog() {
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)

        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBigImage = imageDialog.findViewById(R.id.ivImage)
        val ivClose = imageDialog.findViewById<ImageView>(R.id.ivClose)
        ivDelete = imageDialog.findViewById(R.id.ivDelete)
        webView = imageDialog.findViewById(R.id.webView)
        progressBar = imageDialog.findViewById(R.id.progressBar)

        ivClose.setOnClickListener {
            imageDialog.dismiss()
        }

        // Delete resets the slot named by document to the help icon and clears its name and
        // Base64, so the save request leaves that proof out. For "Profile" it only closes the
        // dialog.
        ivDelete.setOnClickListener {
            if (document == "Taxation Identity") {
                ivTaxId.setImageResource(R.drawable.ic_help)
                nameTaxId = null
                base64TaxId = null
            } else if (document == "Address") {
                ivAddress.setImageResource(R.drawable.ic_help)
                nameAddress = null
                base64Address = null
            }
            imageDialog.dismiss()
        }
    }

    /**
     * For a PDF picked in this session no preview is rendered; the viewer shows only the PDF icon.
     */
    private fun showPdf() {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivBigImage.setImageResource(R.drawable.ic_pdf)
    }

    /**
     * Loads the server PDF inside an embedded online document viewer, passing the file URL as a
     * query parameter. The progress bar stays up until the first page finishes.
     */
    private fun showPdfFromUrl(url: String) {
        progressBar.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        imageDialog.show()

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (progressBar.visibility == View.VISIBLE) {
                    progressBar!!.visibility = View.GONE
                }
            }

            // Every link followed inside the viewer is routed back through the same viewer with
            // that link's URL, and returning true stops the WebView from loading the link
            // directly.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view!!.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
                return true
            }

            // Load errors appear as a toast with the error description, and the dialog stays open.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Toast.makeText(this@CreateUpdateVendorActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
    }
    /**
     * Decodes the session's Base64 back into a bitmap, the reverse of encodeFileToBase64Binary,
     * and shows the delete button for this case.
     */
    private fun showBase64(base64: String) {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivDelete.visibility = View.VISIBLE
        val imageBytes = Base64.decode(base64.toByteArray(),Base64.DEFAULT)
        val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        ivBigImage.setImageBitmap(decodedImage)
    }

    /**
     * Server images load through Glide into the large view; the web view and progress bar are
     * hidden because they belong to the PDF path.
     */
    private fun showImageFromUrl(url: String) {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        Glide.with(applicationContext).load(url).into(ivBigImage)
    }

    /**
     * Builds one flat string map from the form and posts it as JSON. The response listener reads
     * IsSuccess and Message, shows the message, and closes the form only on success.
     */
    private fun createVendor() {
        // joinToString puts ", " between tags, which getVendorDetails later splits on the comma
        // and trims; VendorTagTrim is passed as the transform for each tag.
        val tagString: String = stringArrayList.joinToString(transform = VendorTagTrim)
        val data = HashMap<String, String>()

        // VendorId is 0 in create mode and the loaded id in edit mode; the endpoint is the same
        // for both.
        data["VendorId"] = vendorId.toString()
        data["AccountId"] = MainActivity.mainAccountId
        data["VendorName"] = etVendorName.text.toString()
        // Optional keys are added only when set. Empty tags and an unchanged picture are left out,
        // and proof names and Base64 only when non-null, so a proof loaded from the server sends
        // its name without content.
        if (tagString.isNotEmpty()) {
            data["Tags"] = tagString
        }
        if (!logoName.isNullOrEmpty()) {
            data["DefaultPicture"] = logoName!!
        }
        if (!logoBase64.isNullOrEmpty()) {
            data["DefaultPictureBase64"] = logoBase64!!
        }
        if (nameTaxId != null) {
            data["TaxationIdentityProof"] = nameTaxId!!
        }
        if (base64TaxId != null) {
            data["TaxationIdentityProofBase64"] = base64TaxId!!
        }
        if (nameAddress != null) {
            data["AddressProof"] = nameAddress!!
        }
        if (base64Address != null) {
            data["AddressProofBase64"] = base64Address!!
        }

        // Text fields are always sent, as empty strings when blank, including the hidden balance
        // and credit fields.
        data["ContactPerson"] = etContactPerson.text.toString()
        // Both country codes get a "+" prefix and come from separate pickers for the contact
        // number and the WhatsApp number.
        data["CountryCode"] = "+" + countryPickerCP.selectedCountryCode
        data["MobileNo"] = etContactNumber.text.toString()
        data["WhatsappCountryCode"] = "+" + countryPickerWP.selectedCountryCode
        data["WhatsappContact"] = etWhatsappContact.text.toString()
        data["Email"] = etEmail.text.toString()
        data["Address"] = etAddress.text.toString()
        data["City"] = etCity.text.toString()
        data["State"] = etState.text.toString()
        data["Zipcode"] = etPinCode.text.toString()
        data["Country"] = etCountry.text.toString()
        data["WebsiteUrl"] = etWebsite.text.toString()
        data["GSTNo"] = etGST.text.toString()
        data["OpeningBalance"] = etOpeningBalance.text.toString()
        data["CreditLimit"] = etCreditLimit.text.toString()
        data["CreditPeriod"] = etCreditPeriod.text.toString()
        data["IsLocked"] = isLock.toString()
        data["SubmittedOn"] = Utils().getCurrentDateTime()

        // The submitter is the stored user id, or "0" when none is stored.
        data["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()

        val json = JSONObject(data)
        Log.e(TAG, "createVendor: $json")
        val createVendorRequest = JsonObjectRequest(Request.Method.POST, "${VolleyRequestService.BASE_URL}Vendors/AddUpdateVendor", json, Response.Listener<JSONObject> {
            val response = JSONObject(it.toString())
            val success = response.getBoolean("IsSuccess")
            // Success closes the activity after the toast; failure keeps the form open and shows
            // the server message.
            if (success){
                Toast.makeText(this, response.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
                finish()
            } else {
                progressDialog.dismiss()
                Toast.makeText(this, response.getString("Message"), Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            // Network errors and timeouts land here; they close the progress dialog and show the
            // error text.
            Log.e(TAG, "createVendor: $it")
            progressDialog.dismiss()
            Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
        })

        // The request waits 6000 ms and is sent only once, because a resent POST could create
        // the same vendor again.
        createVendorRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes through the shared queue from VolleySingleton rather than
        // apiController.
        VolleySingleton.getInstance(this).addToRequestQueue(createVendorRequest)

    }

    /**
     * Asks for confirmation before leaving. The dialog cannot be dismissed by back or outside
     * taps; YES finishes without saving and NO only closes the dialog.
     */
    private fun cancelPopup() {
        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ -> finish() }
                .setNegativeButton(R.string.no) { dialogInterface, _ -> dialogInterface.dismiss() }
        alertDialog.show()
    }
}
