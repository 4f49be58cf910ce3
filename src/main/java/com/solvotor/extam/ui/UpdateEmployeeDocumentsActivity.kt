/*
 * Lets a user view, replace or delete eleven employee document slots and send them all to the
 * server in one JSON request. Each slot is a pair of fields, a file name and an optional Base64
 * payload. The pair is seeded from the employee parcelled into the launching intent and
 * overwritten when the user picks a new file. Picking runs a permission check, a chooser dialog,
 * then a gallery, camera or PDF intent; the results arrive in onActivityResult, and images go
 * through a cropping activity first. The shared document field names the slot being worked on, so
 * it must be set before any pick or preview, and it survives recreation through the saved instance
 * state. A confirmChanges flag, set by edits, picks and deletions, makes back and toolbar
 * navigation ask before leaving.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_update_employee_documents.*

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as the single click listener for every thumbnail, edit icon and button, and dispatches on
 * view id in onClick.
 */
class UpdateEmployeeDocumentsActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "UpdateEmployeeDocumentsActivity"
    /**
     * Blocking progress dialog: updateDocs shows it before the request, and both the success and
     * error callbacks of updateDocuments dismiss it.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Opened in onCreate from the private USER_DATA file; it is only read in updateDocuments, for
     * the USER_ID sent as SubmittedBy.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Employee parcelled into the launching intent under "data". When the extra is missing this is
     * null, getProfile is skipped, and no slot starts with a server file.
     */
    private var employeeDataList: EmployeeDataList? = null
    /**
     * Dirty flag set by non-empty title edits, by deletions in the preview dialog and by every
     * returning activity result. Nothing clears it, so once it is true, back and toolbar
     * navigation always go through saveChangesPopup.
     */
    private var confirmChanges = false

    /**
     * Each slot below is a name/Base64 pair. A set name with a null Base64 means the slot shows a
     * file already on the server, loaded by getProfile. Both set means a newly picked file to
     * upload, and both null means the slot is empty or deleted. onClick, the delete handler and
     * updateDocuments all rely on this: previews use the server URL only while the Base64 is null,
     * and uploads send only the non-null members.
     */
    private var base64TaxId: String? = null
    private var nameTaxId: String? = null
    private var base64Address: String? = null
    private var nameAddress: String? = null
    private var base64Driving: String? = null
    private var nameDriving: String? = null
    private var base64Other: String? = null
    private var nameOther: String? = null
    private var base64Edu10: String? = null
    private var nameEdu10: String? = null
    private var base64Edu12: String? = null
    private var nameEdu12: String? = null
    private var base64EduDiploma: String? = null
    private var nameEduDiploma: String? = null
    private var base64EduGraduate: String? = null
    private var nameEduGraduate: String? = null
    private var base64EduPostGraduate: String? = null
    private var nameEduPostGraduate: String? = null
    private var base64EduHigherGraduate: String? = null
    private var nameEduHigherGraduate: String? = null
    private var base64EduOther: String? = null
    private var nameEduOther: String? = null

    /**
     * Request codes are matched in onActivityResult and onRequestPermissionsResult, so each must
     * differ from the others and from the cropper's code used for AFTER_CROP.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val CHOOSE_IMAGE = 101
    private val CLICK_IMAGE = 202
    /**
     * The cropping activity reports back under the library's own request code, so cropped results
     * are matched against that code rather than a local number.
     */
    private val AFTER_CROP = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
    private val CHOOSE_PDF = 303
    /**
     * Label of the slot being previewed, picked or deleted. It must equal one of the eleven
     * strings matched in the when blocks of the delete handler and onActivityResult, or those
     * blocks do nothing. It is saved with the instance state because a picker result can arrive in
     * a recreated activity.
     */
    private var document: String? = null
    /**
     * Preview dialog and its views. imageDialog() assigns all of them once in onCreate, and any
     * show method called before that would throw on an uninitialised lateinit.
     */
    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar


    /**
     * Order matters here. The saved imageUri and document are restored first, and the intent's
     * employee is read before getProfile. getProfile fills the title fields before the
     * TextWatchers are attached, so the prefilled text does not set confirmChanges. imageDialog()
     * must run before any click can open a preview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera output URI and the active slot after recreation, for example when
        // the process ended while the camera app was in front. On a fresh start savedInstanceState
        // is null and both stay null.
        imageUri = savedInstanceState?.getParcelable<Uri>("imageUri")
        document = savedInstanceState?.getString("document")
        setContentView(R.layout.activity_update_employee_documents)

        getIntentData()

        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Update Documents"
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        // The toolbar back arrow behaves like onBackPressed: it asks for confirmation only when
        // confirmChanges is set.
        toolbar.setNavigationOnClickListener {
            if (confirmChanges)
                saveChangesPopup()
            else
                finish()
        }

        // Seeds names and thumbnails only when an employee arrived in the intent; this runs before
        // the watchers below are attached.
        if (employeeDataList != null)
            getProfile()

        etOtherDocuments.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Only non-empty text marks a change; clearing a field back to empty does not reset
            // confirmChanges.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty())
                    confirmChanges = true
            }

        })
        etEduOtherDocuments.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty())
                    confirmChanges = true
            }

        })

        // Builds the preview dialog and assigns its lateinit views; this must come before the
        // listener wiring because any thumbnail click can show the dialog.
        imageDialog()
        // Each slot has a thumbnail that previews its file and an edit icon that starts a pick;
        // both route to onClick.
        ivTaxId.setOnClickListener(this)
        ivEditTax.setOnClickListener(this)
        ivAddress.setOnClickListener(this)
        ivEditAddress.setOnClickListener(this)
        ivDriving.setOnClickListener(this)
        ivEditDriving.setOnClickListener(this)
        ivOther.setOnClickListener(this)
        ivEditOther.setOnClickListener(this)

        ivEdu10.setOnClickListener(this)
        ivEditEdu10.setOnClickListener(this)
        ivEdu12.setOnClickListener(this)
        ivEditEdu12.setOnClickListener(this)
        ivEduDiploma.setOnClickListener(this)
        ivEditEduDiploma.setOnClickListener(this)
        ivEduGraduate.setOnClickListener(this)
        ivEditEduGraduate.setOnClickListener(this)
        ivEduPostGraduate.setOnClickListener(this)
        ivEditEduPostGraduate.setOnClickListener(this)
        ivEduHigherGraduate.setOnClickListener(this)
        ivEditEduHigherGraduate.setOnClickListener(this)
        ivEduOther.setOnClickListener(this)
        ivEditEduOther.setOnClickListener(this)

        btnCancel.setOnClickListener(this)
        btnUpdateProfile.setOnClickListener(this)
    }

    /**
     * Thumbnail clicks preview the slot's current file and edit clicks start a pick. Both first
     * store the slot label in document, which the dialog's delete button and onActivityResult read
     * later.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.ivTaxId ->{
                // A slot with no name shows nothing. The file counts as a PDF only when its name
                // contains "pdf". A local Base64 payload wins over the server URL, so a freshly
                // picked file is previewed instead of the stored one; for a local PDF that preview
                // is just the icon from showPdf. The !! on employeeDataList is reached only when
                // the name came from getProfile, which needs a non-null employee.
                if(!nameTaxId.isNullOrEmpty()) {
                    document = "Taxation Identity"
                    if(nameTaxId!!.contains("pdf")){
                        if (base64TaxId != null)
                            showPdf()
                        else if (!employeeDataList!!.taxationIdentityProofUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.taxationIdentityProofUrl!!)
                    }else {
                        if (base64TaxId != null)
                            showBase64(base64TaxId!!)
                        else if (!employeeDataList!!.taxationIdentityProofUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.taxationIdentityProofUrl!!)
                    }
                }
            }
            // Edit icons only record the slot label; the file itself is chosen later, after the
            // permission check, through addDocs.
            R.id.ivEditTax ->{
                document = "Taxation Identity"
                addDocs()
            }
            R.id.ivAddress ->{
                if(!nameAddress.isNullOrEmpty()) {
                    document = "Address"
                    if(nameAddress!!.contains("pdf")){
                        if (base64Address != null)
                            showPdf()
                        else if (!employeeDataList!!.addressProofUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.addressProofUrl!!)
                    }else {
                        if (base64Address != null)
                            showBase64(base64Address!!)
                        else if (!employeeDataList!!.addressProofUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.addressProofUrl!!)
                    }
                }
            }
            R.id.ivEditAddress ->{
                document = "Address"
                addDocs()
            }
            R.id.ivDriving ->{
                if(!nameDriving.isNullOrEmpty()) {
                    document = "Driving Licence"
                    if(nameDriving!!.contains("pdf")){
                        if (base64Driving != null)
                            showPdf()
                        else if (!employeeDataList!!.drivingLicenceProofUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.drivingLicenceProofUrl!!)
                    }else {
                        if (base64Driving != null)
                            showBase64(base64Driving!!)
                        else if (!employeeDataList!!.drivingLicenceProofUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.drivingLicenceProofUrl!!)
                    }
                }
            }
            R.id.ivEditDriving ->{
                document = "Driving Licence"
                addDocs()
            }
            R.id.ivOther ->{
                if(!nameOther.isNullOrEmpty()) {
                    document = "Other Document"
                    if(nameOther!!.contains("pdf")){
                        if (base64Other != null)
                            showPdf()
                        else if (!employeeDataList!!.otherDocunemtProofUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.otherDocunemtProofUrl!!)
                    }else {
                        if (base64Other != null)
                            showBase64(base64Other!!)
                        else if (!employeeDataList!!.otherDocunemtProofUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.otherDocunemtProofUrl!!)
                    }
                }
            }
            R.id.ivEditOther ->{
                document = "Other Document"
                addDocs()
            }
            R.id.ivEdu10 ->{
                if(!nameEdu10.isNullOrEmpty()) {
                    // Education labels begin with the level, as in "10 Education Document". These
                    // exact strings must match the ones in the delete handler and in
                    // onActivityResult.
                    document = "10 Education Document"
                    if(nameEdu10!!.contains("pdf")){
                        if (base64Edu10 != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDoc10thUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDoc10thUrl!!)
                    }else {
                        if (base64Edu10 != null)
                            showBase64(base64Edu10!!)
                        else if (!employeeDataList!!.eduDoc10thUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDoc10thUrl!!)
                    }
                }
            }
            R.id.ivEditEdu10 ->{
                document = "10 Education Document"
                addDocs()
            }
            R.id.ivEdu12 ->{
                if(!nameEdu12.isNullOrEmpty()) {
                    document = "12 Education Document"
                    if(nameEdu12!!.contains("pdf")){
                        if (base64Edu12 != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDoc12thUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDoc12thUrl!!)
                    }else {
                        if (base64Edu12 != null)
                            showBase64(base64Edu12!!)
                        else if (!employeeDataList!!.eduDoc12thUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDoc12thUrl!!)
                    }
                }
            }
            R.id.ivEditEdu12 ->{
                document = "12 Education Document"
                addDocs()
            }
            R.id.ivEduDiploma ->{
                if(!nameEduDiploma.isNullOrEmpty()) {
                    document = "Diploma Education Document"
                    if(nameEduDiploma!!.contains("pdf")){
                        if (base64EduDiploma != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDocDiplomaUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDocDiplomaUrl!!)
                    }else {
                        if (base64EduDiploma != null)
                            showBase64(base64EduDiploma!!)
                        else if (!employeeDataList!!.eduDocDiplomaUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDocDiplomaUrl!!)
                    }
                }
            }
            R.id.ivEditEduDiploma ->{
                document = "Diploma Education Document"
                addDocs()
            }
            R.id.ivEduGraduate ->{
                if(!nameEduGraduate.isNullOrEmpty()) {
                    document = "Graduate Education Document"
                    if(nameEduGraduate!!.contains("pdf")){
                        if (base64EduGraduate != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDocGraduateUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDocGraduateUrl!!)
                    }else {
                        if (base64EduGraduate != null)
                            showBase64(base64EduGraduate!!)
                        else if (!employeeDataList!!.eduDocGraduateUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDocGraduateUrl!!)
                    }
                }
            }
            R.id.ivEditEduGraduate ->{
                document = "Graduate Education Document"
                addDocs()
            }
            R.id.ivEduPostGraduate ->{
                if(!nameEduPostGraduate.isNullOrEmpty()) {
                    document = "Post Graduate Education Document"
                    if(nameEduPostGraduate!!.contains("pdf")){
                        if (base64EduPostGraduate != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDocPostGraduateUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDocPostGraduateUrl!!)
                    }else {
                        if (base64EduPostGraduate != null)
                            showBase64(base64EduPostGraduate!!)
                        else if (!employeeDataList!!.eduDocPostGraduateUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDocPostGraduateUrl!!)
                    }
                }
            }
            R.id.ivEditEduPostGraduate ->{
                document = "Post Graduate Education Document"
                addDocs()
            }
            R.id.ivEduHigherGraduate ->{
                if(!nameEduHigherGraduate.isNullOrEmpty()) {
                    document = "Higher Graduate Education Document"
                    if(nameEduHigherGraduate!!.contains("pdf")){
                        if (base64EduHigherGraduate != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDocHighestQualificationUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDocHighestQualificationUrl!!)
                    }else {
                        if (base64EduHigherGraduate != null)
                            showBase64(base64EduHigherGraduate!!)
                        else if (!employeeDataList!!.eduDocHighestQualificationUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDocHighestQualificationUrl!!)
                    }
                }
            }
            R.id.ivEditEduHigherGraduate ->{
                document = "Higher Graduate Education Document"
                addDocs()
            }
            R.id.ivEduOther ->{
                if(!nameEduOther.isNullOrEmpty()) {
                    document = "Other Education Document"
                    if(nameEduOther!!.contains("pdf")){
                        if (base64EduOther != null)
                            showPdf()
                        else if (!employeeDataList!!.eduDocOtherQualificationUrl.isNullOrEmpty())
                            showPdfFromUrl(employeeDataList!!.eduDocOtherQualificationUrl!!)
                    }else {
                        if (base64EduOther != null)
                            showBase64(base64EduOther!!)
                        else if (!employeeDataList!!.eduDocOtherQualificationUrl.isNullOrEmpty())
                            showImageFromUrl(employeeDataList!!.eduDocOtherQualificationUrl!!)
                    }
                }
            }
            R.id.ivEditEduOther ->{
                document = "Other Education Document"
                addDocs()
            }
            // Cancel asks before finishing and sends nothing.
            R.id.btnCancel ->cancelPopup()
            // Net rule of the nested checks below: updateDocs runs only when each of the two pairs
            // is consistent, meaning the title and the file are both present or both absent. The
            // two pairs are the Other Document pair and the Other Education pair. A file counts as
            // present when its Base64 or its name is non-empty. Otherwise a single toast names the
            // first missing piece.
            R.id.btnUpdateProfile ->{
                // Other title present: an other file is required, then the education pair decides.
                // Example: the other title and file are set, the education title is empty, and an
                // education file is kept from the server. The result is the "Please add Other
                // Education Document Title" toast.
                if(etOtherDocuments.text.toString().trim().isNotEmpty()){
                    if(!base64Other.isNullOrEmpty() || !nameOther.isNullOrEmpty()){
                        if(etEduOtherDocuments.text.toString().trim().isNotEmpty()) {
                            if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                updateDocs()
                            } else
                                Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                        }else{
                            if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                if(etEduOtherDocuments.text.toString().trim().isNotEmpty())
                                    updateDocs()
                                else
                                    Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                            }else
                                updateDocs()
                        }
                    }else
                        Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                }else{
                    // Other title empty and no other file: the other pair is consistent, so only
                    // the education pair decides, and the request is sent when its title and file
                    // are both present or both absent.
                    if(base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()) {
                        if (etEduOtherDocuments.text.toString().trim().isNotEmpty()) {
                            if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                if(etOtherDocuments.text.toString().trim().isNotEmpty()) {
                                    if (!base64Other.isNullOrEmpty() || !nameOther.isNullOrEmpty()) {
                                        updateDocs()
                                    } else
                                        Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                                }else{
                                    if (!base64Other.isNullOrEmpty() || !nameOther.isNullOrEmpty()) {
                                        if(etOtherDocuments.text.toString().trim().isNotEmpty())
                                            updateDocs()
                                        else
                                            Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                                    }else
                                        updateDocs()
                                }
                            } else
                                Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                        } else {
                            if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                if (etEduOtherDocuments.text.toString().trim().isNotEmpty()) {
                                    if(etOtherDocuments.text.toString().trim().isNotEmpty()) {
                                        if (!base64Other.isNullOrEmpty() || !nameOther.isNullOrEmpty()) {
                                            updateDocs()
                                        } else
                                            Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                                    }else{
                                        if (!base64Other.isNullOrEmpty() || !nameOther.isNullOrEmpty()) {
                                            if(etOtherDocuments.text.toString().trim().isNotEmpty())
                                                updateDocs()
                                            else
                                                Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                                        }else
                                            updateDocs()
                                    }
                                } else
                                    Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                            }else
                                updateDocs()
                        }
                    }else{
                        // Here an other file exists and the other title is known to be empty, so
                        // this test fails and the "Please add Other Document Title" toast is
                        // shown.
                        if (etOtherDocuments.text.toString().trim().isNotEmpty()) {
                            if (etEduOtherDocuments.text.toString().trim().isNotEmpty()) {
                                if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                    updateDocs()
                                } else
                                    Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                            }else{
                                if (!base64EduOther.isNullOrEmpty() || !nameEduOther.isNullOrEmpty()) {
                                    if (etEduOtherDocuments.text.toString().trim().isNotEmpty())
                                        updateDocs()
                                    else
                                        Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                                }else
                                    updateDocs()
                            }
                        }else
                            Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Checks connectivity through Utils before sending. The progress dialog shown here is
     * dismissed by updateDocuments' callbacks, so every request must reach one of them.
     */
    private fun updateDocs() {
        if(Utils().verifyAvailableNetwork(applicationContext)) {
            progressDialog.show()
            updateDocuments()
        }else{
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every pick goes through the permission check. The chooser opens at once when all three
     * permissions are held, and otherwise after onRequestPermissionsResult.
     */
    private fun addDocs() {
        checkPermissions()
    }

    /**
     * Local PDFs are not rendered; only the PDF icon is shown. The web view and spinner are hidden
     * so that an earlier remote preview in the reused dialog does not show through.
     */
    private fun showPdf(){
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivBigImage.setImageResource(R.drawable.ic_pdf)
    }

    // Remote PDFs are rendered through the Google Drive viewer
    private fun showPdfFromUrl(url: String) {
        // Spinner and web view are made visible before loading, and onPageFinished hides the
        // spinner again. A new client is set on every call, so its callbacks always refer to the
        // current dialog views.
        progressBar.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        imageDialog.show()
        // JavaScript is switched on for the embedded viewer page loaded below.
        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            // Any navigation inside the viewer is sent back through the viewer with the new
            // address appended. Returning true stops the web view from loading the raw address
            // itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if(progressBar.visibility == View.VISIBLE)
                    progressBar.visibility = View.GONE
            }

            // Load errors only raise a toast with the description; the spinner keeps whatever
            // visibility it had.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@UpdateEmployeeDocumentsActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
    }

    /**
     * Decodes the in-memory payload stored by onActivityResult and shows the delete icon, so a
     * freshly picked image can be removed. If the bytes are not a decodable image, BitmapFactory
     * returns null and the image view is cleared.
     */
    private fun showBase64(base64Image: String){
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivDelete.visibility = View.VISIBLE
        // The DEFAULT decoder accepts the single-line NO_WRAP text that encodeFileToBase64Binary
        // produces.
        val decodeByte = Base64.decode(base64Image.toByteArray(), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.size)
        ivBigImage.setImageBitmap(bitmap)
    }

    /**
     * Glide loads into the large view through the application context, so the load is tied to the
     * application's lifecycle rather than this activity's.
     */
    private fun showImageFromUrl(url: String){
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        Glide.with(applicationContext).load(url).into(ivBigImage)
    }

    /**
     * Non-cancelable confirmation: Yes finishes the activity and drops every unsent pick and
     * deletion, and No only closes the dialog.
     */
    private fun cancelPopup(){
        MaterialAlertDialogBuilder(this).setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message).setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ ->
                this@UpdateEmployeeDocumentsActivity.finish()
            }.setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Builds the full-screen preview once, with no title, and binds the views every show method
     * uses. The one dialog is reused for all slots, so each show method sets the visibility of the
     * web view and spinner itself.
     */
    private fun imageDialog(){
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        // The transparent window background and match-parent size let the dialog layout cover the
        // whole screen.
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // These views live in the dialog's own layout rather than the activity's, so they are
        // looked up on the dialog.
        ivBigImage = imageDialog.findViewById(R.id.ivImage)
        val ivClose = imageDialog.findViewById<ImageView>(R.id.ivClose)
        ivDelete = imageDialog.findViewById(R.id.ivDelete)
        webView = imageDialog.findViewById(R.id.webView)
        progressBar = imageDialog.findViewById(R.id.progressBar)
        ivClose.setOnClickListener {
            imageDialog.dismiss()
        }
        // Delete clears the slot named by document: its name and Base64 both become null and its
        // thumbnail returns to the help icon. updateDocuments then omits both keys for that slot,
        // and onClick no longer previews it because the name is empty. An unmatched document value
        // changes no slot, but the dialog still closes.
        ivDelete.setOnClickListener {
            confirmChanges = true
            when (document) {
                "Taxation Identity" -> {
                    ivTaxId.setImageResource(R.drawable.ic_help)
                    nameTaxId = null
                    base64TaxId = null
                }
                "Address" -> {
                    ivAddress.setImageResource(R.drawable.ic_help)
                    nameAddress = null
                    base64Address = null
                }
                "Driving Licence" -> {
                    ivDriving.setImageResource(R.drawable.ic_help)
                    nameDriving = null
                    base64Driving = null
                }
                "Other Document" -> {
                    ivOther.setImageResource(R.drawable.ic_help)
                    nameOther = null
                    base64Other = null
                }
                "10 Education Document" -> {
                    ivEdu10.setImageResource(R.drawable.ic_help)
                    nameEdu10 = null
                    base64Edu10 = null
                }
                "12 Education Document" -> {
                    ivEdu12.setImageResource(R.drawable.ic_help)
                    nameEdu12 = null
                    base64Edu12 = null
                }
                "Diploma Education Document" -> {
                    ivEduDiploma.setImageResource(R.drawable.ic_help)
                    nameEduDiploma = null
                    base64EduDiploma = null
                }
                "Graduate Education Document" -> {
                    ivEduGraduate.setImageResource(R.drawable.ic_help)
                    nameEduGraduate = null
                    base64EduGraduate = null
                }
                "Post Graduate Education Document" -> {
                    ivEduPostGraduate.setImageResource(R.drawable.ic_help)
                    nameEduPostGraduate = null
                    base64EduPostGraduate = null
                }
                "Higher Graduate Education Document" -> {
                    ivEduHigherGraduate.setImageResource(R.drawable.ic_help)
                    nameEduHigherGraduate = null
                    base64EduHigherGraduate = null
                }
                "Other Education Document" -> {
                    ivEduOther.setImageResource(R.drawable.ic_help)
                    nameEduOther = null
                    base64EduOther = null
                }
            }
            imageDialog.dismiss()
        }
    }

    /**
     * Checks camera, read storage and write storage together. PERMISSION_GRANTED is 0 and
     * PERMISSION_DENIED is -1, so the sum is 0 only when all three are granted. One denial gives
     * -1 and two give -2; any non-zero sum leads to a request.
     */
    private fun checkPermissions() {
        if ((ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            ) + ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            ) + ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both branches request the same three permissions under REQUEST_PERMISSION_CODE, and
            // the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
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
            // All three are granted, so the source chooser opens at once.
            getImagesPopup()
        }
    }

    /**
     * Handles only REQUEST_PERMISSION_CODE. An empty grantResults array means the request was
     * interrupted, and it is treated as a refusal. The results are summed as in checkPermissions,
     * so the chooser opens only when all three are 0. The indexing expects exactly the three
     * permissions requested there.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && (grantResults[0] + grantResults[1] + grantResults[2]) == PackageManager.PERMISSION_GRANTED) {
                    getImagesPopup()
                } else {
                    // On refusal, a dialog offers to retry. YES either re-runs checkPermissions or
                    // opens this app's details page in system settings, while No only shows a
                    // toast, so no picker opens.
                    val builder = AlertDialog.Builder(this)
                    //set title
                    builder.setTitle("Please Grant Permissions")
                    //set message
                    builder.setMessage(
                        "To update profile picture please grant Camera & Gallery permissions, " +
                                "Tap YES for allow permissions to access photos, media and files on your device."
                    )
                    //performing positive action
                    builder.setPositiveButton("YES") { _, _ ->
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.READ_CONTACTS
                            )
                        ) checkPermissions()
                        else {
                            // The settings intent targets this package through a package: URI. Its
                            // flags start it in a new task and keep it out of history and the
                            // recents list.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:${applicationContext.packageName}")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                    }
                    //performing cancel action
                    builder.setNegativeButton(
                        "No"
                    ) { _, _ ->
                        Toast.makeText(applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT).show()
                    }
                    // Create the AlertDialog
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()

                }
                return
            }
        }
    }

    /**
     * Bottom-anchored, full-width chooser offering gallery, camera and PDF; the PDF row is made
     * visible here. Each option starts its intent and then dismisses the dialog. A new dialog is
     * built on every call and is not kept.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Choose Document"
        val clGallery =
            dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera =
            dialog.findViewById<ConstraintLayout>(R.id.clCamera)
        val clPdf =
            dialog.findViewById<ConstraintLayout>(R.id.clPdf)

        clGallery.setOnClickListener {
            pickImageFromGallery()
            dialog.dismiss()
        }
        clCamera.setOnClickListener {
            takeFromCamera()
            dialog.dismiss()
        }
        clPdf.visibility = View.VISIBLE
        clPdf.setOnClickListener {
            choosePdf()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The gallery returns under CHOOSE_IMAGE with a content URI in its data, which
     * onActivityResult hands to the cropper.
     */
    private fun pickImageFromGallery(){
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, CHOOSE_IMAGE)
    }

    /**
     * Camera output URI. It must outlive the camera round-trip, because with EXTRA_OUTPUT the
     * capture result need not carry data, so onActivityResult reads the URI from here.
     * onSaveInstanceState keeps it across recreation.
     */
    private var imageUri: Uri? = null

    /**
     * Creates an empty .jpg in the app's external pictures folder, named from the current
     * millisecond time plus a part generated by createTempFile, and passes a FileProvider URI for
     * it as the camera output. The authority string must match the provider declared for this app,
     * or getUriForFile throws. If no app handles the capture intent, nothing is launched and the
     * empty file stays.
     */
    private fun takeFromCamera(){
        val timeStamp = Calendar.getInstance().timeInMillis.toString()
        val mFile = File.createTempFile(
            timeStamp, /* prefix */
            ".jpg", /* suffix */
            getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            imageUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.files",
                mFile
            )
            // EXTRA_OUTPUT makes the camera write the full image to the given URI instead of
            // returning a small thumbnail in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, CLICK_IMAGE)
        }
    }

    /**
     * Uses ACTION_GET_CONTENT with the PDF MIME type. PDFs skip the cropper and are read in
     * onActivityResult under CHOOSE_PDF.
     */
    private fun choosePdf(){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "application/pdf"
        startActivityForResult(intent, CHOOSE_PDF)
    }

    /**
     * Keeps the camera URI and the active slot label; both are read back at the top of onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
        outState.putString("document", document)
    }

    /**
     * Routes four request codes. Gallery and camera results go to the cropper, and cropped results
     * and PDF picks fill the pair for the slot named by document. confirmChanges is set for every
     * returning request whatever its result, so any picker round-trip makes leaving ask for
     * confirmation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        confirmChanges = true
        if(requestCode == CHOOSE_IMAGE){
            if(resultCode == RESULT_OK){
                // The gallery image is cropped first; the crop activity then returns under
                // AFTER_CROP.
                CropImage.activity(data!!.data!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }
        } else if(requestCode == CLICK_IMAGE){
            if(resultCode == RESULT_OK){
                // The camera wrote its image to imageUri, so that stored URI, not the intent data,
                // is cropped.
                CropImage.activity(imageUri!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }
        } else if(requestCode == AFTER_CROP){
            // Only an OK result with a slot label and a crop result is used; a cancelled crop
            // leaves the slot as it was.
            val result = CropImage.getActivityResult(data)
            if(resultCode == RESULT_OK && document != null && result != null){
                when (document) {
                    "Taxation Identity" -> {
                        // Each branch sets the name through Utils, shows a thumbnail decoded from
                        // the cropped URI and stores the Base64 of the cropped bytes. IMAGE mode
                        // in encodeFileToBase64Binary takes the length from File(uri.path), so it
                        // depends on result.uri having a plain file path.
                        nameTaxId = Utils().getImageName(this, result.uri)
                        ivTaxId.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64TaxId = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Address" -> {
                        nameAddress = Utils().getImageName(this, result.uri)
                        ivAddress.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Address = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Driving Licence" -> {
                        nameDriving = Utils().getImageName(this, result.uri)
                        ivDriving.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Driving = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Other Document" -> {
                        nameOther = Utils().getImageName(this, result.uri)
                        ivOther.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Other = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "10 Education Document" -> {
                        nameEdu10 = Utils().getImageName(this, result.uri)
                        ivEdu10.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Edu10 = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "12 Education Document" -> {
                        nameEdu12 = Utils().getImageName(this, result.uri)
                        ivEdu12.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Edu12 = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Diploma Education Document" -> {
                        nameEduDiploma = Utils().getImageName(this, result.uri)
                        ivEduDiploma.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduDiploma = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Graduate Education Document" -> {
                        nameEduGraduate = Utils().getImageName(this, result.uri)
                        ivEduGraduate.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduGraduate = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Post Graduate Education Document" -> {
                        nameEduPostGraduate = Utils().getImageName(this, result.uri)
                        ivEduPostGraduate.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduPostGraduate = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Higher Graduate Education Document" -> {
                        nameEduHigherGraduate = Utils().getImageName(this, result.uri)
                        ivEduHigherGraduate.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduHigherGraduate = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                    "Other Education Document" -> {
                        nameEduOther = Utils().getImageName(this, result.uri)
                        ivEduOther.setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduOther = encodeFileToBase64Binary(result.uri,"IMAGE")
                    }
                }
            }
        } else if (requestCode == CHOOSE_PDF) {
            // PDF picks keep the picker's content URI. The slot shows the PDF icon, and the bytes
            // are read in PDF mode, whose length comes from DocumentFile rather than a file path.
            if(resultCode == RESULT_OK && document != null){
                when (document) {
                    "Taxation Identity" -> {
                        nameTaxId = Utils().getImageName(this, data!!.data!!)
                        ivTaxId.setImageResource(R.drawable.ic_pdf)
                        base64TaxId = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Address" -> {
                        nameAddress = Utils().getImageName(this, data!!.data!!)
                        ivAddress.setImageResource(R.drawable.ic_pdf)
                        base64Address = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Driving Licence" -> {
                        nameDriving = Utils().getImageName(this, data!!.data!!)
                        ivDriving.setImageResource(R.drawable.ic_pdf)
                        base64Driving = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Other Document" -> {
                        nameOther = Utils().getImageName(this, data!!.data!!)
                        ivOther.setImageResource(R.drawable.ic_pdf)
                        base64Other = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "10 Education Document" -> {
                        nameEdu10 = Utils().getImageName(this, data!!.data!!)
                        ivEdu10.setImageResource(R.drawable.ic_pdf)
                        base64Edu10 = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "12 Education Document" -> {
                        nameEdu12 = Utils().getImageName(this, data!!.data!!)
                        ivEdu12.setImageResource(R.drawable.ic_pdf)
                        base64Edu12 = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Diploma Education Document" -> {
                        nameEduDiploma = Utils().getImageName(this, data!!.data!!)
                        ivEduDiploma.setImageResource(R.drawable.ic_pdf)
                        base64EduDiploma = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Graduate Education Document" -> {
                        nameEduGraduate = Utils().getImageName(this, data!!.data!!)
                        ivEduGraduate.setImageResource(R.drawable.ic_pdf)
                        base64EduGraduate = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Post Graduate Education Document" -> {
                        nameEduPostGraduate = Utils().getImageName(this, data!!.data!!)
                        ivEduPostGraduate.setImageResource(R.drawable.ic_pdf)
                        base64EduPostGraduate = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Higher Graduate Education Document" -> {
                        nameEduHigherGraduate = Utils().getImageName(this, data!!.data!!)
                        ivEduHigherGraduate.setImageResource(R.drawable.ic_pdf)
                        base64EduHigherGraduate = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                    "Other Education Document" -> {
                        nameEduOther = Utils().getImageName(this, data!!.data!!)
                        ivEduOther.setImageResource(R.drawable.ic_pdf)
                        base64EduOther = encodeFileToBase64Binary(data.data!!,"PDF")
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized from its reported length and returns it as
     * single-line Base64. The loop is needed because one read may return fewer bytes than asked.
     * For a 10-byte file, reads of 4 and then 6 bytes move the offset to 4 and then 10, and the
     * loop stops. That file encodes to 16 characters: every 3 bytes become 4 characters and the
     * last partial group is padded.
     */
    private fun encodeFileToBase64Binary(uri: Uri?, type: String): String {
        val fileUri = uri!!
        var bytes = byteArrayOf()
        if(type == "IMAGE") {
            // IMAGE mode sizes the buffer from the file path and PDF mode from the content
            // provider through DocumentFile. A reported length of 0 gives an empty buffer, so
            // nothing is read.
            val file = File(fileUri.path)
            bytes = ByteArray(file.length().toInt())
        } else{
            val documentFile = DocumentFile.fromSingleUri(this, fileUri)
            bytes = ByteArray(documentFile!!.length().toInt())
        }
        // If opening or reading throws, the stack trace is printed and the buffer is still
        // encoded, holding only as much as was read, so the method returns a string rather than
        // failing.
        try {
            val buf = BufferedInputStream(contentResolver.openInputStream(fileUri))
            var offset = 0
            while (offset < bytes.size) {
                val count = buf.read(bytes, offset, bytes.size - offset)
                // -1 means the stream ended before the buffer filled; the rest of the buffer keeps
                // its initial contents.
                if (count == -1) break
                offset += count
            }
            buf.close()
        }  catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // NO_WRAP keeps the encoding on one line with no line breaks, as it is sent inside the
        // JSON body.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Reads the employee parcelled under "data"; a missing extra leaves employeeDataList null.
     */
    private fun getIntentData(){
        if(intent != null)
            employeeDataList = intent.getParcelableExtra("data")
    }

    /**
     * Seeds each slot whose server URL is non-empty. The stored file name goes into the name field
     * and the Base64 stays null. The thumbnail is the PDF icon when the name contains ".pdf";
     * otherwise Glide fetches the image from the URL. The !! on each name assumes the server sends
     * a name whenever it sends a URL.
     */
    private fun getProfile() {
        employeeDataList?.let { employeeDataList ->
            if(!employeeDataList.taxationIdentityProofUrl.isNullOrEmpty()) {
                nameTaxId = employeeDataList.taxationIdentityProof
                if(employeeDataList.taxationIdentityProof!!.contains(".pdf"))
                    ivTaxId.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.taxationIdentityProofUrl)
                    .into(ivTaxId)
            }
            if(!employeeDataList.addressProofUrl.isNullOrEmpty()) {
                nameAddress = employeeDataList.addressProof
                if(employeeDataList.addressProof!!.contains(".pdf"))
                    ivAddress.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.addressProofUrl).into(ivAddress)
            }
            if(!employeeDataList.drivingLicenceProofUrl.isNullOrEmpty()) {
                nameDriving = employeeDataList.drivingLicenceProof
                if(employeeDataList.drivingLicenceProof!!.contains(".pdf"))
                    ivDriving.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.drivingLicenceProofUrl).into(ivDriving)
            }
            if(!employeeDataList.otherDocunemtProofUrl.isNullOrEmpty()) {
                nameOther = employeeDataList.otherDocunemtProof
                // The two "other" slots also fill their title fields. This happens only when that
                // slot has a URL, and because getProfile runs before the TextWatchers are
                // attached, it does not set confirmChanges.
                etOtherDocuments.text = Editable.Factory.getInstance().newEditable(employeeDataList.otherDocunemtTitle)
                if(employeeDataList.otherDocunemtProof!!.contains(".pdf"))
                    ivOther.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.otherDocunemtProofUrl).into(ivOther)
            }

            if(!employeeDataList.eduDoc10thUrl.isNullOrEmpty()) {
                nameEdu10 = employeeDataList.eduDoc10th
                if(employeeDataList.eduDoc10th!!.contains(".pdf"))
                    ivEdu10.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDoc10thUrl).into(ivEdu10)
            }
            if(!employeeDataList.eduDoc12thUrl.isNullOrEmpty()) {
                nameEdu12 = employeeDataList.eduDoc12th
                if(employeeDataList.eduDoc12th!!.contains(".pdf"))
                    ivEdu12.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDoc12thUrl).into(ivEdu12)
            }
            if(!employeeDataList.eduDocDiplomaUrl.isNullOrEmpty()) {
                nameEduDiploma = employeeDataList.eduDocDiploma
                if(employeeDataList.eduDocDiploma!!.contains(".pdf"))
                    ivEduDiploma.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDocDiplomaUrl).into(ivEduDiploma)
            }
            if(!employeeDataList.eduDocGraduateUrl.isNullOrEmpty()) {
                nameEduGraduate = employeeDataList.eduDocGraduate
                if(employeeDataList.eduDocGraduate!!.contains(".pdf"))
                    ivEduGraduate.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDocGraduateUrl).into(ivEduGraduate)
            }
            if(!employeeDataList.eduDocPostGraduateUrl.isNullOrEmpty()) {
                nameEduPostGraduate = employeeDataList.eduDocPostGraduate
                if(employeeDataList.eduDocPostGraduate!!.contains(".pdf"))
                    ivEduPostGraduate.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDocPostGraduateUrl).into(ivEduPostGraduate)
            }

            if(!employeeDataList.eduDocHighestQualificationUrl.isNullOrEmpty()) {
                nameEduHigherGraduate = employeeDataList.eduDocHighestQualification
                if(employeeDataList.eduDocHighestQualification!!.contains(".pdf"))
                    ivEduHigherGraduate.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDocHighestQualificationUrl)
                    .into(ivEduHigherGraduate)
            }
            if(!employeeDataList.eduDocOtherQualificationUrl.isNullOrEmpty()) {
                nameEduOther = employeeDataList.eduDocOtherQualification
                etEduOtherDocuments.text = Editable.Factory.getInstance().newEditable(employeeDataList.eduDocOtherQualificationTitle)
                if(employeeDataList.eduDocOtherQualification!!.contains(".pdf"))
                    ivEduOther.setImageResource(R.drawable.ic_pdf)
                else
                    Glide.with(this).load(employeeDataList.eduDocOtherQualificationUrl).into(ivEduOther)
            }
        }
    }

    /**
     * Builds one flat JSON object for the UpdateDocumentInfo endpoint. EmployeeId, AccountId, both
     * trimmed titles and SubmittedBy are always sent. For each slot, the name key goes whenever
     * the name is non-null, and the Base64 key only for newly picked files. Example: a kept tax
     * file and a new address image give TaxationIdentityProof, AddressProof and
     * AddressProofBase64, but no TaxationIdentityProofBase64. Deleted slots send neither key.
     */
    private fun updateDocuments() {
        val params: MutableMap<String, String> = HashMap()
        // The !! means this must only run when an employee arrived in the intent.
        params["EmployeeId"] = employeeDataList!!.employeeId.toString()
        params["AccountId"] = MainActivity.mainAccountId

        if (nameTaxId != null)
            params.put("TaxationIdentityProof", nameTaxId!!)
        if (base64TaxId != null)
            params.put("TaxationIdentityProofBase64", base64TaxId!!)
        if (nameAddress != null)
            params.put("AddressProof", nameAddress!!)
        if (base64Address != null)
            params.put("AddressProofBase64", base64Address!!)
        if (nameDriving != null)
            params.put("DrivingLicenceProof", nameDriving!!)
        if (base64Driving != null)
            params.put("DrivingLicenceProofBase64", base64Driving!!)
        // Titles are sent after trimming, even when they end up empty.
        params["OtherDocunemtTitle"] = etOtherDocuments.text.toString().trim()
        if (nameOther != null)
            params.put("OtherDocunemtProof", nameOther!!)
        if (base64Other != null)
            params.put("OtherDocunemtProofBase64", base64Other!!)

        if (nameEdu10 != null)
            params.put("EduDoc10th", nameEdu10!!)
        if (base64Edu10 != null)
            params.put("EduDoc10thBase64", base64Edu10!!)
        if (nameEdu12 != null)
            params.put("EduDoc12th", nameEdu12!!)
        if (base64Edu12 != null)
            params.put("EduDoc12thBase64", base64Edu12!!)
        if (nameEdu12 != null)
            params.put("EduDoc12th", nameEdu12!!)
        if (base64Edu12 != null)
            params.put("EduDoc12thBase64", base64Edu12!!)
        if (nameEduDiploma != null)
            params.put("EduDocDiploma", nameEduDiploma!!)
        if (base64EduDiploma != null)
            params.put("EduDocDiplomaBase64", base64EduDiploma!!)
        if (nameEduGraduate != null)
            params.put("EduDocGraduate", nameEduGraduate!!)
        if (base64EduGraduate != null)
            params.put("EduDocGraduateBase64", base64EduGraduate!!)
        if (nameEduPostGraduate != null)
            params.put("EduDocPostGraduate", nameEduPostGraduate!!)
        if (base64EduPostGraduate != null)
            params.put("EduDocPostGraduateBase64", base64EduPostGraduate!!)
        if (nameEduHigherGraduate != null)
            params.put("EduDocHighestQualification", nameEduHigherGraduate!!)
        if (base64EduHigherGraduate != null)
            params.put("EduDocHighestQualificationBase64", base64EduHigherGraduate!!)
        params["EduDocOtherQualificationTitle"] = etEduOtherDocuments.text.toString().trim()
        if (nameEduOther != null)
            params.put("EduDocOtherQualification", nameEduOther!!)
        if (base64EduOther != null)
            params.put("EduDocOtherQualificationBase64", base64EduOther!!)

        // Falls back to "0" when USER_DATA holds no user id.
        params["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        // JSONObject(params) turns every map entry into a string field of the request body.
        val jsonObject = JSONObject(params)
        Log.e(TAG, "updatePersonalDetails: $jsonObject")
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}employees/UpdateDocumentInfo",
            jsonObject,
            {
                // The response is parsed again from its text. On IsSuccess the activity finishes,
                // and in both outcomes the server's Message is toasted and the progress dialog is
                // dismissed.
                val json = JSONObject(it.toString())
                if(json.getBoolean("IsSuccess")) {
                    finish()
                }
                Toast.makeText(this, json.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            },
            {
                // Network or HTTP failure closes the dialog and shows the Volley error text; the
                // activity stays open with every pick intact, so the user can retry.
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: $it", Toast.LENGTH_SHORT).show()
            })
        // The timeout starts at 10000 ms with up to 2 retries. With the default backoff multiplier
        // of 1, each retry doubles the timeout, so the three attempts wait 10 s, 20 s and 40 s, up
        // to 70 s in total.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queued through VolleySingleton; Volley delivers the callbacks on the main thread, so
        // they can touch views and finish the activity.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Yes finishes the activity and discards unsent changes; No keeps the user on the screen.
     */
    private fun saveChangesPopup(){
        MaterialAlertDialogBuilder(this).setTitle(R.string.confirm_changes)
            .setMessage(R.string.confirm_changes_message).setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                this@UpdateEmployeeDocumentsActivity.finish()
            }.setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * System back follows the same rule as the toolbar arrow: confirmation only when
     * confirmChanges is set.
     */
    override fun onBackPressed() {
        if(confirmChanges)
            saveChangesPopup()
        else
            super.onBackPressed()
    }
}
