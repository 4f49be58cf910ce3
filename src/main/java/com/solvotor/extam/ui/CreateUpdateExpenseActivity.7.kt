package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvotor.extam.R
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var progressDialog: Dialog
    private var bookImage: Boolean = false
    private var isDraft = false
    private var bookExpense: Boolean = false
    private lateinit var expenseItemArrayList: ArrayList<ExpenseItemList>
    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView
    private lateinit var ivDelete: ImageView
    private var viewbookImage: Boolean = false
    private var acknowledge: Boolean = false
    private var invoiceFileUrl: String? = null
    private var strExpanseHead: String? = null
    private var strDescription: String? = null
    private var strAmount: String? = null
    private var strLogoName: String? = null
    private var strLogo: String? = null
    private var supportingDocsAdapter: SupportingDocsAdapter? = null
    private var updateDraft: Boolean = false
    private var paidBy: Int? = null
    private lateinit var supportingDocumentsArrayList : ArrayList<SupportingDocumentsList>
    private var selectedPosition: Int = 0
    private var isAdmin: Boolean = false
    private var projectId: Int = 0
    private var vendorName: String? = null

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layoutMe -> {
                paidBy = 1
                // Only the card of the chosen payer is shown; the other two are INVISIBLE rather
                // than GONE, so the layout does not shift.
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.VISIBLE
                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
            }
            R.id.layoutCompany -> {
                paidBy = 2
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.VISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE
                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
            }
            R.id.layoutCredit -> {
                paidBy = 3
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.VISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE

                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.GONE

                // Credit hides the acknowledge box, but keeps it ticked when acknowledge is
                // already set and the box is disabled; in every other case both the box and the
                // acknowledge flag are cleared.
                if (acknowledge && !findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isEnabled) {
                    findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = true

                } else {
                    findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = false
                    acknowledge = false
                }
            }
            R.id.btnCancel -> {
                // The field values are read into the fields before branching so a draft saved from
                // the popup carries what is on screen now.
                strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

                // The draft prompt appears only in a booking or draft-update flow that has at
                // least one expense item or a non-empty category; otherwise Cancel closes the
                // screen directly.
                if ((bookExpense || updateDraft) && (expenseItemArrayList.size > 0 || findViewById<TextInputEditText>(R.id.etChooseCategory).text!!.isNotEmpty())) {
                    draftPopup()
                } else {
                    finish()
                }
            }

            R.id.btnCreateExpense -> {

                strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

                if (projectId == 0) {
                    findViewById<TextInputEditText>(R.id.etProject).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose project", Toast.LENGTH_SHORT
                    ).show()
                } else if (strExpanseHead.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etChooseCategory).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose Category", Toast.LENGTH_SHORT
                    ).show()
                } else if (vendorName.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etVendorName).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose Vendor", Toast.LENGTH_SHORT
                    ).show()
                } else if (strAmount.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etAmount).error =
                        "Please enter Amount"
                    findViewById<TextInputEditText>(R.id.etAmount).requestFocus()

                    Toast.makeText(
                        applicationContext, "Please enter Amount", Toast.LENGTH_SHORT
                    ).show()
                } else if (paidBy == null || paidBy != 0) {
                    if (!bookExpense && !updateDraft && !isDraft) {
                        performAction()
                    } else {
                        // Submitting from a booking or draft flow sets bookExpense and clears
                        // isDraft, so addBusinessExpense treats it as a real booking rather than a
                        // draft save.
                        bookExpense = true
                        isDraft = false
                        performAction()
                    }
                } else {
                    Toast.makeText(
                        applicationContext, "Please select Paid by", Toast.LENGTH_SHORT
                    ).show()
                    findViewById<ConstraintLayout>(R.id.layoutPaidBy).requestFocus()
                }
            }
            R.id.btnUploadBill -> {
                // bookImage true marks the coming pick as the bill rather than a supporting
                // document.
                bookImage = true
                checkPermissions()
            }
            R.id.btnViewBill -> {
                // Base64 data from a fresh pick is shown in preference to the stored invoice URL;
                // with neither present the button does nothing.
                if (!strLogo.isNullOrEmpty()) {
                    imageDialog.show()
                    viewbookImage = true
                    setImage(strLogo!!)
                } else if (!invoiceFileUrl.isNullOrEmpty()) {
                    imageDialog.show()
                    viewbookImage = true
                    Glide.with(applicationContext).load(invoiceFileUrl).into(ivBigImage)
                }
            }
        }

    }

    /**
     * A stored base64 image is preferred over a URL; a slot with neither opens the picker instead,
     * with bookImage false so the result is a supporting document, not the bill.
     */
    fun updateSupportingImage(position: Int) {
        selectedPosition = position
        if (supportingDocumentsArrayList[position].supportingDocumentBase64 != null) {
            imageDialog.show()
            setImage(supportingDocumentsArrayList[position].supportingDocumentBase64!!)
        } else if (supportingDocumentsArrayList[position].supportingDocumentUrl != null) {
            imageDialog.show()
            Glide.with(applicationContext)
                .load(supportingDocumentsArrayList[position].supportingDocumentUrl)
                .into(ivBigImage)
        } else {
            bookImage = false
            checkPermissions()
        }
    }

    private fun setImage(image: String) {
        // Base64.DEFAULT accepts line-wrapped input. If the bytes are not a decodable image,
        // decodeByteArray returns null and the view is cleared.
        val imageData = Base64.decode(image.toByteArray(), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        ivBigImage.setImageBitmap(bmp)
    }

    private fun imageDialog() {
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBigImage = imageDialog.findViewById(R.id.ivImage) as ImageView
        // The dialog views are cast directly, so the layout must contain ivImage, ivClose and
        // ivDelete as ImageViews.
        val ivClose = imageDialog.findViewById(R.id.ivClose) as ImageView
        ivDelete = imageDialog.findViewById(R.id.ivDelete) as ImageView
        ivClose.setOnClickListener {
            imageDialog.dismiss()
            // Closing must reset viewbookImage, or a later supporting-document view would let
            // Delete clear the bill instead.
            if (viewbookImage) {
                viewbookImage = false
            }
        }
        ivDelete.setOnClickListener {
            // Deleting while viewing the bill clears the bill; otherwise it clears the selected supporting document
            if (viewbookImage) {
                viewbookImage = false
                // The bill is cleared by emptying strLogo and nulling invoiceFileUrl, which makes
                // View Bill find nothing, so its button is swapped back for Upload Bill.
                strLogo = ""
                strLogoName = ""
                invoiceFileUrl = null
                findViewById<MaterialButton>(R.id.btnViewBill).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btnUploadBill).visibility = View.VISIBLE
                imageDialog.dismiss()
            } else {
                // The slot is replaced with an empty entry instead of removed, so positions of the
                // other documents and the adapter's item count stay the same.
                supportingDocumentsArrayList[selectedPosition] = SupportingDocumentsList()
                supportingDocsAdapter!!.notifyDataSetChanged()
                imageDialog.dismiss()
            }
        }
    }

    private fun performAction() {

        // The keyboard is hidden first so it does not cover the progress dialog or the date alert
        // that may follow.
        this.currentFocus?.let { view ->
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        if (Utils().verifyAvailableNetwork(applicationContext)) {
            // The expense date must pass checkDate before anything is sent; only then is the
            // progress dialog shown, so a rejected date never leaves a spinner up.
            if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                progressDialog.show()
                addBusinessExpense()
            } else {
                // Admins are told the date can't be booked; others get a question, but the dialog
                // offers only Dismiss, so both cases just stop here.
                val message =
                    if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"

                MaterialAlertDialogBuilder(this)
                    .setTitle("Expense Date Issue")
                    .setMessage(message).setNegativeButton("Dismiss") { dialogInterface, i ->
                        dialogInterface.dismiss()
                    }.setCancelable(false).show()

            }
        } else {
            // Dismissing here covers a progress dialog that might still be showing from an earlier
            // attempt.
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun draftPopup() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.draft)
            .setMessage(R.string.draft_message).setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // The draft save runs the same network and date checks as a normal submit; if
                // either fails, the activity stays open.
                if (Utils().verifyAvailableNetwork(applicationContext!!)) {
                    if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                        // Saving as a draft sets isDraft and bookExpense together and clears
                        // updateDraft before addBusinessExpense reads them.
                        updateDraft = false
                        bookExpense = true
                        isDraft = true
                        progressDialog.show()
                        addBusinessExpense()
                    } else {
                        val message =
                            if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"

                        MaterialAlertDialogBuilder(this)
                            .setTitle("Expense Date Issue")
                            .setMessage(message).setNegativeButton("Dismiss") { dialogInterface, i ->
                                dialogInterface.dismiss()
                            }.setCancelable(false).show()
                    }
                } else {
                    Toast.makeText(
                        applicationContext!!,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.setNegativeButton(R.string.no) { dialog, _ ->
                isDraft = false
                dialog.dismiss()
                finish()
            }.show()
    }
}
