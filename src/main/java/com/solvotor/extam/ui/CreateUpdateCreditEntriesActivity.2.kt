package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.SharedPreferences
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.ScheduleItemAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CreditData
import com.solvotor.extam.data.CreditDataList
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.util.ArrayList

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener{

    private val TAG: String = ""
    private var againstTypeId = 0
    var bankId = 0
    var projectId = 0
    var userId = 0
    private var bankData: BankData? = null
    private var paymentMode = 0
    private var expenseItemArrayList = ArrayList<ExpenseItemList>()
    private var scheduleItemArrayList = ArrayList<ScheduleItemList>()
    private var amountBeforeTax = 0.0
    private var taxAmount = 0.0
    private var itemTotal = 0.0
    private var scheduleItemTotal = 0.0
    private var isScheduled: Boolean = false
    private var isItemize: Boolean = false
    private var creditEntryData: CreditDataList? = null
    private var entryId = 0
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private lateinit var progressDialog: Dialog
    private var scheduleItemAdapter: ScheduleItemAdapter? = null
    private lateinit var sharedPreferences: SharedPreferences


    /**
     * Loads one credit entry, with its items and schedules, into the form so it can be edited,
     * then opens the project and bank dialogs whether or not the load succeeded.
     */
    private fun getEntryData() {
        // The user id comes from preferences; if USER_ID is missing, the literal text "null" is
        // sent as loginUserId.
        val url = "${VolleyRequestService.BASE_URL}CreditEntries/GetCreditEntry/?creditEntryId=$entryId&loginUserId=${sharedPreferences.getString("USER_ID", "null")}&isWithItems=true&isWithSchedules=true"
        val request =
            StringRequest(Request.Method.GET, url, { response ->

                val gson = Gson().fromJson(response, CreditData::class.java)
                // Gson returns null for an empty response body, so this line throws in that case
                // rather than reaching the null check below.
                creditEntryData = gson!!.creditDataList
                if(creditEntryData != null) {

                    // A loaded entry switches the form into update mode.
                    findViewById<MaterialButton>(R.id.btnCreateEntry).text = getString(R.string.update)

                    findViewById<TextInputEditText>(R.id.etEntryDate).text =
                        Editable.Factory.getInstance()
                            .newEditable(Utils().getExpenseDate(creditEntryData!!.entryDate.toString()))

                    // Against type 1 is an invoice and 2 is a contract, and both show the number
                    // field. Types 3 and 4 use vouchers and hide it. Only type 3 shows the payment
                    // mode section. Every branch clears the chosen bank.
                    when (creditEntryData!!.againstTypeId) {
                        1 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                            againstTypeId = 1
                            updateAgainst()

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = getString(R.string.invoice_number)

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Invoice"

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            // Throws if USER_ID is absent or not numeric. The value set here is
                            // replaced by bankUserId further down.
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        2 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                            againstTypeId = 2
                            updateAgainst()

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = "Contract Number"

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Contract"

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        3 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.VISIBLE
                            // Type 3 starts with payment mode 1. The paymentMode switch below and
                            // the assignment after it then replace this with the stored mode.
                            paymentMode = 1
                            againstTypeId = 3
                            updateAgainst()

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Voucher"

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        4 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                            againstTypeId = 4
                            updateAgainst()

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Voucher"
                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE


                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                    }

                    // Mode 1 hides all bank inputs. Modes 2 and 3 show the bank field and reset
                    // bankId to 0, so a bank has to be chosen again after loading.
                    when (creditEntryData!!.paymentMode) {
                        1 -> {
                            paymentMode = 1
                            updatePaymentMode()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        2 -> {
                            paymentMode = 2
                            updatePaymentMode()
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0

                            // The bank picker appears only when a bank list has already been
                            // loaded and is non-empty. Otherwise the "no bank" notice is shown
                            // instead.
                            if(bankData != null) {
                                if (bankData!!.bankDataArrayList.size > 0)  {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    // The picker stays disabled until a project is selected
                                    // (projectId != 0).
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                                } else {
                                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                                }
                            } else {
                                findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                            }
                        }
                        3 -> {
                            paymentMode = 3
                            updatePaymentMode()
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0

                            if(bankData != null) {
                                if (bankData!!.bankDataArrayList.size > 0)  {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                                } else {
                                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                                }
                            } else {
                                findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                            }
                        }
                    }

                    // These run after both switches and override whatever the branches assigned.
                    // Both throw if the stored paymentMode or bankUserId is null.
                    paymentMode = creditEntryData!!.paymentMode!!
                    userId = creditEntryData!!.bankUserId!!

                    // These header amounts are overwritten below when the entry has items, because
                    // the item sums take precedence.
                    findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.amountBeforeTax.toString())

                    findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.taxAmount.toString())

                    findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.amount.toString())

                    findViewById<TextInputEditText>(R.id.etInvoiceNumber).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.invoiceNo.toString())

                    findViewById<TextInputEditText>(R.id.etRemarks).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.remarks.toString())

                    // This sets the auto-notify state, but the checkbox is only made visible
                    // further down when schedules exist.
                    findViewById<CheckBox>(R.id.cbNotify).isChecked = creditEntryData!!.isAutoNotify




                    // Items are appended to the list the adapter already holds, so the adapter
                    // shows them after notifyDataSetChanged. The totals below sum the whole list.
                    if (creditEntryData!!.items != null) {
                        for(i in 0 until creditEntryData!!.items!!.size) {
                            expenseItemArrayList.add(creditEntryData!!.items!![i])
                        }

                        // When the entry has no items, isItemize stays false and the header
                        // amounts keep the stored values.
                        if (expenseItemArrayList.size > 0) {
                            expenseItemAdapter!!.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
                            findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE

                            // The totals are reset before summing so that a repeated load does not
                            // accumulate. For example, items of 100+18=118 and 50+9=59 give 150
                            // before tax, 27 tax and 177 in total. Any item with a null amount
                            // throws.
                            amountBeforeTax = 0.0
                            taxAmount = 0.0
                            itemTotal = 0.0
                            for (i in 0 until expenseItemArrayList.size) {
                                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                                itemTotal += expenseItemArrayList[i].itemAmount!!
                            }
                            // The total is shown unformatted as Double.toString, so 177 appears as
                            // "177.0".
                            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          $itemTotal"

                            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).setText(
                                Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
                            )
                            findViewById<TextInputEditText>(R.id.etTaxAmount).setText(
                                Editable.Factory.getInstance().newEditable(taxAmount.toString())
                            )
                            findViewById<TextInputEditText>(R.id.etAmount).setText(
                                Editable.Factory.getInstance().newEditable(itemTotal.toString())
                            )

                            isItemize = true
                        } else {
                            isItemize = false
                        }
                    }

                    // Schedules follow the same pattern as items: they are appended, the adapter
                    // is notified, and the amounts are summed.
                    if (creditEntryData!!.schedules != null) {
                        for(i in 0 until creditEntryData!!.schedules!!.size) {
                            scheduleItemArrayList.add(creditEntryData!!.schedules!![i])
                        }


                        // The notify option is only offered when there is at least one schedule to
                        // notify about.
                        if (scheduleItemArrayList.size > 0) {
                            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
                            scheduleItemAdapter!!.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.VISIBLE
                            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvSchedulesAmountTotal).visibility = View.VISIBLE

                            // This is the sum of scheduleAmount across the list. For example, 100
                            // + 77 shows "Total Scheduled 177.0". A null amount throws.
                            scheduleItemTotal = 0.0
                            for (i in 0 until scheduleItemArrayList.size) {
                                scheduleItemTotal += scheduleItemArrayList[i].scheduleAmount!!
                            }
                            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"
                            isScheduled = true
                        } else {
                            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
                            isScheduled = false
                        }
                    }

                }
                // The loading dialog is dismissed and then reshown, so it stays up while the
                // project and bank dialogs fetch their data. Without a network it stays closed and
                // a toast is shown instead.
                progressDialog.dismiss()
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    progressDialog.show()
                    createProjectDialog()
                    createBankDialog()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
                {
                    // On error the follow-up dialogs are still opened, so a new entry can be made
                    // even if the old one failed to load.
                    progressDialog.dismiss()
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        createProjectDialog()
                        createBankDialog()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // TAG is an empty string, so this log line carries no tag.
                    Log.e(TAG, "getReceiveDetails: $it")
                    Toast.makeText(applicationContext, "Server error please try again", Toast.LENGTH_SHORT).show()

                })
        // Timeout is 6 s with zero retries, so a slow server fails after one attempt and reaches
        // the error branch.
        request.retryPolicy = DefaultRetryPolicy(
            1000 * 6, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request is queued on the shared queue, and both callbacks run on the main thread,
        // which lets them touch views directly.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }
}
