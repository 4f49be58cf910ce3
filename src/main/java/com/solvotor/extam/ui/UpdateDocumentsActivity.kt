/*
 * Lets the user view, replace or clear eleven profile documents (taxation, address, driving,
 * other, and seven education slots) and send them to the server in one JSON POST. Each slot keeps
 * a file name and, once a new file is picked here, a Base64 copy of its bytes in a pair of fields;
 * getProfile seeds only the names from the Profile passed in the intent, so a name without Base64
 * means the file is still the one behind the profile URL. Tapping a slot's edit icon stores the
 * slot label in document, then runs checkPermissions, the picker popup, an optional crop and
 * onActivityResult, which reads that same label to choose which pair of fields to fill. Tapping a
 * thumbnail opens the shared preview dialog, whose delete icon clears the pair named by document.
 * The confirmChanges flag, raised by picks, deletions and title edits, makes back and the toolbar
 * arrow ask before leaving, and btnUpdateProfile checks the two titled slots before updateDocs
 * posts everything with Volley.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.Profile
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

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_update_documents.*

import org.json.JSONObject

class UpdateDocumentsActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "UpdateDocumentsActivity"
    /**
     * Profile parcelable read from the "data" extra; when it is absent getProfile is skipped and
     * every slot starts empty. A name without Base64 only ever comes from getProfile, which needs
     * this object, so the URL fallbacks in onClick only run when it is set.
     */
    private var profileDataList: Profile.ProfileDataList? = null
    /**
     * Opened as "USER_DATA" in onCreate; updateDocuments reads USER_ID from it, with "0" when the
     * key is missing.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shown by updateDocs just before the request is queued and dismissed by both Volley callbacks
     * in updateDocuments.
     */
    private lateinit var progressDialog: Dialog

    private val service = VolleyRequestService()
    private val apiController: VolleyController = VolleyController(service)

    /**
     * Matched in onRequestPermissionsResult to tell this screen's camera and storage request apart
     * from any other.
     */
    private val REQUEST_PERMISSION_CODE = 111
    /**
     * Gallery results under this code go on to the crop screen before anything is stored.
     */
    private val CHOOSE_IMAGE = 101
    /**
     * Camera results under this code also go to the crop screen, using imageUri rather than the
     * returned intent.
     */
    private val CLICK_IMAGE = 202
    /**
     * The crop screen, started with start(this), reports back under this request code.
     */
    private val AFTER_CROP = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
    /**
     * PDF picks under this code skip cropping and are encoded directly in onActivityResult.
     */
    private val CHOOSE_PDF = 303

    /**
     * Set by takeFromCamera to the FileProvider uri the camera writes into; the CLICK_IMAGE branch
     * of onActivityResult reads this field because the photo arrives through EXTRA_OUTPUT and not
     * in the result intent.
     */
    private var imageUri: Uri? = null

    /**
     * File name per slot. A non-empty name is what makes the slot's thumbnail open a preview, the
     * substring "pdf" in it picks the PDF path, and it is sent as the slot's Proof key. Cleared to
     * null by the preview's delete icon.
     */
    private var nameTaxId: String? = null
    private var nameAddress: String? = null
    private var nameDriving: String? = null
    private var nameOther: String? = null
    private var nameEdu10: String? = null
    private var nameEdu12: String? = null
    private var nameEduDiploma: String? = null
    private var nameEduGraduate: String? = null
    private var nameEduPostGraduate: String? = null
    private var nameEduHigherGraduate: String? = null
    private var nameEduOther: String? = null

    /**
     * Base64 of the bytes picked in this session, null otherwise. When set, previews use it
     * instead of the server URL and updateDocuments uploads it; it is always set together with the
     * matching name and cleared together with it.
     */
    private var base64TaxId: String? = null
    private var base64Address: String? = null
    private var base64Driving: String? = null
    private var base64Other: String? = null
    private var base64Edu10: String? = null
    private var base64Edu12: String? = null
    private var base64EduDiploma: String? = null
    private var base64EduGraduate: String? = null
    private var base64EduPostGraduate: String? = null
    private var base64EduHigherGraduate: String? = null
    private var base64EduOther: String? = null

    /**
     * Raised by any activity result, a non-empty title edit or a delete; when true, back and the
     * toolbar arrow show saveChangesPopup instead of closing.
     */
    private var confirmChanges = false
    /**
     * Slot label shared by three when blocks: onClick sets it, and both the delete listener and
     * onActivityResult branch on it. The label strings must match exactly in all three places, or
     * a pick or delete for that slot matches no branch and is dropped without a message.
     */
    private var document: String? = null

    /**
     * Preview dialog and its views, created once by imageDialog() in onCreate and reused for every
     * slot. Because they are lateinit, the show methods can only run after onCreate has built
     * them.
     */
    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_documents)

        // The Profile is read before getProfile is reached below, which fills the slot views from
        // it.
        if (intent != null) {
            profileDataList = intent.getParcelableExtra("data")
        }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // One progress dialog is reused for every upload.
        progressDialog = Utils.progressDialog(this)

        toolbar.title = "Update Documents"
        toolbar.setTitleTextColor(this.resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        // The arrow follows the same rule as onBackPressed: ask first only when something was
        // changed.
        toolbar.setNavigationOnClickListener {
            if (confirmChanges) {
                saveChangesPopup()
            } else {
                finish()
            }
        }

        // Runs before the TextWatchers are attached, so the titles getProfile writes into the two
        // text fields do not raise confirmChanges.
        if (profileDataList != null){
            getProfile()
        }

        // Any edit that leaves the Other Document title non-empty marks the screen changed;
        // clearing the field to empty does not raise the flag by itself.
        etOtherDocuments.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()){
                    confirmChanges = true
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

        })

        // Same rule for the Other Education Document title.
        etEduOtherDocuments.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()){
                    confirmChanges = true
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

        })

        // Must run before any click can reach showPdf, showBase64, showPdfFromUrl or
        // showImageFromUrl, since they use the dialog views created here.
        imageDialog()

        // Every slot gets two listeners: the thumbnail opens a preview and the edit icon starts a
        // new pick, both handled in onClick.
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

    override fun onClick(v: View?) {
        // A single when routes all 24 registered views by id; the eleven slots share the same
        // preview and edit pattern, and only the field names and labels differ.
        when(v!!.id){

            R.id.ivTaxId -> {

                // An empty slot has nothing to show, so the tap does nothing and document keeps
                // its previous label.
                if (nameTaxId.isNullOrEmpty()) return
                // Set before any preview is shown, so the dialog's delete icon clears this slot
                // and not the one tapped before.
                document = "Taxation Identity"

                // The type is taken from the name alone: "tax.pdf" takes the PDF path, while
                // "tax.jpg" takes the image path.
                if (nameTaxId!!.contains("pdf")){

                    // A PDF picked in this session is only in memory as Base64, so showPdf shows a
                    // PDF icon instead of rendering it.
                    if (base64TaxId != null){
                        showPdf()
                    }else{
                        // With no local copy the file is still the server's, so it is shown
                        // through the online viewer using the profile URL; an empty URL leaves the
                        // tap without effect.
                        if (!profileDataList!!.taxationIdentityProofUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.taxationIdentityProofUrl)
                        }
                    }
                }else{
                    // A local image is decoded straight from Base64; otherwise Glide loads the
                    // server copy.
                    if (base64TaxId != null){
                        showBase64(base64TaxId!!)
                    }else{
                        if (!profileDataList!!.taxationIdentityProofUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.taxationIdentityProofUrl!!)
                        }
                    }
                }
            }

            // The label is stored first because the picker, the crop and onActivityResult all run
            // later and use it to find this slot.
            R.id.ivEditTax->{
                document = "Taxation Identity"
                addDocs()
            }

            // Address slot: same flow as the tax slot, falling back to addressProofUrl.
            R.id.ivAddress->{

                if (nameAddress.isNullOrEmpty()) return
                document = "Address"

                if (nameAddress!!.contains("pdf")){

                    if (base64Address != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.addressProofUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.addressProofUrl)
                        }
                    }
                }else{
                    if (base64Address != null){
                        showBase64(base64Address!!)
                    }else{
                        if (!profileDataList!!.addressProofUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.addressProofUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditAddress->{
                document = "Address"
                addDocs()
            }

            // Driving slot: same flow, falling back to drivingLicenceProofUrl.
            R.id.ivDriving->{

                if (nameDriving.isNullOrEmpty()) return
                document = "Driving Licence"

                if (nameDriving!!.contains("pdf")){

                    if (base64Driving != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.drivingLicenceProofUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.drivingLicenceProofUrl)
                        }
                    }
                }else{
                    if (base64Driving != null){
                        showBase64(base64Driving!!)
                    }else{
                        if (!profileDataList!!.drivingLicenceProofUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.drivingLicenceProofUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditDriving->{
                document = "Driving Licence"
                addDocs()
            }

            // Other Document slot: same flow, falling back to otherDocunemtProofUrl, with the
            // field name spelled as in Profile.
            R.id.ivOther->{

                if (nameOther.isNullOrEmpty()) return
                document = "Other Document"

                if (nameOther!!.contains("pdf")){

                    if (base64Other != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.otherDocunemtProofUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.otherDocunemtProofUrl)
                        }
                    }
                }else{
                    if (base64Other != null){
                        showBase64(base64Other!!)
                    }else{
                        if (!profileDataList!!.otherDocunemtProofUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.otherDocunemtProofUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditOther->{
                document = "Other Document"
                addDocs()
            }

            // 10th education slot: same flow, falling back to eduDoc10thUrl.
            R.id.ivEdu10 -> {

                if (nameEdu10.isNullOrEmpty()) return
                document = "10 Education Document"

                if (nameEdu10!!.contains("pdf")){

                    if (base64Edu10 != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDoc10thUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDoc10thUrl)
                        }
                    }
                }else{
                    if (base64Edu10 != null){
                        showBase64(base64Edu10!!)
                    }else{
                        if (!profileDataList!!.eduDoc10thUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDoc10thUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEdu10->{
                document = "10 Education Document"
                addDocs()
            }

            // 12th education slot: same flow, falling back to eduDoc12thUrl.
            R.id.ivEdu12-> {

                if (nameEdu12.isNullOrEmpty()) return
                document = "12 Education Document"

                if (nameEdu12!!.contains("pdf")){

                    if (base64Edu12 != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDoc12thUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDoc12thUrl)
                        }
                    }
                }else{
                    if (base64Edu12 != null){
                        showBase64(base64Edu12!!)
                    }else{
                        if (!profileDataList!!.eduDoc12thUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDoc12thUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEdu12->{
                document = "12 Education Document"
                addDocs()
            }

            // Diploma slot: same flow, falling back to eduDocDiplomaUrl.
            R.id.ivEduDiploma -> {

                if (nameEduDiploma.isNullOrEmpty()) return
                document = "Diploma Education Document"

                if (nameEduDiploma!!.contains("pdf")){

                    if (base64EduDiploma != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDocDiplomaUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDocDiplomaUrl)
                        }
                    }
                }else{
                    if (base64EduDiploma != null){
                        showBase64(base64EduDiploma!!)
                    }else{
                        if (!profileDataList!!.eduDocDiplomaUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDocDiplomaUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEduDiploma->{
                document = "Diploma Education Document"
                addDocs()
            }

            // Graduate slot: same flow, falling back to eduDocGraduateUrl.
            R.id.ivEduGraduate -> {

                if (nameEduGraduate.isNullOrEmpty()) return
                document = "Graduate Education Document"

                if (nameEduGraduate!!.contains("pdf")){

                    if (base64EduGraduate != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDocGraduateUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDocGraduateUrl)
                        }
                    }
                }else{
                    if (base64EduGraduate != null){
                        showBase64(base64EduGraduate!!)
                    }else{
                        if (!profileDataList!!.eduDocGraduateUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDocGraduateUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEduGraduate -> {
                document = "Graduate Education Document"
                addDocs()
            }

            // Post graduate slot: same flow, falling back to eduDocPostGraduateUrl.
            R.id.ivEduPostGraduate -> {

                if (nameEduPostGraduate.isNullOrEmpty()) return
                document = "Post Graduate Education Document"

                if (nameEduPostGraduate!!.contains("pdf")){

                    if (base64EduPostGraduate != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDocPostGraduateUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDocPostGraduateUrl)
                        }
                    }
                }else{
                    if (base64EduPostGraduate != null){
                        showBase64(base64EduPostGraduate!!)
                    }else{
                        if (!profileDataList!!.eduDocPostGraduateUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDocPostGraduateUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEduPostGraduate -> {
                document = "Post Graduate Education Document"
                addDocs()
            }

            // The HigherGraduate fields pair with the profile's eduDocHighestQualificationUrl.
            R.id.ivEduHigherGraduate -> {

                if (nameEduHigherGraduate.isNullOrEmpty()) return
                document = "Higher Graduate Education Document"

                if (nameEduHigherGraduate!!.contains("pdf")){

                    if (base64EduHigherGraduate != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDocHighestQualificationUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDocHighestQualificationUrl)
                        }
                    }
                }else{
                    if (base64EduHigherGraduate != null){
                        showBase64(base64EduHigherGraduate!!)
                    }else{
                        if (!profileDataList!!.eduDocHighestQualificationUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDocHighestQualificationUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEduHigherGraduate -> {
                document = "Higher Graduate Education Document"
                addDocs()
            }

            // The EduOther fields pair with the profile's eduDocOtherQualificationUrl.
            R.id.ivEduOther -> {

                if (nameEduOther.isNullOrEmpty()) return
                document = "Other Education Document"

                if (nameEduOther!!.contains("pdf")){

                    if (base64EduOther != null){
                        showPdf()
                    }else{
                        if (!profileDataList!!.eduDocOtherQualificationUrl.isNullOrEmpty()){
                            showPdfFromUrl(profileDataList!!.eduDocOtherQualificationUrl)
                        }
                    }
                }else{
                    if (base64EduOther != null){
                        showBase64(base64EduOther!!)
                    }else{
                        if (!profileDataList!!.eduDocOtherQualificationUrl.isNullOrEmpty()){
                            showImageFromUrl(profileDataList!!.eduDocOtherQualificationUrl!!)
                        }
                    }
                }
            }

            R.id.ivEditEduOther -> {
                document = "Other Education Document"
                addDocs()
            }

            // Cancel always asks, whether or not anything changed.
            R.id.btnCancel->{
                cancelPopup()
            }

            // Taken case by case, the nested checks below keep one rule: each of the two titled
            // slots needs either both a title and a file or neither, and Other Document is checked
            // before Other Education Document. A file counts when either its Base64 or its name is
            // set, so a file kept from the profile qualifies. For example, the title "Passport"
            // with no file gives "Please add Other Document file", and a file with an empty title
            // gives "Please add Other Document Title".
            R.id.btnUpdateProfile->{
                // Checking Other Document
                if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){

                    // Here the Other title is non-empty, so a missing file stops the update.
                    if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                        Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Checking Other Education Document
                    if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){

                        // Both titles are filled, so the education file must exist too.
                        if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                            Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                            return
                        }

                        updateDocs()

                    }else{

                        // No education title and no education file: nothing to pair, so the update
                        // goes ahead.
                        if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                            updateDocs()
                            return
                        }

                        // Reached with an education file but an empty education title, so this
                        // ends in the title toast.
                        if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){
                            updateDocs()
                        }else{
                            Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{

                    // The Other title is empty; if it has no file either, only the education slot
                    // is left to check.
                    if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                        if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){

                            // Education title without an education file is rejected.
                            if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                                Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                                return
                            }

                            if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){

                                if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                                    Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                                    return
                                }

                                updateDocs()
                                return
                            }

                            // The Other slot has no file here, so with the education pair complete
                            // the update is sent.
                            if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                                updateDocs()
                                return
                            }

                            if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){
                                updateDocs()
                            }else{
                                Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                            }

                        }else{

                            // Neither titled slot has anything, so the update goes ahead with the
                            // other nine slots.
                            if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                                updateDocs()
                                return
                            }

                            // An education file without its title ends at the title toast below.
                            if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){

                                if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){

                                    if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                                        Toast.makeText(this, "Please add Other Document file", Toast.LENGTH_SHORT).show()
                                        return
                                    }

                                    updateDocs()
                                    return
                                }

                                if (base64Other.isNullOrEmpty() && nameOther.isNullOrEmpty()){
                                    updateDocs()
                                    return
                                }

                                if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){
                                    updateDocs()
                                }else{
                                    Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                                }

                            }else{
                                Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }else{

                        // The Other slot has a file, so from here on its title must be filled.
                        if (etOtherDocuments.text!!.trim().toString().isNotEmpty()){

                            if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){

                                // Both titles filled: the education file must exist as well.
                                if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                                    Toast.makeText(this, "Please add Other Education Document file", Toast.LENGTH_SHORT).show()
                                    return
                                }

                                updateDocs()

                            }else{

                                // The education title is empty here, so the update is only allowed
                                // when the education slot has no file either.
                                if (base64EduOther.isNullOrEmpty() && nameEduOther.isNullOrEmpty()){
                                    updateDocs()
                                    return
                                }

                                if (etEduOtherDocuments.text!!.trim().toString().isNotEmpty()){
                                    updateDocs()
                                }else{
                                    Toast.makeText(this, "Please add Other Education Document Title", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }else{
                            // An Other Document file with no title stops the update.
                            Toast.makeText(this, "Please add Other Document Title", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The progress dialog is shown only when a request will actually be queued; the Volley
     * callbacks dismiss it.
     */
    private fun updateDocs() {

        // Utils().verifyAvailableNetwork decides whether to send; with no network only a toast is
        // shown and nothing is kept for later.
        if(Utils().verifyAvailableNetwork(applicationContext)){
            progressDialog.show()
            updateDocuments()
        }else{
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from every edit icon after document is set; all picking starts with the permission
     * check.
     */
    private fun addDocs() {
        checkPermissions()
    }

    /**
     * The WebView and spinner are hidden because a previous URL preview may have left them visible
     * in the reused dialog.
     */
    private fun showPdf() {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivBigImage.setImageResource(R.drawable.ic_pdf)
    }

    /**
     * Hands the server URL to an embedded online viewer as its url parameter, so the PDF is shown
     * inside the preview dialog instead of being downloaded.
     */
    private fun showPdfFromUrl(url: String?) {

        progressBar.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        imageDialog.show()
        val pdfUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=$url"
        // JavaScript is turned on because the viewer page is interactive.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            // Every link the page opens is wrapped in the viewer again and loaded in this same
            // WebView, so browsing stays inside the dialog.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
                return true
            }

            // The spinner shown at the start is hidden when any page finishes.
            override fun onPageFinished(view: WebView, url: String) {
                if (progressBar.visibility == View.VISIBLE) progressBar.visibility = View.GONE
            }

            // Load failures are only shown as a toast; the dialog stays open.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@UpdateDocumentsActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }

        // The client is set before loading so the first page already reports progress and errors
        // through it.
        webView.loadUrl(pdfUrl)
    }

    /**
     * Shows an image picked in this session from its in-memory Base64, the only preview that turns
     * the delete icon on.
     */
    private fun showBase64(base64: String?) {

        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()
        ivDelete.visibility = View.VISIBLE

        // Base64.DEFAULT decoding also accepts the single-line NO_WRAP text made by
        // encodeFileToBase64Binary. If the bytes are not an image, decodeByteArray returns null
        // and the preview stays blank.
        val imageByteArray = Base64.decode(base64!!.toByteArray(), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
        ivBigImage.setImageBitmap(bitmap)
    }

    /**
     * Shows the server copy of an image slot in the reused preview dialog.
     */
    private fun showImageFromUrl(url: String) {

        // Hides the WebView and spinner that a PDF preview may have left on.
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        imageDialog.show()

        // Image from Url
        Glide.with(applicationContext).load(url).into(ivBigImage)
    }

    /**
     * Confirms leaving; Yes closes the screen without saving, even when nothing has changed.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Builds the full-screen preview dialog once; the views it holds are kept in fields so the
     * show methods and the delete listener can reach them later.
     */
    private fun imageDialog() {

        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        // A transparent window plus MATCH_PARENT size lets the dialog layout fill the whole
        // screen.
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBigImage = imageDialog.findViewById(R.id.ivImage)
        val ivClose = imageDialog.findViewById<ImageView>(R.id.ivClose)
        ivDelete = imageDialog.findViewById(R.id.ivDelete)
        webView = imageDialog.findViewById(R.id.webView)
        progressBar = imageDialog.findViewById(R.id.progressBar)

        ivClose.setOnClickListener {
            imageDialog.dismiss()
        }

        // Clears the slot named by document, which the last thumbnail tap set. Both fields go to
        // null, so updateDocuments leaves out both keys of that slot, and the slot's thumbnail no
        // longer opens a preview.
        ivDelete.setOnClickListener {
            confirmChanges = true
            // A label that matches no branch still raises confirmChanges and closes the dialog,
            // but clears nothing.
            when (document) {
                "Taxation Identity" -> {
                    findViewById<ImageView>(R.id.ivTaxId).setImageResource(R.drawable.ic_help)
                    nameTaxId = null
                    base64TaxId = null
                }

                "Address" -> {
                    findViewById<ImageView>(R.id.ivAddress).setImageResource(R.drawable.ic_help)
                    nameAddress = null
                    base64Address = null
                }

                "Driving Licence" -> {
                    findViewById<ImageView>(R.id.ivDriving).setImageResource(R.drawable.ic_help)
                    nameDriving = null
                    base64Driving = null
                }

                "Other Document" -> {
                    findViewById<ImageView>(R.id.ivOther).setImageResource(R.drawable.ic_help)
                    nameOther = null
                    base64Other = null
                }

                "10 Education Document" -> {
                    findViewById<ImageView>(R.id.ivEdu10).setImageResource(R.drawable.ic_help)
                    nameEdu10 = null
                    base64Edu10 = null
                }

                "12 Education Document" -> {
                    findViewById<ImageView>(R.id.ivEdu12).setImageResource(R.drawable.ic_help)
                    nameEdu12 = null
                    base64Edu12 = null
                }

                "Diploma Education Document" -> {
                    findViewById<ImageView>(R.id.ivEduDiploma).setImageResource(R.drawable.ic_help)
                    nameEduDiploma = null
                    base64EduDiploma = null
                }

                "Graduate Education Document" -> {
                    findViewById<ImageView>(R.id.ivEduGraduate).setImageResource(R.drawable.ic_help)
                    nameEduGraduate = null
                    base64EduGraduate = null
                }

                "Post Graduate Education Document" -> {
                    findViewById<ImageView>(R.id.ivEduPostGraduate).setImageResource(R.drawable.ic_help)
                    nameEduPostGraduate = null
                    base64EduPostGraduate = null
                }

                "Higher Graduate Education Document" -> {
                    findViewById<ImageView>(R.id.ivEduHigherGraduate).setImageResource(R.drawable.ic_help)
                    nameEduHigherGraduate = null
                    base64EduHigherGraduate = null
                }

                "Other Education Document" -> {
                    findViewById<ImageView>(R.id.ivEduOther).setImageResource(R.drawable.ic_help)
                    nameEduOther = null
                    base64EduOther = null
                }
            }
            imageDialog.dismiss()
        }
    }

    /**
     * Checks camera and both storage permissions together, then either asks for them or opens the
     * picker popup straight away.
     */
    private fun checkPermissions() {

        val camera = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.CAMERA)

        val readExternal = ContextCompat.checkSelfPermission(
            this, Manifest.permission.READ_EXTERNAL_STORAGE)

        val writeExternal = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted; camera granted with both storage permissions denied gives 0 + -1 + -1 = -2
        // and leads to a request.
        if (camera + readExternal + writeExternal != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The result arrives in onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_CODE)

            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_CODE)
            }
        } else {
            // All three are already granted, so the picker opens without a system prompt.
            getImagesPopup()
        }
    }

    /**
     * Handles the reply to checkPermissions; document still holds the slot chosen before the
     * prompt, so a later pick still lands in that slot.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_CODE) {

            // The same sum rule as in checkPermissions: the total of the first three results is 0
            // only when each of them is granted.
            if (grantResults.size > 0 && (grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                getImagesPopup()
            } else {

                // On denial this dialog offers another route to granting the permissions.
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Please Grant Permissions")
                dialog.setMessage("To update profile picture please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")
                dialog.setPositiveButton("YES"
                ) { _, _ ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        checkPermissions()
                    } else {
                        // Opens this app's system details page, where permissions can be granted
                        // by hand; the package: uri names this app.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + applicationContext.packageName)
                        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page from staying
                        // in the back stack or in recents after the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }

                // Declining only shows a toast; no pick is started.
                dialog.setNegativeButton("No") { _, _ ->
                    Toast.makeText(applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT).show()
                }
                val alertDialog = dialog.create()
                alertDialog.show()
            }
        }
    }

    /**
     * Bottom dialog offering gallery, camera or PDF. The local imageDialog shadows the
     * preview-dialog field, so these are two separate dialogs.
     */
    private fun getImagesPopup() {

        val imageDialog = Dialog(this)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_image_picker)
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setGravity(Gravity.BOTTOM)
        imageDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = imageDialog.findViewById<TextView>(R.id.tvTitle)
        // The same picker layout is given a document title here.
        tvTitle.text = "Choose Document"

        val clGallery = imageDialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = imageDialog.findViewById<ConstraintLayout>(R.id.clCamera)
        val clPdf = imageDialog.findViewById<ConstraintLayout>(R.id.clPdf)

        // Each option starts its picker, then dismisses this dialog; the result comes back to
        // onActivityResult.
        clGallery.setOnClickListener {
            pickImageFromGallery()
            imageDialog.dismiss()
        }

        clCamera.setOnClickListener {
            takeFromCamera()
            imageDialog.dismiss()
        }

        // The PDF option is made visible here so that documents can be chosen as PDFs.
        clPdf.visibility = View.VISIBLE
        clPdf.setOnClickListener {
            choosePdf()
            imageDialog.dismiss()
        }

        imageDialog.show()
    }

    /**
     * Any image type can be picked; the result goes to the crop screen under CHOOSE_IMAGE.
     */
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, CHOOSE_IMAGE)
    }

    /**
     * Creates an empty file for the camera to write into and launches the camera with that file's
     * content uri.
     */
    private fun takeFromCamera() {

        val calendar = Calendar.getInstance()
        // The file name starts with the current time in milliseconds and createTempFile adds its
        // own unique part, so repeated shots get separate files in the app's own pictures folder.
        val imagePath: File = File.createTempFile(calendar.timeInMillis.toString(),
            ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Without an app that handles ACTION_IMAGE_CAPTURE nothing is launched, imageUri keeps its
        // old value, and the empty file stays on disk.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // The authority, packageName plus ".files", must match the FileProvider declared for
            // the app, or getUriForFile throws.
            imageUri = FileProvider.getUriForFile(this, applicationContext.getPackageName() + ".files", imagePath)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(cameraIntent, CLICK_IMAGE)
        }
    }

    /**
     * Restricts the content picker to PDFs; the chosen uri returns under CHOOSE_PDF.
     */
    private fun choosePdf() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "application/pdf"
        startActivityForResult(intent, CHOOSE_PDF)
    }

    /**
     * Routes each picker result to the slot named by document: images go through the crop screen
     * first, while PDFs are encoded at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Raised before the result code is checked, so even a cancelled picker counts as a change.
        confirmChanges = true

        if (requestCode == CHOOSE_IMAGE) {

            if (resultCode == RESULT_OK) {
                // Hands the gallery uri to the crop screen; its result returns under AFTER_CROP,
                // where it is stored.
                CropImage.activity(data!!.data!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }

        } else if (requestCode == CLICK_IMAGE) {

            if (resultCode == RESULT_OK) {
                // The photo is in the file behind imageUri, so that uri is cropped instead of
                // anything in data.
                CropImage.activity(imageUri!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
            }

        } else if (requestCode == AFTER_CROP) {

            // Read before the result code is checked; only on RESULT_OK is its uri used.
            val result = CropImage.getActivityResult(data)

            if (resultCode == RESULT_OK) {

                // For each slot the cropped uri gives the name through Utils().getImageName, the
                // thumbnail bitmap through Utils().getBitmap, and the bytes as Base64. The IMAGE
                // branch of encodeFileToBase64Binary sizes its buffer from the uri's file path.
                when (document) {

                    "Taxation Identity" -> {
                        nameTaxId = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivTaxId).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64TaxId = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Address" -> {
                        nameAddress = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivAddress).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Address = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Driving Licence" -> {
                        nameDriving = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivDriving).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Driving = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Other Document" -> {
                        nameOther = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivOther).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Other = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "10 Education Document" -> {
                        nameEdu10 = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEdu10).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Edu10 = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "12 Education Document" -> {
                        nameEdu12 = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEdu12).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64Edu12 = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Diploma Education Document" -> {
                        nameEduDiploma = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEduDiploma).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduDiploma = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Graduate Education Document" -> {
                        nameEduGraduate = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEduGraduate).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduGraduate = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Post Graduate Education Document" -> {
                        nameEduPostGraduate = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEduPostGraduate).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduPostGraduate = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Higher Graduate Education Document" -> {
                        nameEduHigherGraduate = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEduHigherGraduate).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduHigherGraduate = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }

                    "Other Education Document" -> {
                        nameEduOther = Utils().getImageName(this, result.uri)
                        findViewById<ImageView>(R.id.ivEduOther).setImageBitmap(Utils().getBitmap(this, result.uri))
                        base64EduOther = encodeFileToBase64Binary(result.uri, "IMAGE")
                    }
                }
            }

        } else if (requestCode == CHOOSE_PDF) {

            if (resultCode == RESULT_OK){

                // PDFs keep their picked uri: the name comes from Utils().getImageName and the
                // thumbnail becomes the PDF icon. A later thumbnail tap only takes the PDF preview
                // if that name contains "pdf".
                when (document) {

                    "Taxation Identity" -> {
                        nameTaxId = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivTaxId).setImageResource(R.drawable.ic_pdf)
                        base64TaxId = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Address" -> {
                        nameAddress = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivAddress).setImageResource(R.drawable.ic_pdf)
                        base64Address = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Driving Licence" -> {
                        nameDriving = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivDriving).setImageResource(R.drawable.ic_pdf)
                        base64Driving = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Other Document" -> {
                        nameOther = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivOther).setImageResource(R.drawable.ic_pdf)
                        base64Other = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "10 Education Document" -> {
                        nameEdu10 = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEdu10).setImageResource(R.drawable.ic_pdf)
                        base64Edu10 = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "12 Education Document" -> {
                        nameEdu12 = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEdu12).setImageResource(R.drawable.ic_pdf)
                        base64Edu12 = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Diploma Education Document" -> {
                        nameEduDiploma = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEduDiploma).setImageResource(R.drawable.ic_pdf)
                        base64EduDiploma = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Graduate Education Document" -> {
                        nameEduGraduate = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEduGraduate).setImageResource(R.drawable.ic_pdf)
                        base64EduGraduate = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Post Graduate Education Document" -> {
                        nameEduPostGraduate = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEduPostGraduate).setImageResource(R.drawable.ic_pdf)
                        base64EduPostGraduate = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Higher Graduate Education Document" -> {
                        nameEduHigherGraduate = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEduHigherGraduate).setImageResource(R.drawable.ic_pdf)
                        base64EduHigherGraduate = encodeFileToBase64Binary(data.data!!, "PDF")
                    }

                    "Other Education Document" -> {
                        nameEduOther = Utils().getImageName(this, data!!.data!!)
                        findViewById<ImageView>(R.id.ivEduOther).setImageResource(R.drawable.ic_pdf)
                        base64EduOther = encodeFileToBase64Binary(data.data!!, "PDF")
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file behind uri into a buffer sized up front and returns it as one-line
     * Base64. Images take the size from File(uri.path), PDFs from DocumentFile.fromSingleUri. Read
     * exceptions are only logged, so the text still encodes whatever reached the buffer, and any
     * unread tail stays zero bytes.
     */
    private fun encodeFileToBase64Binary(uri: Uri, type: String): String {

        val bytes = if (type == "IMAGE") {
            ByteArray(File(uri.path).length().toInt())
        } else {
            ByteArray(DocumentFile.fromSingleUri(this, uri)!!.length().toInt())
        }

        try {
            // contentResolver can open both the file uri of a cropped image and the content uri of
            // a picked PDF.
            val inputStream = BufferedInputStream(contentResolver.openInputStream(uri))
            var offset = 0
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends; reads of 6000 and then 4000 bytes fill a 10000-byte buffer
            // in two passes.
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
        // NO_WRAP leaves out line breaks so the text fits one JSON string; the output is 4
        // characters per 3 bytes, so 100000 bytes become 133336 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /*---------- Fill document views from the profile passed in the intent -----------*/
    private fun getProfile(){

        // Tax Identity
        if (!profileDataList!!.taxationIdentityProofUrl.isNullOrEmpty()){

            // Only the name is taken from the profile, and only when the slot's URL is non-empty;
            // Base64 stays null, so this file is previewed from its URL and not re-uploaded unless
            // replaced. Here ".pdf" with the dot picks the PDF icon, while onClick tests "pdf"
            // alone.
            nameTaxId = profileDataList!!.taxationIdentityProof
            if (profileDataList!!.taxationIdentityProof!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivTaxId).setImageResource(R.drawable.ic_pdf)
            }else{
                // Glide loads the server image straight into the slot thumbnail.
                Glide.with(this).load(profileDataList!!.taxationIdentityProofUrl)
                    .into(findViewById(R.id.ivTaxId))
            }
        }

        // Address
        if (!profileDataList!!.addressProofUrl.isNullOrEmpty()){

            // Address slot, filled by the same rule.
            nameAddress = profileDataList!!.addressProof
            if (profileDataList!!.addressProof!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivAddress).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.addressProofUrl)
                    .into(findViewById(R.id.ivAddress))
            }
        }

        // Driving Licence
        if (!profileDataList!!.drivingLicenceProofUrl.isNullOrEmpty()){

            // Driving slot, filled by the same rule.
            nameDriving = profileDataList!!.drivingLicenceProof
            if (profileDataList!!.drivingLicenceProof!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivDriving).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.drivingLicenceProofUrl)
                    .into(findViewById(R.id.ivDriving))
            }
        }

        // Other Documents
        if (!profileDataList!!.otherDocunemtProofUrl.isNullOrEmpty()){

            nameOther = profileDataList!!.otherDocunemtProof
            // The saved title is written before the TextWatcher is attached in onCreate, so it
            // does not raise confirmChanges.
            etOtherDocuments.text = Editable.Factory.getInstance().newEditable(profileDataList!!.otherDocunemtTitle)
            if (profileDataList!!.otherDocunemtProof!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivOther).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.otherDocunemtProofUrl)
                    .into(findViewById(R.id.ivOther))
            }
        }

        // 10th Educational Documents
        if (!profileDataList!!.eduDoc10thUrl.isNullOrEmpty()){


            // 10th education slot, filled by the same rule.
            nameEdu10 = profileDataList!!.eduDoc10th
            if (profileDataList!!.eduDoc10th!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEdu10).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDoc10thUrl)
                    .into(findViewById(R.id.ivEdu10))
            }
        }

        // 12th Educational Documents
        if (!profileDataList!!.eduDoc12thUrl.isNullOrEmpty()){

            // 12th education slot, filled by the same rule.
            nameEdu12 = profileDataList!!.eduDoc12th
            if (profileDataList!!.eduDoc12th!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEdu12).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDoc12thUrl)
                    .into(findViewById(R.id.ivEdu12))
            }
        }

        // Diploma Educational Documents
        if (!profileDataList!!.eduDocDiplomaUrl.isNullOrEmpty()){

            // Diploma slot, filled by the same rule.
            nameEduDiploma = profileDataList!!.eduDocDiploma
            if (profileDataList!!.eduDocDiploma!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEduDiploma).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDocDiplomaUrl)
                    .into(findViewById(R.id.ivEduDiploma))
            }
        }

        // Graduate Educational Documents
        if (!profileDataList!!.eduDocGraduateUrl.isNullOrEmpty()){

            // Graduate slot, filled by the same rule.
            nameEduGraduate = profileDataList!!.eduDocGraduate
            if (profileDataList!!.eduDocGraduate!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEduGraduate).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDocGraduateUrl)
                    .into(findViewById(R.id.ivEduGraduate))
            }
        }

        // Post Graduate Educational Documents
        if (!profileDataList!!.eduDocPostGraduateUrl.isNullOrEmpty()){

            // Post graduate slot, filled by the same rule.
            nameEduPostGraduate = profileDataList!!.eduDocPostGraduate
            if (profileDataList!!.eduDocPostGraduate!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEduPostGraduate).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDocPostGraduateUrl)
                    .into(findViewById(R.id.ivEduPostGraduate))
            }
        }

        // Highest Qualification Educational Documents
        if (!profileDataList!!.eduDocHighestQualificationUrl.isNullOrEmpty()){

            // The profile's highest qualification fills the HigherGraduate fields.
            nameEduHigherGraduate = profileDataList!!.eduDocHighestQualification
            if (profileDataList!!.eduDocHighestQualification!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEduHigherGraduate).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDocHighestQualificationUrl)
                    .into(findViewById(R.id.ivEduHigherGraduate))
            }
        }

        // Other Qualification Educational Documents
        if (!profileDataList!!.eduDocOtherQualificationUrl.isNullOrEmpty()){

            nameEduOther = profileDataList!!.eduDocOtherQualification
            // Prefills the education title, which btnUpdateProfile later requires whenever this
            // slot has a file.
            etEduOtherDocuments.text = Editable.Factory.getInstance().newEditable(profileDataList!!.eduDocOtherQualificationTitle)
            if (profileDataList!!.eduDocOtherQualification!!.contains(".pdf")){
                findViewById<ImageView>(R.id.ivEduOther).setImageResource(R.drawable.ic_pdf)
            }else{
                Glide.with(this).load(profileDataList!!.eduDocOtherQualificationUrl)
                    .into(findViewById(R.id.ivEduOther))
            }
        }

    }

    /**
     * Builds one JSON body for all slots: a kept profile file sends only its name, a new pick
     * sends name and Base64, and a cleared or empty slot sends neither key. The two titles are
     * always sent, even when empty.
     */
    private fun updateDocuments() {
        val map: MutableMap<String?, Any?> = HashMap()
        // USER_ID defaults to "0" when the preference is missing, and the same value is sent again
        // as SubmittedBy.
        map["UserId"] = sharedPreferences.getString("USER_ID", "0").toString()

        // Taxation Identity
        if (nameTaxId != null) map["TaxationIdentityProof"] = nameTaxId
        if (base64TaxId != null) map["TaxationIdentityProofBase64"] = base64TaxId

        // Address
        if (nameAddress != null) map["AddressProof"] = nameAddress
        if (base64Address != null) map["AddressProofBase64"] = base64Address

        // Driving
        if (nameDriving != null) map["DrivingLicenceProof"] = nameDriving
        if (base64Driving != null) map["DrivingLicenceProofBase64"] = base64Driving

        // Other Document
        map["OtherDocunemtTitle"] = etOtherDocuments.text!!.trim().toString()
        if (nameOther != null) map["OtherDocunemtProof"] = nameOther
        if (base64Other != null) map["OtherDocunemtProofBase64"] = base64Other

        // Educational Documents

        // 10
        if (nameEdu10 != null) map["EduDoc10th"] = nameEdu10
        if (base64Edu10 != null) map["EduDoc10thBase64"] = base64Edu10

        // 12
        if (nameEdu12 != null) map["EduDoc12th"] = nameEdu12
        if (base64Edu12 != null) map["EduDoc12thBase64"] = base64Edu12

        if (nameEdu12 != null) map["EduDoc12th"] = nameEdu12
        if (base64Edu12 != null) map["EduDoc12thBase64"] = base64Edu12

        // Diploma
        if (nameEduDiploma != null) map["EduDocDiploma"] = nameEduDiploma
        if (base64EduDiploma != null) map["EduDocDiplomaBase64"] = base64EduDiploma

        // Graduate
        if (nameEduGraduate != null) map["EduDocGraduate"] = nameEduGraduate
        if (base64EduGraduate != null) map["EduDocGraduateBase64"] = base64EduGraduate

        // Post Graduate
        if (nameEduPostGraduate != null) map["EduDocPostGraduate"] = nameEduPostGraduate
        if (base64EduPostGraduate != null) map["EduDocPostGraduateBase64"] = base64EduPostGraduate

        // Higher Qualification
        if (nameEduHigherGraduate != null) map["EduDocHighestQualification"] = nameEduHigherGraduate
        if (base64EduHigherGraduate != null) map["EduDocHighestQualificationBase64"] = base64EduHigherGraduate

        // Other Education Document
        map["EduDocOtherQualificationTitle"] = etEduOtherDocuments.text!!.trim().toString()
        if (nameEduOther != null) map["EduDocOtherQualification"] = nameEduOther
        if (base64EduOther != null) map["EduDocOtherQualificationBase64"] = base64EduOther

        map["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()

        // JSONObject copies the map's entries; keys that were never put are simply absent from the
        // body.
        val jsonObject = JSONObject(map)
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}Users/UpdateDocumentInfo",
            jsonObject, { response ->

                val data = JSONObject(response.toString())

                // On success the screen closes; finish() only schedules that, so the toast and the
                // dismiss below still run.
                if (data.getBoolean("IsSuccess")) {
                    finish()
                }

                // The server's Message is shown on success and on failure alike.
                Toast.makeText(this, data.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()

            }, { error ->
                progressDialog.dismiss()
                // Network and HTTP errors only show a toast; the picked files stay in memory, so
                // the user can tap update again.
                Toast.makeText(this, "Volley error: $error", Toast.LENGTH_SHORT).show()
            }
        )

        // Starts with a 10-second timeout and allows 2 retries; with the default multiplier of 1
        // each retry doubles the timeout, giving attempts of 10, 20 and 40 seconds, and each retry
        // sends the POST again.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // The request goes on the app-wide Volley queue, and its callbacks run on the main thread.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Asks before leaving with unsaved changes; Yes closes without uploading anything, No keeps
     * the screen open.
     */
    private fun saveChangesPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.confirm_changes)
            .setMessage(R.string.confirm_changes_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                finish()
            })
            .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            .show()
    }

    /**
     * Back follows the same rule as the toolbar arrow: it asks first only when confirmChanges is
     * set.
     */
    override fun onBackPressed() {
        if (confirmChanges) {
            saveChangesPopup()
        } else {
            super.onBackPressed()
        }
    }

}
