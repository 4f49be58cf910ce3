/*
 * Shows the signed-in user's profile, lets the user edit it, and posts the edited form back to the
 * server. onCreate wires the views, builds the image-viewer dialog and starts getProfile, whose
 * callback fills the fields and then clears confirmChanges. Edits, date picks, gender changes and
 * image results set that flag, so leaving the screen asks for confirmation. A new picture passes
 * through permission checks, a camera or gallery intent and then a square crop, and ends as a
 * Base64-decodable string in strLogo. The Update button validates the fields in a fixed order and
 * calls updateProfile, whose success path stores the returned profile in the USER_DATA preferences
 * and closes the screen.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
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
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.Profile
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_update_profile.*

import org.json.JSONObject

class UpdateProfileActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "UpdateProfileActivity"
    /**
     * Set from the checked radio button's text or from the fetched profile. It stays null until
     * one of those happens, and the Update button refuses to submit while it is null.
     */
    private var gender: String? = null
    /**
     * Date of birth sent to the server: the fetched value as received, or "yyyy-M-d" without zero
     * padding after a picker selection.
     */
    private var dob: String? = null
    /**
     * Encoded picture produced after cropping and decoded by setImage. An empty string means the
     * picture was deleted, which keeps DefaultPictureBase64 out of the request.
     */
    private var strLogo: String? = null
    /**
     * Picture name sent as DefaultPicture. It starts as the server's defaultPicture so an
     * unchanged picture is resent, and the delete button empties it.
     */
    private var strLogoName: String? = null
    /**
     * Server picture address, shown in the big-image dialog when there is no new local picture.
     */
    private var pictureUrl: String? = null
    private lateinit var imageDialog: Dialog
    private var isUpdateLogo = false
    /**
     * True once the user has changed something since the profile was loaded; it decides whether
     * back and the toolbar arrow ask before closing.
     */
    private var confirmChanges = false

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var progressDialog: Dialog

    //image picker
    private lateinit var imageName: String
    private lateinit var imageUri: Uri
    /**
     * Request codes that the activity-result and permission-result handlers dispatch on, so each
     * must stay distinct from the others and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202
    private val TAKE_CROP = 303
    private val PICK_CROP = 404
    /**
     * Last date chosen in the picker, with the month zero-based as DatePicker expects. onCreate
     * seeds it with today, so the picker reopens on the previous choice.
     */
    private var uDay = 0
    private var uMonth = 0
    private var uYear = 0
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    /**
     * Read from the "data" extra, then replaced by the parsed server profile when getProfile
     * succeeds.
     */
    private var profileDataList: Profile.ProfileDataList? = null

    private val service: VolleyRequestService = VolleyRequestService()
    private val apiController: VolleyController =
        VolleyController(service)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        if (intent != null) {
            profileDataList = intent.getParcelableExtra<Profile.ProfileDataList>("data")
        }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)
        firebaseAuth = FirebaseAuth.getInstance()

        toolbar.title = "Update Profile"
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))

        // A profile counts as complete when NAME, EMAIL and GENDER are all stored. Only then can
        // the user leave without saving, through a back arrow that first asks about unsaved
        // changes; otherwise the cancel button is hidden.
        if (!sharedPreferences.getString("NAME", null).isNullOrEmpty() && !sharedPreferences.getString(
                "EMAIL",
                null
            ).isNullOrEmpty() && !sharedPreferences.getString("GENDER", null).isNullOrEmpty()
        ) {
            toolbar.setNavigationIcon(R.drawable.ic_back)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                if (confirmChanges) {
                    saveChangesPopup()
                } else {
                    finish()
                }
            }
        } else {
            setSupportActionBar(toolbar)
            btnCancel.visibility = View.GONE
        }

        // The dialog must exist before the iv_profile click listener below can show it.
        imageDialog()

        // Its result arrives asynchronously after the watchers and radio listener below are
        // attached, so they fire while the fields are filled; getProfile clears confirmChanges
        // afterwards for that reason.
        getProfile()

        // Gender takes the checked button's label text, which is the value updateProfile later
        // sends.
        radioGroup.setOnCheckedChangeListener { _, checkId ->
            val radio: RadioButton = findViewById(checkId)
            gender = radio.text.toString()
            confirmChanges = true
        }

        // A newly picked picture takes precedence over the server picture and can be deleted; the
        // server picture can only be viewed. With neither, the tap does nothing.
        iv_profile.setOnClickListener {
            if (!strLogo.isNullOrEmpty()) {
                imageDialog.show()
                ivDelete.visibility = View.VISIBLE
                setImage(strLogo!!)
            } else if (!pictureUrl.isNullOrEmpty()) {
                imageDialog.show()
                ivDelete.visibility = View.GONE
                Glide.with(applicationContext)
                    .load(pictureUrl)
                    .into(ivBigImage)
            }
        }

        // Today's date, used as the picker's initial selection.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val currentDate = sdf.format(Date())
        // Splitting "dd-MM-yyyy" gives day, month and year. The month is reduced by one because
        // DatePicker months run 0 to 11, so a formatted month "03" becomes 2.
        val dateSplitter = currentDate.split("-")
        uDay = dateSplitter[0].toInt()
        uMonth = dateSplitter[1].toInt() - 1
        uYear = dateSplitter[2].toInt()

        etDOB.setOnClickListener {
            // These Calendar fields only seed the constructor; updateDate below replaces them with
            // the stored choice.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            // The listener writes the display text as "d-M-yyyy" and dob as "yyyy-M-d", both
            // adding one back to the zero-based month. Picking month index 10, day 4 shows
            // "4-11-<year>" and stores "<year>-11-4".
            val dateFrom = DatePickerDialog(
                this,
                // listener
                DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                    confirmChanges = true
                    etDOB.text = Editable.Factory.getInstance().newEditable(
                        "$mDay-" + (mMonth + 1) + "-$mYear"
                    )
                    dob = "$mYear-" + (mMonth + 1) + "-$mDay"
                    uYear = mYear
                    uMonth = mMonth
                    uDay = mDay
                },
                // set date picker in current date
                // by passing current year, current month,
                // and current day in the function
                year, month, day
            )

            // Caps the picker at the current time so a birth date cannot be in the future.
            // updateDate then moves the picker from today to the last chosen date held in uYear,
            // uMonth and uDay.
            dateFrom.datePicker.maxDate = System.currentTimeMillis()
            dateFrom.updateDate(uYear, uMonth, uDay)
            dateFrom.show()
        }

        // Each watcher marks the form as changed only when the new text is non-empty, so clearing
        // a field by itself does not set confirmChanges.
        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etCity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etState.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etCountry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etZipCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    confirmChanges = true
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        btnCancel.setOnClickListener(this)
        btnUpdateProfile.setOnClickListener(this)
        ivEditPic.setOnClickListener(this)
    }

    /**
     * Builds the full-screen picture viewer once. ivBigImage and ivDelete are kept in fields so
     * the iv_profile click and setImage can reach them.
     */
    private fun imageDialog() {
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBigImage = imageDialog.findViewById(R.id.ivImage)
        val ivClose = imageDialog.findViewById<ImageView>(R.id.ivClose)
        ivDelete = imageDialog.findViewById(R.id.ivDelete)

        ivClose.setOnClickListener {
            imageDialog.dismiss()
        }

        // Deleting empties both strLogo and strLogoName, so updateProfile sends neither picture
        // key, and the main image falls back to a default picture loaded from the server.
        ivDelete.setOnClickListener {
            confirmChanges = true
            strLogo = ""
            strLogoName = ""

            ivPic.setImageDrawable(null)
            iv_profile.setImageDrawable(null)
            imageDialog.dismiss()
            Glide.with(this)
                .load("http://api.budget-service.example/upload/user/user-default-picture.png")
                .into(iv_profile)
        }
    }

    /**
     * Decodes the Base64 text held in strLogo into bytes and then a bitmap for the viewer.
     * BitmapFactory returns null for bytes it cannot decode, which leaves the view blank.
     */
    private fun setImage(base64: String) {
        val imageAsBytes = Base64.decode(base64.toByteArray(), Base64.DEFAULT)
        ivBigImage.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                cancelPopup()
            }

            R.id.btnUpdateProfile -> {
                when {
                    etName.text.toString().isEmpty() -> {
                        etName.error = "Please Enter Name"
                        etName.requestFocus()
                    }

                    etEmail.text.toString().isEmpty() -> {
                        etEmail.error = "Please Enter Email"
                        etEmail.requestFocus()
                    }

                    !etEmail.text.toString().trim().contains("@") || !etEmail.text.toString()
                        .trim().contains(".") -> {
                        etEmail.error = "Please Enter valid Email"
                        etEmail.requestFocus()
                    }

                    gender == null -> {
                        Toast.makeText(applicationContext, "Please Select Gender", Toast.LENGTH_SHORT)
                            .show()
                    }

                    etDOB.text.toString().isEmpty() -> {
                        Toast.makeText(applicationContext, "Please Select Date of Birth", Toast.LENGTH_SHORT)
                            .show()
                    }

                    else -> {
                        // The progress dialog shown here is dismissed by updateProfile's response
                        // or error listener.
                        if (Utils().verifyAvailableNetwork(applicationContext)) {
                            progressDialog.show()
                            updateProfile()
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
            }

            R.id.ivEditPic -> {
                checkPermissions()
            }
        }
    }

    /**
     * Asks before closing. The form is not saved on either answer; YES simply finishes the
     * activity.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.no) { dialogNo, _ ->
                dialogNo.dismiss()
            }
            .show()
    }

    private fun checkPermissions() {
        // The three check results are summed. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1,
        // so the sum equals PERMISSION_GRANTED only when all three are granted; a single denial
        // gives -1.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            ) +
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) +
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            getImagesPopup()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            ) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // This branch and the next issue the same three-permission request, and the answer
            // comes back in onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_PERMISSION_CODE
            )
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_PERMISSION_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                // Same sum rule as in checkPermissions: the three results add up to 0 only when
                // every one is granted.
                if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    getImagesPopup()
                } else {
                    // On refusal the user is asked again. YES either repeats the request through
                    // checkPermissions or, when shouldShowRequestPermissionRationale returns
                    // false, opens this app's system settings page in its own task, kept out of
                    // history and recents.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Please Grant Permissions")
                    builder.setMessage("To update profile picture please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")
                    builder.setPositiveButton("YES") { _, _ ->
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.READ_CONTACTS
                            )
                        ) {
                            checkPermissions()
                        } else {
                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:${applicationContext.packageName}")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                    }
                    builder.setNegativeButton("No") { _, _ ->
                        Toast.makeText(
                            applicationContext,
                            "You can't add image in account.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    /**
     * Bottom-anchored dialog offering gallery or camera; each choice starts its flow and then
     * closes the dialog.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Choose Profile Picture"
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
     * The gallery path checks write and then read storage permission before launching the picker.
     * The picked image returns under PICK_CROP and is passed on to cropping.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        } else {
            openAlbum()
        }
    }

    private fun openAlbum() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_DENIED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_PERMISSION_CODE
            )
        } else {
            pickImageFromGallery()
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_CROP)
    }

    /**
     * The photo is written to a timestamp-named temporary .jpg in the app's external Pictures
     * folder. The camera receives a content URI for it from FileProvider, which needs a provider
     * registered under packageName + ".files".
     */
    private fun takeFromCamera() {
        val c = Calendar.getInstance()
        val image = File.createTempFile(
            c.timeInMillis.toString(),
            ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        val takeImage = Intent("android.media.action.IMAGE_CAPTURE")
        if (takeImage.resolveActivity(packageManager) != null) {
            // imageName and imageUri are set only when a camera app resolves. The TAKE_CROP result
            // reads imageUri, so this assignment must happen before that result arrives.
            imageName = image.name
            imageUri =
                FileProvider.getUriForFile(this, applicationContext.packageName + ".files", image)
            takeImage.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(takeImage, TAKE_CROP)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any returned result, including a cancelled one, marks the form as changed.
        confirmChanges = true

        // Camera and gallery results are not used directly. Both go to the crop screen with a
        // fixed aspect ratio, and the cropped image comes back under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == TAKE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setFixAspectRatio(true)
                    .start(this)
            }
        } else if (requestCode == PICK_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // data and its URI are asserted non-null here, so a successful pick must carry a
                // URI.
                CropImage.activity(data!!.data!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setFixAspectRatio(true)
                    .start(this)
            }
        } else if (requestCode == TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                strLogoName = imageName
                iv_profile.setImageURI(imageUri)
                ivPic.setImageURI(imageUri)

                if (strLogoName!!.isNotEmpty()) {
                    isUpdateLogo = true
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                strLogoName = Utils().getImageName(this@UpdateProfileActivity, data!!.data)
                iv_profile.setImageBitmap(
                    Utils().getBitmap(this@UpdateProfileActivity, data.data)
                )
                ivPic.setImageBitmap(
                    Utils().getBitmap(this@UpdateProfileActivity, data.data)
                )

                if (strLogoName!!.isNotEmpty()) {
                    isUpdateLogo = true
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // result is read before resultCode is checked. On success, the cropped file is shown
            // in both image views and its name becomes strLogoName.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                strLogoName = Utils().getImageName(this@UpdateProfileActivity, result.uri)
                iv_profile.setImageBitmap(
                    Utils().getBitmap(this@UpdateProfileActivity, result.uri)
                )
                ivPic.setImageBitmap(
                    Utils().getBitmap(this@UpdateProfileActivity, result.uri)
                )

                if (strLogoName!!.isNotEmpty()) {
                    isUpdateLogo = true
                }
                // strLogo is built from ivPic's drawing cache rather than the file, so it encodes
                // the bitmap as that view currently renders it.
                ivPic.buildDrawingCache()
                val bitmap = ivPic.drawingCache
                strLogo = Utils().getStringImage(bitmap)
            }
        }
    }

    /**
     * Fetches the stored user's profile, with USER_ID falling back to "0" when missing. A null
     * response only dismisses the progress dialog and leaves the form empty.
     */
    private fun getProfile() {
        progressDialog.show()

        val requestUrl = "Users/GetUser/?userId=${sharedPreferences.getString("USER_ID", "0")}&accountId=0"
        apiController.get(requestUrl, applicationContext) { response ->
            if (response != null) {
                val json = response.toString()
                // Overwrites any profile passed in the intent.
                profileDataList =
                    Gson().fromJson(json, Profile.ProfileDataList::class.java)

                Glide.with(applicationContext)
                    .load(profileDataList!!.defaultPictureUrl)
                    .placeholder(R.drawable.ic_launcher_background)
                    .into(ivPic)

                Glide.with(applicationContext)
                    .load(profileDataList!!.defaultPictureUrl)
                    .placeholder(R.drawable.ic_launcher_background)
                    .into(iv_profile)

                // Fields are filled only for non-empty values, so an empty server value leaves the
                // field as it was.
                if (!profileDataList!!.name.isNullOrEmpty()) {
                    etName.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.name)
                }
                if (!profileDataList!!.email.isNullOrEmpty()) {
                    etEmail.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.email)
                }
                // Only the exact strings "Male" and "Female" select a radio button. Any other
                // value leaves gender null, and the user must choose one before saving.
                if (!profileDataList!!.gender.isNullOrEmpty()) {
                    if (profileDataList!!.gender == "Male") {
                        gender = "Male"
                        radioGroup.check(R.id.rbMale)
                    } else if (profileDataList!!.gender == "Female") {
                        gender = "Female"
                        radioGroup.check(R.id.rbFemale)
                    }
                }
                if (!profileDataList!!.dateOfBirth.isNullOrEmpty()) {
                    etDOB.text = Editable.Factory.getInstance()
                        .newEditable(Utils().getExpenseDate(profileDataList!!.dateOfBirth!!))
                    dob = profileDataList!!.dateOfBirth!!
                }
                if (!profileDataList!!.address.isNullOrEmpty()) {
                    etAddress.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.address)
                }
                if (!profileDataList!!.city.isNullOrEmpty()) {
                    etCity.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.city)
                }
                if (!profileDataList!!.state.isNullOrEmpty()) {
                    etState.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.state)
                }
                if (!profileDataList!!.country.isNullOrEmpty()) {
                    etCountry.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.country)
                }
                if (!profileDataList!!.zipCode.isNullOrEmpty()) {
                    etZipCode.text = Editable.Factory.getInstance()
                        .newEditable(profileDataList!!.zipCode)
                }
                // Clearing confirmChanges last undoes the flag that the watchers and radio
                // listener set while the fields above were filled.
                strLogoName = profileDataList!!.defaultPicture
                pictureUrl = profileDataList!!.defaultPictureUrl
                confirmChanges = false
            }
            progressDialog.dismiss()
        }
    }

    /**
     * Builds the request body from stored account values and the form. Values from preferences
     * fall back to "0" or "null" text when missing. gender is asserted non-null, which the Update
     * button's validation ensures before calling here.
     */
    private fun updateProfile() {
        val map = HashMap<String, Any>()
        map["UserId"] = (sharedPreferences.getString("USER_ID", "0")).toString()
        map["CountryCode"] = (sharedPreferences.getString("COUNTRY_CODE", "null")).toString()
        map["MobileNo"] = (sharedPreferences.getString("MOBILE_NO", "null")).toString()
        map["Name"] = etName.text!!.trim().toString()
        map["Email"] = etEmail.text!!.trim().toString()
        map["Password"] = (sharedPreferences.getString("PASSWORD", "null")).toString()
        map["Gender"] = gender!!
        map["Address"] = etAddress.text!!.trim().toString()
        map["City"] = etCity.text!!.trim().toString()
        map["State"] = etState.text!!.trim().toString()
        map["Country"] = etCountry.text!!.trim().toString()
        map["Zipcode"] = etZipCode.text!!.trim().toString()
        // Picture and birth-date keys are added only when non-empty, so a deleted picture or an
        // unset date is left out of the body rather than sent empty.
        if (!strLogoName.isNullOrEmpty()) {
            map["DefaultPicture"] = strLogoName!!
        }
        if (!strLogo.isNullOrEmpty()) {
            map["DefaultPictureBase64"] = strLogo!!
        }
        if (!dob.isNullOrEmpty()) {
            map["DateOfBirth"] = dob!!
        }
        // Status and DisplayStatus are both filled from the stored STATUS value.
        map["Status"] = (sharedPreferences.getString("STATUS", "0")).toString()
        map["DisplayStatus"] = (sharedPreferences.getString("STATUS", "0")).toString()
        map["PersonalAccountId"] = (sharedPreferences.getString("PERSONAL_ACCOUNT_ID", "0")).toString()
        map["FamilyAccountId"] = (sharedPreferences.getString("FAMILY_ACCOUNT_ID", "0")).toString()
        map["SubmittedBy"] = (sharedPreferences.getString("USER_ID", "0")).toString()
        map["TimeZoneName"] = Utils().timeZoneName
        map["UTC"] = Utils().utc
        map["GMT"] = Utils().gmt
        map["BaseUTCOffsetSec"] = Utils().utcOffsetSec
        map["BaseGMTOffsetSec"] = Utils().gmtOffsetSec

        val url = "${VolleyRequestService.BASE_URL}Users/AddUpdateUser"
        val responseObject = JSONObject(map)

        // A response with IsSuccess true is parsed as Profile.ProfileData and saved, which closes
        // the screen; the server's Message is shown either way. getBoolean and getString throw
        // JSONException when those keys are missing.
        val responseRequest = JsonObjectRequest(
            Request.Method.POST, url, responseObject,
            Response.Listener { response ->
                val o = JSONObject(response.toString())
                if (o.getBoolean("IsSuccess")) {
                    val profileModelClass = Gson().fromJson(response.toString(), Profile.ProfileData::class.java)
                    saveUserDetail(profileModelClass)
                }
                Toast.makeText(this@UpdateProfileActivity, o.getString("Message"), Toast.LENGTH_SHORT)
                    .show()
                progressDialog.dismiss()
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this@UpdateProfileActivity, "Volley error: $error", Toast.LENGTH_SHORT)
                    .show()
            })
        // Each attempt times out after 10000 ms, with up to 2 retries using Volley's default
        // backoff multiplier.
        responseRequest.retryPolicy = DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this@UpdateProfileActivity).addToRequestQueue(responseRequest)
    }

    /**
     * Stores the profile the server returned, not the form values, under the keys that onCreate
     * and onBackPressed read. The next visit therefore treats the profile as complete. The
     * activity then finishes.
     */
    private fun saveUserDetail(profileModelClass: Profile.ProfileData) {
        val editor = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
        editor.putString("NAME", profileModelClass.profileDataList!!.name)
        editor.putString("EMAIL", profileModelClass.profileDataList!!.email)
        editor.putString("PASSWORD", profileModelClass.profileDataList!!.password)
        editor.putString("GENDER", profileModelClass.profileDataList!!.gender)
        editor.putString("ADDRESS_RAW", profileModelClass.profileDataList!!.displayAddress)
        editor.putString("ADDRESS", profileModelClass.profileDataList!!.address)
        editor.putString("CITY", profileModelClass.profileDataList!!.city)
        editor.putString("STATE", profileModelClass.profileDataList!!.state)
        editor.putString("COUNTRY", profileModelClass.profileDataList!!.country)
        editor.putString("ZIP_CODE", profileModelClass.profileDataList!!.zipCode)
        editor.putString("DEFAULT_PICTURE", profileModelClass.profileDataList!!.defaultPicture)
        editor.putString(
            "DEFAULT_PICTURE_URL",
            profileModelClass.profileDataList!!.defaultPictureUrl
        )
        editor.apply()
        progressDialog.dismiss()
        finish()
    }

    /**
     * YES discards the edits and closes the screen; NO keeps the user on the form.
     */
    private fun saveChangesPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.confirm_changes)
            .setMessage(R.string.confirm_changes_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(R.string.no) { dialogNo, _ ->
                dialogNo.dismiss()
            }
            .show()
    }


    /**
     * With an incomplete profile the back press is ignored, so the screen stays open. With a
     * complete profile, unsaved changes open saveChangesPopup; otherwise the default back
     * behaviour runs.
     */
    override fun onBackPressed() {
        if (!sharedPreferences.getString(
                "NAME",
                null
            ).isNullOrEmpty() && !sharedPreferences.getString(
                "EMAIL",
                null
            ).isNullOrEmpty() && !sharedPreferences.getString("GENDER", null).isNullOrEmpty()
        ) {
            if (confirmChanges) {
                saveChangesPopup()
            } else {
                super.onBackPressed()
            }
        }
    }

}
