package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.CreditDataList
import com.solvotor.extam.data.CreditEntry
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    var customerId = 0
    var projectId = 0
    private var paymentMode = 0
    var bankId = 0
    var userId = 0
    private var againstTypeId = 0
    private var creditEntryData: CreditDataList? = null
    private var strLogoName: String? = null
    private var imageName: String? = null
    private var strLogo: String? = null
    private var isItemize = false
    private  var isNotify = false
    private  var isScheduled = false
    private  var isDraft = false
    private  val REQUEST_PERMISSION_CODE: Int
    private  val TAKE_PHOTO: Int
    private  val PICK_PHOTO: Int
    private var imageUri: Uri? = null
    private val TAG: String
    private lateinit var progressDialog: Dialog
    private var scheduleItemArrayList: ArrayList<ScheduleItemList> = ArrayList()
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Method to take action on permission request results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, per: Array<String?>, PResult: IntArray) {
        // Only requests made with REQUEST_PERMISSION_CODE are handled here. The gallery write
        // request uses code 1.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Sums at most the first three results, since a request may hold fewer permissions
            if ((PResult.size > 0) && (PResult.take(3).sum() == PackageManager.PERMISSION_GRANTED)) {
                getImagesPopup()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To upload bill please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")
                builder.setPositiveButton("YES") { dialog, which ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        // This opens this app's system settings page, where the user can grant the
                        // permissions by hand.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + applicationContext.packageName)
                        // New task, no history and excluded from recents keep the settings page
                        // from remaining in this app's back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }
                builder.setNegativeButton("No") { dialog, which ->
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

    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        // A transparent background, bottom gravity and full width make the picker sit at the
        // bottom edge like a sheet.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.tvTitle).text = "Choose Bill"
        val clGallery = dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = dialog.findViewById<ConstraintLayout>(R.id.clCamera)
        // The dialog is dismissed after the camera or gallery intent starts, so it is gone when
        // the user returns.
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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            openGallery()
        }
    }

    private fun openGallery() {
        // The read permission is checked separately from the write permission checked in
        // chooseFromGallery.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) { // permission denied
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(permissions, REQUEST_PERMISSION_CODE)
        } else { // permission already granted
            pickImageFromGallery()
        }
    }

    private fun takeFromCamera() {
        val c = Calendar.getInstance()
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The temp file is named from the current milliseconds and is created on every call, even
        // when no camera app resolves below.
        val photoFile = File.createTempFile(c.timeInMillis.toString(), ".jpg", storageDir)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            // imageName is kept only when a camera app exists, so strLogoName is set from it
            // later.
            imageName = photoFile.name
            // The authority is the package name plus ".files". It must match the FileProvider
            // declared for this app, or getUriForFile throws.
            imageUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".files",
                photoFile
            )
            // The camera writes the full image to imageUri. That is why onActivityResult reads
            // imageUri rather than the returned Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_PHOTO)
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // TAKE_PHOTO and PICK_PHOTO tell the two image sources apart. They must stay distinct.
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                strLogoName = imageName
                findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage).setImageURI(imageUri)
                // The Base64 string is taken from ivBill's drawing cache. It holds the bitmap as
                // displayed, not the original file bytes.
                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                // data is force-unwrapped, so a RESULT_OK with no Intent would throw.
                strLogoName = Utils().getImageName(this, data!!.data)
                findViewById<ImageView>(R.id.ivBill)
                    .setImageBitmap(Utils().getBitmap(this, data.data))
                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage)
                    .setImageBitmap(Utils().getBitmap(this, data.data))
                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        }
    }

    private fun cancelPopup() {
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

    // Builds the credit entry JSON and submits it to the server.
    private fun createCreditEntry() {
        val expenseItems = JSONArray()
        for (i in 0 until expenseItemArrayList.size) {
            val itemJsonObject = JSONObject()
            // itemName is force-unwrapped, so a list item without a name throws here before any
            // request is made.
            itemJsonObject.put("ItemName", expenseItemArrayList[i].itemName!!.trim())
            itemJsonObject.put("Quantity", expenseItemArrayList[i].itemQuantity)
            itemJsonObject.put("Rate", expenseItemArrayList[i].itemPrice)
            itemJsonObject.put("SubAmount", expenseItemArrayList[i].itemSubAmount)
            itemJsonObject.put("TaxPercent", expenseItemArrayList[i].itemTaxPercent)
            itemJsonObject.put("TaxAmount", expenseItemArrayList[i].itemTaxAmount)
            itemJsonObject.put("Amount", expenseItemArrayList[i].itemAmount)
            itemJsonObject.put("Remarks", expenseItemArrayList[i].itemRemarks)
            expenseItems.put(itemJsonObject)
        }
        val scheduleItem = JSONArray()
        for (i in 0 until scheduleItemArrayList.size) {
            val itemJsonObject = JSONObject()
            itemJsonObject.put("ScheduleDate", scheduleItemArrayList[i].scheduleDate)
            itemJsonObject.put("Amount", scheduleItemArrayList[i].scheduleAmount)
            itemJsonObject.put("Remarks", scheduleItemArrayList[i].scheduleRemarks)
            // Every schedule row carries the entry-level notify flag, not a value of its own.
            itemJsonObject.put("IsAutoNotify", isNotify)
            scheduleItem.put(itemJsonObject)
        }
        val jsonObject = JSONObject()
        // An existing entry sends its own id, so the server updates it. A new entry sends "0".
        if (creditEntryData != null) {
            jsonObject.put("CreditEntryId", creditEntryData!!.creditEntryId)
        } else {
            jsonObject.put("CreditEntryId", "0")
        }
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        jsonObject.put("ProjectId", projectId.toString())
        // USER_ID defaults to "null" here but to "0" for SubmittedBy below.
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        jsonObject.put("CustomerId", customerId.toString())
        if (findViewById<TextInputLayout>(R.id.tilEntryDate).visibility == View.VISIBLE) {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            // A shown date field gives only the day, so the current time as "HH:mm" is appended
            // before conversion. A hidden field falls back to the current date-time.
            jsonObject.put("EntryDate", Utils().convertDate(findViewById<TextInputEditText>(R.id.etEntryDate).text.toString() + " " + sdf.format(Date())))
        } else {
            jsonObject.put("EntryDate", Utils().currentDateTime)
        }
        // Types 1 and 3 both map to "Invoice". Any value outside 1 to 4 leaves EntryHead out of
        // the JSON.
        when (againstTypeId) {
            1 -> jsonObject.put("EntryHead", "Invoice")
            2 -> jsonObject.put("EntryHead", "Contract")
            3 -> jsonObject.put("EntryHead", "Invoice")
            4 -> jsonObject.put("EntryHead", "Opening Balance")
        }
        jsonObject.put("AmountBeforeTax", findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text.toString())
        jsonObject.put("TaxAmount", findViewById<TextInputEditText>(R.id.etTaxAmount).text.toString())
        jsonObject.put("Amount", findViewById<TextInputEditText>(R.id.etAmount).text.toString())
        jsonObject.put("BankId", bankId.toString())
        jsonObject.put("BankUserId", userId.toString())
        jsonObject.put("Remarks", findViewById<TextInputEditText>(R.id.etRemarks).text.toString())
        jsonObject.put("InvoiceNo", findViewById<TextInputEditText>(R.id.etInvoiceNumber).text.toString())
        jsonObject.put("AgainstTypeId", againstTypeId.toString())
        jsonObject.put("PaymentMode", paymentMode.toString())
        jsonObject.put("IsAutoNotify", isNotify)
        jsonObject.put("SubmittedOn", Utils().currentDateTime)
        // ActionType "0" marks a draft and "2" a full submission. Nothing else is sent for this
        // field.
        if (isDraft) {
            jsonObject.put("ActionType", "0")
        } else {
            jsonObject.put("ActionType", "2")
        }
        // strLogoName is set only by a successful camera or gallery result. Until then no document
        // fields are sent.
        if (strLogoName != null) {
            jsonObject.put("DocumentFile", strLogoName)
            jsonObject.put("DocumentFileBase64", strLogo)
        }
        jsonObject.put("IsItemize", isItemize.toString())
        // The item array is always built but is sent only when itemised. IsItemize itself is
        // always sent as a string.
        if (isItemize) {
            jsonObject.put("Items", expenseItems)
        }
        jsonObject.put("IsScheduled", isScheduled.toString())
        // Like the items, schedules are sent only when IsScheduled is true.
        if (isScheduled) {
            jsonObject.put("Schedules", scheduleItem)
        }
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0").toString())
        // The full payload is logged, including any Base64 bill image.
        Log.e(TAG, jsonObject.toString())
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, "${VolleyRequestService.BASE_URL}CreditEntries/AddUpdateCreditEntry",
                jsonObject,
                { s ->
                    val jsonObject1 = JSONObject(s.toString())
                    // IsSuccess is read from the response body, so a reply without it throws a
                    // JSONException here.
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        // to check if this is draft or not
                        if (isDraft) {
                            finish()
                        } else {
                            //convert response to object
                            val credData = Gson().fromJson(s.toString(), CreditEntry::class.java)
                            progressDialog.dismiss()
                            // Types 3 and unknown types reuse the server's own Message. Types 1, 2
                            // and 4 use fixed wording.
                            val message1: String = when (againstTypeId) {
                                1 -> "Invoice created successfully. Want to update  payment receipt?"
                                2 -> "Contract created successfully. Want to update  payment receipt?"
                                3 -> jsonObject1.getString("Message") + ", Want to receive payment?"
                                4 -> "Opening balance updated successfully. Want to receive payment?"
                                else -> jsonObject1.getString("Message") + ", Want to receive payment?"
                            }
                            MaterialAlertDialogBuilder(this)
                                .setTitle("Payment Receive")
                                .setMessage(message1)
                                .setNegativeButton("No") { dialog, which ->
                                    finish()
                                }
                                .setPositiveButton("Yes") { dialog, which ->
                                    val intent = Intent(
                                        this,
                                        CreateUpdatePaymentReceiveActivity::class.java
                                    )
                                    // The server's copy of the entry goes to the payment receipt
                                    // screen. This screen then finishes, so back does not return
                                    // here.
                                    intent.putExtra(
                                        "data",
                                        credData.creditEntryData as Parcelable?
                                    )
                                    startActivity(intent)
                                    finish()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    } else {
                        // On a server-side failure the dialog is dismissed and the screen stays
                        // open, so the user can correct the entry and resend.
                        progressDialog.dismiss()
                        val message = jsonObject1.getString("Message")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }) { volleyError ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: $volleyError", Toast.LENGTH_SHORT)
                    .show()
            }
        // There are zero retries, so a POST that times out after 10000 ms is not sent again and
        // cannot create a second entry.
        val socketTimeout = 10000 // 10 seconds
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjectRequest.retryPolicy = policy
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    override fun onBackPressed() {
        // With no project or customer chosen, there is nothing worth keeping, so back leaves at
        // once. Otherwise the user is asked whether to save a draft.
        if (projectId == 0 || customerId == 0) {
            super.onBackPressed()
        } else {
            draftPopup()
        }
    }

    private fun draftPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.draft)
            .setMessage("Do you want to save this entry in draft?")
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                progressDialog.show()
                // isDraft must be set before createCreditEntry runs, because that call reads it to
                // choose ActionType "0" and, on success, to close the screen instead of offering
                // payment receipt.
                isDraft = true
                createCreditEntry()
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                isDraft = false
                // Choosing no discards the entry and closes the screen without contacting the
                // server.
                dialog.dismiss()
                finish()
            }
            .show()
    }
}
