package com.solvotor.extam.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.solvotor.extam.R
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.ArrayList
import java.util.Calendar

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private var supportingDocsAdapter: SupportingDocsAdapter? = null
    private var bookImage = false
    private var strLogo: String? = null
    private var strLogoName: String? = null

    private var selectedPosition = 0

    private var supportingDocumentsArrayList: ArrayList<SupportingDocumentsList> = ArrayList()

    private lateinit var imageUri: Uri
    private lateinit var imageName: String
    private val REQUEST_PERMISSION_CODE = 0
    private val TAKE_PHOTO = 0
    private val PICK_PHOTO = 0
    private var dialogTitle: String? = null

    private fun deleteDraftPopup() {

        // setCancelable(false) means the user has to choose yes or no to close this dialog.
        MaterialAlertDialogBuilder(this).setTitle(R.string.delete_draft)
            .setMessage(R.string.delete_draft_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // The draft is deleted only when a network is available; otherwise the dialog is
                // already dismissed and only a toast is shown.
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    deleteDraft()
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /*Requests camera and storage permissions, or shows the image picker when all are granted*/
    private fun checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the three results add up to 0
        // only when every permission is granted. For example, one denial gives -1 and the popup is
        // not shown.
        if ((ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            )
                    + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
                    + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Both branches send the same request. The rationale check does not change what
            // happens next.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            }
        } else {
            getImagesPopup()
        }
    }

    /*Shows the image picker once permissions are granted, otherwise asks the user to grant them*/
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Uses the same summing rule as checkPermissions: the sum is 0 only when all three
            // results are granted. This reads indices 0 to 2, so it relies on the request having
            // listed three permissions.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To upload bill please grant Camera & Gallery permissions, Tap YES to allow permissions to access photos, media and files on your device.")
                builder.setPositiveButton(
                    "YES"
                ) { _, _ ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        // Opens this app's page in system settings so the user can grant the
                        // permissions by hand.
                        val intent = Intent()
                        intent.action =
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data =
                            Uri.parse("package:" + applicationContext.packageName)
                        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the
                        // back stack and the recents list, so the user comes back here afterwards.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }
                builder.setNegativeButton(
                    "No"
                ) { _, _ ->
                    Toast.makeText(
                        applicationContext,
                        "You can't add image in account.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                val dialogAD = builder.create()
                dialogAD.show()
            }
        }
    }

    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        // The transparent background lets the layout's own shape show, and BOTTOM with
        // MATCH_PARENT width makes the dialog appear as a full-width bottom sheet.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        // dialogTitle may be null, in which case the title is empty.
        tvTitle.text = dialogTitle

        val clGallery = dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = dialog.findViewById<ConstraintLayout>(R.id.clCamera)

        // The picker dialog is dismissed after the action starts, so it is not shown again when
        // the result comes back.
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

    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asks only for write access, with request code 1. onRequestPermissionsResult handles
            // only REQUEST_PERMISSION_CODE.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        } else {
            openGallery()
        }
    }

    private fun openGallery() {
        // Reaches the gallery only after read access is confirmed. Otherwise it asks for that one
        // permission.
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

    private fun takeFromCamera() {
        val calendar = Calendar.getInstance()
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The file name starts with the current time in milliseconds. createTempFile adds its own
        // suffix, so two captures in the same millisecond still get different files.
        val file = File.createTempFile(calendar.timeInMillis.toString(), ".jpg", storageDir)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            // imageName and imageUri are set only when a camera app can handle the intent.
            // onActivityResult reads them, so they must be assigned before the capture starts.
            imageName = file.name
            // The authority must match the FileProvider declared for this app, which is the
            // package name followed by ".files".
            imageUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.files",
                file
            )
            // With EXTRA_OUTPUT set, the camera writes the full image into the file instead of
            // returning a thumbnail in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_PHOTO)
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_PHOTO)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // bookImage decides where the result goes: true stores it as the single bill in
                // strLogo and strLogoName, false stores it as a supporting document.
                if (bookImage) {                    
                    strLogoName = imageName
                    findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                    // The bill is encoded and the view button shown only when a non-empty name was
                    // obtained.
                    if (strLogoName!!.isNotEmpty()) {
                        //Keep the shown bill as an encoded string
                        findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                        // The drawing cache holds what the ImageView is showing, so the encoded
                        // string reflects the displayed image rather than the file on disk.
                        val bitmap: Bitmap =
                            findViewById<ImageView>(R.id.ivBill).drawingCache
                        strLogo = Utils().getStringImage(bitmap)
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility =
                            GONE
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility =
                            VISIBLE
                    }
                } else {                    
                    findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    val supportingDocument = SupportingDocumentsList(
                        stringImage = Utils().getStringImage(bitmap),
                        imageName = imageName
                    )
                    // Once the list holds any entry, a new photo replaces the entry at
                    // selectedPosition instead of being appended. Only an empty list grows, to a
                    // single entry.
                    if (supportingDocumentsArrayList.size > 0) {
                        // selectedPosition must be a valid index into the list, or this throws.
                        supportingDocumentsArrayList[selectedPosition] = supportingDocument
                    } else {
                        supportingDocumentsArrayList.add(supportingDocument)
                    }
                    supportingDocsAdapter!!.notifyDataSetChanged()
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (bookImage) {                    
                    // data must not be null when the result is RESULT_OK, because its URI supplies
                    // both the name and the bitmap.
                    strLogoName = Utils().getImageName(this, data!!.data)
                    findViewById<ImageView>(R.id.ivBill).setImageBitmap(Utils().getBitmap(this,data!!.data))
                    // When the name is empty the image is still displayed, but strLogo keeps its
                    // previous value and the upload button stays visible.
                    if (strLogoName!!.isNotEmpty()) {
                        //Keep the shown bill as an encoded string
                        findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                        val bitmap: Bitmap =
                            findViewById<ImageView>(R.id.ivBill).drawingCache
                        strLogo = Utils().getStringImage(bitmap)
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility =
                            GONE
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility =
                            VISIBLE
                    }
                } else {                    
                    findViewById<ImageView>(R.id.ivBill).setImageBitmap(Utils().getBitmap(this,data!!.data))
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    val supportingDocument = SupportingDocumentsList(
                        stringImage = Utils().getStringImage(bitmap),
                        imageName = Utils().getImageName(this, data!!.data)
                    )
                    // Replaces the entry at selectedPosition, in the same way as the camera
                    // branch; the list is appended to only when it is empty.
                    if (supportingDocumentsArrayList.size > 0) {
                        supportingDocumentsArrayList[selectedPosition] = supportingDocument
                    } else {
                        supportingDocumentsArrayList.add(supportingDocument)
                    }
                    supportingDocsAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

}
