/*
 * Runs one screen that creates a customer when launched without a customerId extra, and otherwise
 * loads that customer from the server and edits it. Form fields, a contact-picker shortcut and
 * country-specific phone length rules feed createCustomer, which posts everything as one JSON
 * object. Three image slots (profile picture, tax identity proof and address proof) share one
 * pipeline. The document field records the slot, then permissions, a camera-or-gallery sheet, the
 * crop activity and onActivityResult fill that slot's name and Base64 pair. A single reusable
 * dialog previews a slot's image or PDF and can clear the proof slots.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Activity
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
import android.text.Editable
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.CountryNumbers
import com.solvotor.extam.data.CustomerData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_create_update_customer.*

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as its own click listener: onClick dispatches on the view id for the proof thumbnails, the
 * edit icons and both buttons.
 */
class CreateUpdateCustomerActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG: String = "CreateUpdateCustomerActivity"
    /**
     * VolleyController wraps this service and is used only by getCustomerDetails; createCustomer
     * builds and queues its own request.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Zero means create mode. Any other value comes from the launching intent and switches on the
     * update labels and the initial fetch.
     */
    private var customerId: Int = 0
    private lateinit var progressDialog: Dialog
    /**
     * Set only by a successful getCustomerDetails. onClick dereferences it only on paths where the
     * proof name came from that fetch.
     */
    private var customer: CustomerData? = null
    /**
     * Request code for the contact picker result handled in onActivityResult.
     */
    private val REQUEST_CODE: Int = 909
    /**
     * Shared by the three-permission request in checkPermissions and the read request in
     * openAlbum. onRequestPermissionsResult reacts only to this code.
     */
    private val REQUEST_PERMISSION_CODE: Int = 111
    /**
     * TAKE_CROP and PICK_CROP mark camera and gallery results. Both continue into the crop
     * activity rather than using the image directly.
     */
    private val TAKE_CROP = 303
    private val PICK_CROP = 404
    /**
     * Set by takeFromCamera just before the camera launches. The TAKE_CROP branch reads it, so the
     * two steps rely on the same value.
     */
    private lateinit var imageUri: Uri
    /**
     * Each slot is a name and Base64 pair. A name without Base64 means the file is the one already
     * stored on the server; both set means a newly cropped image waiting to be sent.
     */
    private var logoName: String? = null
    private var logoBase64: String? = null
    private var nameTaxId: String? = null
    private var nameAddress: String? = null
    private var base64Address: String? = null
    private var base64TaxId: String? = null
    /**
     * Built once by imageDialog in onCreate and reused by every preview method, which only toggles
     * child visibility before showing it.
     */
    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Names the slot being edited or previewed: Profile, Address or Taxation Identity. Crop
     * results and the preview's delete button both act on whichever value it holds last.
     */
    private var document: String? = null
    private lateinit var imageName: String
    /**
     * Per-country minimum and maximum phone lengths parsed from country.json. They are used to
     * validate the contact number and to trim picked numbers.
     */
    private var countryNumbersList: CountryNumbers? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_customer)

        if (intent != null) {
            intent.getIntExtra("customerId", 0)
            // A missing extra yields 0, so the screen falls back to create mode.
            customerId = intent.getIntExtra("customerId", 0)
        }

        // The toolbar title and the submit button label both follow the mode.
        if (customerId == 0) {
            toolbar.title = getString(R.string.create_customer)
            btnCreateCustomer.text = getString(R.string.create_customer)
        } else {
            toolbar.title = getString(R.string.update_customer)
            btnCreateCustomer.text = getString(R.string.update_customer)
        }

        toolbar.setTitleTextColor(getResources().getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)

        //setting toolbar
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // USER_DATA preferences supply USER_ID, which createCustomer sends as SubmittedBy.
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Created before getCustomerDetails runs, since that method shows it immediately.
        progressDialog = Utils.progressDialog(this)
        // Checking the box mirrors the contact number into the WhatsApp field, but only if the
        // number is non-empty and at least 8 characters long. Otherwise it shows an error and
        // unchecks itself, which fires this listener again with false. Unchecking clears the
        // WhatsApp field.
        cbContact.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                if(TextUtils.isEmpty(etContactNumber.text)){
                    etContactNumber.setError("Please enter Contact Number")
                    etContactNumber.requestFocus()
                    cbContact.isChecked = false
                }else{
                    // Example: 1234567 has 7 characters, so the box is refused; 12345678 passes.
                    if(etContactNumber.text!!.length < 8){
                        etContactNumber.setError("Contact Number more then 8 digits")
                        etContactNumber.requestFocus()
                        cbContact.isChecked = false
                    }else{
                        etWhatsappContact.setText(Editable.Factory.getInstance().newEditable(etContactNumber.text))
                        etWhatsappContact.requestFocus()
                    }
                }
            }else{
                if (!TextUtils.isEmpty(etWhatsappContact.text)) {
                    etWhatsappContact.text!!.clear()
                    etWhatsappContact.requestFocus()
                }
            }
        }
        // Only update mode fetches the stored customer to prefill the form.
        if(customerId != 0)
            getCustomerDetails()
        // The preview dialog is prepared now so click handlers can show it later without
        // rebuilding it.
        imageDialog()
        val utils = Utils()
        // country.json from assets is parsed with Gson into CountryNumbers. The btnCreateCustomer
        // check and the contact-picker result both dereference it with !!.
        val  jsonData = utils.assetsJsonFile("country.json",this)
        val gson = Gson()
        countryNumbersList = gson.fromJson(jsonData,CountryNumbers::class.java)
        //pick a phone number from the contacts
        tilContactNumber.setEndIconOnClickListener {
            // Picking from the phone_v2 directory returns a single phone data row, whose URI
            // onActivityResult queries under REQUEST_CODE.
            val uri = Uri.parse("content://contacts")
            val intent = Intent(Intent.ACTION_PICK, uri)
            intent.type = "vnd.android.cursor.dir/phone_v2"
            startActivityForResult(intent, REQUEST_CODE)
        }

        ivTaxId.setOnClickListener(this)
        ivEditTax.setOnClickListener(this)
        ivAddress.setOnClickListener(this)
        ivEditAddress.setOnClickListener(this)
        ivEditPic.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreateCustomer.setOnClickListener(this)
    }

    /**
     * Fetches the customer named by customerId and copies its non-empty fields into the form,
     * leaving the fields the server sent empty untouched. The spinner shown here is dismissed at
     * the end of the callback, whatever the response.
     */
    private fun getCustomerDetails(){
        progressDialog.show()
        val volleyUrl = "Customers/getCustomer/?customerId=$customerId"
        apiController.get(volleyUrl, applicationContext) { response ->
            if (response != null && response.has("IsSuccess")) {
                val success = response.getBoolean("IsSuccess")
                if (success) {
                    val gson = Gson()
                    // The whole response is mapped to CustomerData. The editable record is its
                    // nested customerData.
                    customer = gson.fromJson(response.toString(),CustomerData::class.java)
                    val customerData = customer!!.customerData
                    Glide.with(this).load(customerData!!.defaultPictureUrl).into(iv_profile)
                    etCustomerName.setText(Editable.Factory.getInstance().newEditable(customerData.customerName))
                    if(!customerData.contactPerson.isNullOrEmpty())
                        etContactPerson.setText(Editable.Factory.getInstance().newEditable(customerData.contactPerson))
                    if(!customerData.contactNo.isNullOrEmpty())
                        etContactNumber.setText(Editable.Factory.getInstance().newEditable(customerData.contactNo))
                    if(!customerData.whatsappContact.isNullOrEmpty())
                        etWhatsappContact.setText(Editable.Factory.getInstance().newEditable(customerData.whatsappContact))
                    if(!customerData.email.isNullOrEmpty())
                        etEmail.setText(Editable.Factory.getInstance().newEditable(customerData.email))
                    if(!customerData.address.isNullOrEmpty())
                        etAddress.setText(Editable.Factory.getInstance().newEditable(customerData.address))
                    if(!customerData.city.isNullOrEmpty())
                        etCity.setText(Editable.Factory.getInstance().newEditable(customerData.city))
                    if(!customerData.state.isNullOrEmpty())
                        etState.setText(Editable.Factory.getInstance().newEditable(customerData.state))
                    if(!customerData.zipcode.isNullOrEmpty())
                        etPinCode.setText(Editable.Factory.getInstance().newEditable(customerData.zipcode))
                    if(!customerData.country.isNullOrEmpty())
                        etCountry.setText(Editable.Factory.getInstance().newEditable(customerData.country))
                    // A stored proof sets only the name and not the Base64, so onClick later
                    // previews it from the URL. A name containing .pdf gets the PDF icon, for
                    // example invoice.pdf, while a name such as id.jpg is loaded from its URL into
                    // the thumbnail.
                    if(!customerData.taxationIdentityProofUrl.isNullOrEmpty()){
                        nameTaxId = customerData.taxationIdentityProof
                        if (customerData.taxationIdentityProof!!.contains(".pdf")) {
                            ivTaxId!!.setImageResource(R.drawable.ic_pdf)
                        } else {
                            Glide.with(this).load(customerData.taxationIdentityProofUrl).into(ivTaxId!!)
                        }
                    }

                    // The same rule as the tax proof, applied to the address proof slot.
                    if(!customerData.addressProofUrl.isNullOrEmpty()){
                        nameAddress = customerData.addressProof
                        if (customerData.addressProof!!.contains(".pdf")) {
                            ivAddress!!.setImageResource(R.drawable.ic_pdf)
                        } else {
                            Glide.with(this).load(customerData.addressProofUrl).into(ivAddress!!)
                        }
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * The proof thumbnails open previews. The edit icons start the image pipeline for a slot. The
     * two buttons cancel or submit the form.
     */
    override fun onClick(p0: View?) {
        when (p0!!.id) {
            // With no name the slot is empty and the tap does nothing. document is set so the
            // delete button in the preview clears this slot. A locally cropped file is shown from
            // its Base64; otherwise the server URL is used. customer is non-null on that path,
            // because crop results always set Base64 together with the name and delete clears
            // both.
            R.id.ivTaxId -> {
                if (nameTaxId.isNullOrEmpty()) return
                document = "Taxation Identity"
                // A name containing pdf takes the PDF path: showPdf for a local file, or the
                // online viewer for the stored URL.
                if (nameTaxId!!.contains("pdf")) {
                    if (base64TaxId != null) {
                        showPdf()
                    } else {
                        val customerData = customer!!.customerData
                        if (!customerData!!.taxationIdentityProofUrl.isNullOrEmpty()) {
                            showPdfFromUrl(customerData.taxationIdentityProofUrl)
                        }
                    }
                } else {
                    if (base64TaxId != null) {
                        showBase64(base64TaxId)
                    } else {
                        val customerData = customer!!.customerData
                        if (!customerData!!.taxationIdentityProofUrl.isNullOrEmpty()) {
                            showImageFromUrl(customerData.taxationIdentityProofUrl!!)
                        }
                    }
                }
            }
            // Edit icons only record the target slot. The crop result later lands in that slot
            // through onActivityResult.
            R.id.ivEditTax -> {
                document = "Taxation Identity"
                checkPermissions()
            }
            // Mirrors the tax proof branch for the address slot.
            R.id.ivAddress -> {
                if (nameAddress.isNullOrEmpty()) return
                document = "Address"
                if (nameAddress!!.contains("pdf")) {
                    if (base64Address != null) {
                        showPdf()
                    } else {
                        val customerData = customer!!.customerData
                        if (!customerData!!.addressProofUrl.isNullOrEmpty()) {
                            showPdfFromUrl(customerData.addressProofUrl)
                        }
                    }
                } else {
                    if (base64Address != null) {
                        showBase64(base64Address)
                    } else {
                        val customerData = customer!!.customerData
                        if (!customerData!!.addressProofUrl.isNullOrEmpty()) {
                            showImageFromUrl(customerData.addressProofUrl!!)
                        }
                    }
                }
            }
            R.id.ivEditAddress -> {
                document = "Address"
                checkPermissions()
            }
            R.id.btnCancel -> {
                cancelPopup()
            }
            // Validates the name, then checks the phone length against the selected country's
            // range from country.json. Example: with a minimum and maximum of 10, a 9-digit number
            // shows the phone toast and a 10-digit number proceeds. The spinner shown here is
            // dismissed by createCustomer's callbacks.
            R.id.btnCreateCustomer -> {
                val pickContryCode = countryPickerCP.selectedCountryCode
                // indexOfFirst finds the country.json entry whose countryCode equals the picker's
                // selected code.
                val countryIndex = countryNumbersList!!.sheet1?.indexOfFirst { it.countryCode == pickContryCode }
                if (TextUtils.isEmpty(etCustomerName.text)){
                    etCustomerName.setError("Please enter customer name")
                    etCustomerName.requestFocus()
                    return
                }
                if (!countryPickerCP.selectedCountryCode.isNullOrEmpty()) {
                    if (etContactNumber.text!!.length >= countryNumbersList!!.sheet1?.get(countryIndex!!)!!.minimumNumbers && etContactNumber.text!!.length <= countryNumbersList!!.sheet1!![countryIndex!!].maximumNumbers){
                        Utils().hideSoftKeyboard()
                        val utils = Utils()
                        // Without a network the request is never built, and a toast explains why.
                        if (utils.verifyAvailableNetwork(applicationContext)) {
                            progressDialog.show()
                            createCustomer()
                        } else {
                            progressDialog.dismiss()
                            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(this,"Please check your Phone number.",Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this,"Please select country code",Toast.LENGTH_SHORT).show()
                }


            }
            // Profile uses the same pipeline, but the preview dialog's delete button has no branch
            // for it.
            R.id.ivEditPic -> {
                document = "Profile"
                checkPermissions()
            }
        }
    }
    /**
     * Opens the camera-or-gallery sheet when camera, read storage and write storage are all
     * granted; otherwise it requests all three. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is
     * -1, so the sum equals 0 only when every one is granted, and a single denial makes it -1.
     */
    private fun checkPermissions(){
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Both branches issue the same request. The answer comes back through
            // onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            }
        } else {
            getImagesPopup()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only REQUEST_PERMISSION_CODE results are handled; any other code falls through with no
        // action.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // The same sum rule as checkPermissions: the total of the first three results is 0
            // only if all of them are granted.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                val builder =
                    AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage(
                    "To update profile picture please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device."
                )
                // YES restarts the request when the system would show a READ_CONTACTS rationale.
                // Otherwise it opens this app's details page in system settings, so the user can
                // grant access there.
                builder.setPositiveButton("YES") { dialog, which ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        val intent1 = Intent()
                        intent1.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        intent1.addCategory(Intent.CATEGORY_DEFAULT)
                        intent1.data = Uri.parse(
                            "package:" + applicationContext.packageName
                        )
                        // The flags launch the settings page in its own task and keep it out of
                        // the back stack and the recents list.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent1)
                    }
                }
                // Declining only shows a toast, and the slot stays unchanged.
                builder.setNegativeButton("No") { dialog, which ->
                    Toast.makeText(
                        applicationContext,
                        "You can't add image in account.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

    /**
     * A full-width dialog pinned to the bottom with a transparent background. Each option starts
     * its flow and then dismisses the sheet.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()!!.setGravity(Gravity.BOTTOM);
        dialog.getWindow()!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText("Choose Profile Picture")
        val clGallery = dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = dialog.findViewById<ConstraintLayout>(R.id.clCamera)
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
     * Requires write storage, then openAlbum requires read storage, before pickImageFromGallery
     * runs. A missing permission triggers a request instead of opening the picker.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            //申请WRITE_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        } else {
            openAlbum()
        }
    }

    private fun openAlbum() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_DENIED
        ) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        } else {
            pickImageFromGallery()
        }
    }

    /**
     * Any image type can be picked, and the result returns under PICK_CROP.
     */
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_CROP)
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory, with the current epoch
     * millis as its prefix, and hands the camera a FileProvider URI to write into. The authority
     * packageName + .files must match a FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    private fun takeFromCamera() {
        val cal = Calendar.getInstance()
        val file = File.createTempFile(
            cal.timeInMillis.toString(),
            ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves, nothing launches and the temp file stays empty.
        if (intent.resolveActivity(packageManager) != null) {
            imageName = file.getName()
            imageUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".files",
                file
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_CROP)
        }
    }

    /**
     * Routes four results: a picked contact fills the phone and name fields, camera and gallery
     * images go on to the cropper, and the crop result fills the slot named by document.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            // A cancelled pick returns null data and is skipped.
            if (data != null) {
                // Get the URI and query the content provider for the phone number
                val contactUri = data.data
                // The picked URI points at one phone row, so the first row holds both the number
                // and the contact's display name.
                val cursor = managedQuery(contactUri, null, null, null, null)
                // Move to the picked contact
                cursor.moveToFirst()
                // Retrieve the phone number from the NUMBER column
                val columnIndex =
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val number = cursor.getString(columnIndex)
                val columnName =
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val name = cursor.getString(columnName)
                // Strips everything except letters, digits and spaces, then removes the spaces.
                // Example: +1 (555) 123-4567 becomes 15551234567.
                val mobileNumber = number.replace(Regex("[^A-Za-z0-9 ]"), "")
                    .replace(" ", "").trim()

                if (mobileNumber.isNotEmpty()) {
                    val pickContryCode = countryPickerCP.selectedCountryCode
                    val countryIndex = countryNumbersList!!.sheet1?.indexOfFirst { it.countryCode == pickContryCode }
                    // A number at or over the selected country's maximum keeps only its last
                    // maximum characters, which drops a leading prefix. Example: with a maximum of
                    // 10, 15551234567 (11 characters) becomes 5551234567.
                    if (mobileNumber.length >= countryNumbersList!!.sheet1?.get(countryIndex!!)!!.maximumNumbers){
                        etContactNumber.setText(Editable.Factory.getInstance().newEditable(mobileNumber.substring(mobileNumber.length - countryNumbersList!!.sheet1!![countryIndex!!].maximumNumbers)))
                    }else{
                        etContactNumber.setText(Editable.Factory.getInstance().newEditable(mobileNumber))
                    }

                }
                // The contact's name replaces whatever customer name was typed.
                if (!name.isNullOrEmpty()) {
                    etCustomerName.setText(Editable.Factory.getInstance().newEditable(name))
                }
            }
        }else if (requestCode == TAKE_CROP) {
            // Camera result: the photo sits at imageUri, which goes to the cropper. A cancelled
            // capture leaves the slot unchanged.
            if (resultCode == Activity.RESULT_OK) {
                CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }
        } else if (requestCode == PICK_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // Gallery result: the picked content URI goes to the cropper.
                CropImage.activity(data!!.data!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A missing crop result ends handling. On success, the document slot decides which
            // name, thumbnail and Base64 are replaced.
            val result = CropImage.getActivityResult(data) ?: return
            if (resultCode == Activity.RESULT_OK) {
                if (document != null) {
                    when (document) {
                        "Profile" -> {
                            logoName = Utils().getImageName(this, result.uri)
                            iv_profile.setImageBitmap(Utils().getBitmap(this, result.uri))
                            logoBase64 = encodeFileToBase64Binary(result.uri)
                        }
                        "Address" -> {
                            nameAddress = Utils().getImageName(this, result.uri)
                            ivAddress!!.setImageBitmap(Utils().getBitmap(this, result.uri))
                            base64Address = encodeFileToBase64Binary(result.uri)
                        }
                        "Taxation Identity" -> {
                            nameTaxId = Utils().getImageName(this, result.uri)
                            ivTaxId!!.setImageBitmap(Utils().getBitmap(this, result.uri))
                            base64TaxId = encodeFileToBase64Binary(result.uri)
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the cropped file into a buffer sized from the length of the file at the URI's path,
     * and returns it Base64 encoded on one line (NO_WRAP). The loop repeats reads because one read
     * may return fewer bytes than requested, and -1 ends it early.
     */
    private fun encodeFileToBase64Binary(uri: Uri?): String {
        val size = File(uri!!.path).length().toInt()
        val bytes = ByteArray(size)
        try {
            val buf = BufferedInputStream(contentResolver.openInputStream(uri))

            var offset = 0
            while (offset < bytes.size) {
                val count = buf.read(bytes, offset, bytes.size - offset)
                if (count == -1) break
                offset += count
            }
            buf.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // When a read fails, the error is printed and the buffer is encoded as it stands.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Builds the full-screen preview once. Its views are kept in fields so the show methods can
     * switch between image and web content.
     */
    private fun imageDialog() {
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        imageDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.getWindow()!!
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBigImage = imageDialog.findViewById<View>(R.id.ivImage) as ImageView
        val ivClose = imageDialog.findViewById<View>(R.id.ivClose) as ImageView
        ivDelete = imageDialog.findViewById<View>(R.id.ivDelete) as ImageView
        webView = imageDialog.findViewById<View>(R.id.webView) as WebView
        progressBar = imageDialog.findViewById<View>(R.id.progressBar) as ProgressBar

        ivClose.setOnClickListener { imageDialog.dismiss() }
        // Delete empties the slot named by document: it resets the thumbnail to the help icon and
        // clears both name and Base64, so createCustomer omits that slot.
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
     * A locally picked PDF is not rendered. The preview just shows the PDF icon, with the web view
     * and spinner hidden.
     */
    private fun showPdf() {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivBigImage.setImageResource(R.drawable.ic_pdf)
    }

    /**
     * Renders the stored PDF through Google's embedded document viewer in the dialog's WebView,
     * with the spinner visible until a page finishes loading.
     */
    private fun showPdfFromUrl(url: String?) {
        progressBar.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        imageDialog.show()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Any link followed inside the viewer is wrapped in the viewer URL again and loaded
            // there. Returning true stops the WebView from loading the raw link itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (progressBar.visibility == View.VISIBLE) {
                    progressBar.visibility = View.GONE
                }
            }

            // Load errors reported through this overload are shown as a toast with their
            // description.
            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String, failingUrl: String
            ) {
                Toast.makeText(this@CreateUpdateCustomerActivity, "Error:$description", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        val url1 = "https://drive.google.com/viewerng/viewer?embedded=true&url=$url"
        webView.loadUrl(url1)
    }

    /**
     * Shows an in-memory slot image and reveals the delete button. Decoding uses the Base64
     * DEFAULT flags, and BitmapFactory returns null for bytes that are not an image, which leaves
     * the preview blank.
     */
    private fun showBase64(base64: String?) {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivDelete.visibility = View.VISIBLE
        val imageBytes = Base64.decode(base64!!.toByteArray(),0)
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        ivBigImage.setImageBitmap(bitmap)
    }

    /**
     * Shows a stored image from its URL through Glide, with the web content hidden.
     */
    private fun showImageFromUrl(url: String) {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        Glide.with(applicationContext).load(url).into(ivBigImage)
    }

    /**
     * Posts the whole form as one JSON object to AddUpdateCustomer. CustomerId is 0 in create mode
     * and the loaded id in update mode. Image fields are added only when their slot holds a value,
     * so an update without a new image sends no image keys for that slot.
     */
    private fun createCustomer(){
        val map: HashMap<String, String> = HashMap()
        map["CustomerId"] = customerId.toString()
        map["AccountId"] = MainActivity.mainAccountId
        map["CustomerName"] = etCustomerName.text.toString()
        map["ContactPerson"] = etContactPerson.text.toString()
        // The picker codes come without a plus sign, so one is prefixed; for example, 91 is sent
        // as +91.
        map["CountryCode"] = "+"+countryPickerCP.selectedCountryCode
        map["ContactNo"] = etContactNumber.text.toString()
        map["WhatsappCountryCode"] = "+"+countryPickerWP.selectedCountryCode
        map["WhatsappContact"] = etWhatsappContact.text.toString()
        map["Email"] = etEmail.text.toString()
        if(!logoName.isNullOrEmpty())
            map["DefaultPicture"] = logoName!!
        if(!logoBase64.isNullOrEmpty())
            map["DefaultPictureBase64"] = logoBase64!!
        if(nameTaxId != null)
            map["TaxationIdentityProof"] = nameTaxId!!
        if(base64TaxId != null)
            map["TaxationIdentityProofBase64"] = base64TaxId!!
        if(nameAddress !=null)
            map["AddressProof"] = nameAddress!!
        if(base64Address != null)
            map["AddressProofBase64"] = base64Address!!
        map["Address"] = etAddress.text.toString()
        map["City"] = etCity.text.toString()
        map["State"] = etState.text.toString()
        // Status is always sent as 1.
        map["Status"] = "1"
        map["Zipcode"] = etPinCode.text.toString()
        map["Country"] = etCountry.text.toString()
        map["SubmittedOn"] = Utils().getCurrentDateTime()
        // Falls back to 0 when no USER_ID is stored.
        map["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        val jsonFormat = JSONObject(map)
        // Built from BASE_URL directly, unlike getCustomerDetails, which passes a relative path to
        // VolleyController.
        val volleyUrl = "${VolleyRequestService.BASE_URL}Customers/AddUpdateCustomer"
        // On IsSuccess true, the server's Message is toasted and the screen closes. On false, the
        // message is toasted and the form stays open. A network error only dismisses the spinner.
        // getBoolean and getString throw JSONException if their keys are absent.
        val request = JsonObjectRequest(Request.Method.POST, volleyUrl,
            jsonFormat, { response ->
                val success = JSONObject(response.toString())
                if (success.getBoolean("IsSuccess")) {
                    Toast.makeText(this, success.getString("Message"), Toast.LENGTH_SHORT)
                        .show()
                    progressDialog.dismiss()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, success.getString("Message"), Toast.LENGTH_SHORT)
                        .show()
                }

            }, { error ->
                progressDialog.dismiss()
            })
        // A 6000 ms timeout with no retries gives a single attempt, so the create or update POST
        // is never sent twice.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Queued on the shared singleton queue, so the callbacks run after this method returns.
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }


    /**
     * A confirmation that cannot be dismissed by tapping outside it or pressing back. Yes closes
     * the screen and discards unsaved input; No just closes the dialog.
     */
    private fun cancelPopup(){
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                finish()
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }
}
