/*
 * Shows one transaction fetched from the server and lets the user edit, delete or share it.
 * onViewCreated reads the type and id arguments, sets the title and prepares the lists. Every
 * onResume calls getDetails, which picks the get path for the type. On success it stores the Data
 * object in record, fills the views through showDetails and rebuilds the menu. onCreateOptionsMenu
 * then reads record to decide which actions show. onOptionsItemSelected opens the matching edit
 * form, asks for confirmation before deleteDraft, or shares the visible texts.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseActionsAdapter
import com.solvotor.extam.adapter.ExpenseItemListAdapter
import com.solvotor.extam.adapter.ScheduleItemListAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.ExpenseActionsList
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.solvotor.extam.ui.CreateUpdateVendorPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_details.*
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A transaction's details, opened with the arguments "type" (Expense, VendorPayment, Transfer,
 * Received, PaymentReceive, PaymentRequest, CreditEntry) and "id". It reads the record through its get endpoint and
 * shows the head, amount, date, project, party, payer, status, bill, items, supporting documents, payment
 * schedules and approval history. The owner edits (expense, vendor payment, entry) or deletes a draft from the menu;
 * anyone shares the details as text.
 */
class DetailsFragment : Fragment() {

    /**
     * Static, so the value outlives this fragment and is overwritten by whichever details screen
     * sets it next; it is set in onViewCreated, before any list adapter is built.
     */
    companion object {
        /** The kind of record on screen ("Credit" for a credit entry); ExpenseItemListAdapter reads it. */
        var type: String? = null
    }

    /**
     * Every get and post of this screen goes through the controller built over this service.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shown before each request and dismissed first thing in its callback, whatever the reply.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Both come from the arguments in onViewCreated and fall back to empty when missing. An empty
     * type matches no path, so getDetails stops at its not-found toast.
     */
    private var recordType = ""
    private var entityId = ""
    /**
     * The last successful Data object. It stays null until the first load succeeds, which keeps
     * the edit, delete and share items hidden and sends item clicks to the superclass.
     */
    private var record: JSONObject? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is never called and no edit, delete or share item
        // appears.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recordType = arguments?.getString("type") ?: ""
        entityId = arguments?.getString("id") ?: ""
        // Only CreditEntry is renamed, to Credit; every other kind passes through as is, e.g.
        // Expense stays Expense.
        type = if (recordType == "CreditEntry") "Credit" else recordType
        (requireActivity() as MainActivity).supportActionBar?.apply {
            show()
            // Any type not listed, including Transfer, Received and Receive, gets the transfer
            // title.
            title = when (recordType) {
                "Expense" -> "Expense Details"
                "VendorPayment" -> "Vendor Payment Details"
                "CreditEntry" -> "Sales Entry Details"
                "PaymentReceive" -> "Payment Receive Details"
                "PaymentRequest" -> "Payment Request Details"
                else -> "Transfer Details"
            }
        }
        // The USER_ID kept in this store identifies the login user in every request and in the
        // owner check.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())
        for (list in listOf(recyclerViewItems, recyclerViewSupporting, recyclerViewSchedules, recyclerViewApprovalHistory))
            list.layoutManager = LinearLayoutManager(requireActivity())
        // The supporting documents list replaces the vertical manager it was just given with a
        // horizontal one; the order matters, or it would stay vertical.
        recyclerViewSupporting.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
    }

    // Loaded on every resume, so coming back from the edit form shows the saved record.
    override fun onResume() {
        super.onResume()
        getDetails()
    }

    /**
     * Read afresh on each use; it defaults to "0" when no user has been saved.
     */
    private val userId get() = sharedPreferences.getString("USER_ID", "0")

    private fun getDetails() {
        // Expenses, vendor payments and credit entries ask for their sub-lists and pass the login
        // user. Transfers, receipts and requests are fetched by id alone, and Received and Receive
        // share the transfer endpoint.
        val path = when (recordType) {
            "Expense" -> "Expenses/GetExpense/?expenseId=$entityId&loginUserId=$userId&isWithExpenseItems=true&isWithActions=true&isWithSupportingDocuments=true"
            "VendorPayment" -> "VendorPayments/GetVendorPayment/?vendorPaymentId=$entityId&loginUserId=$userId&isWithActions=true"
            "CreditEntry" -> "CreditEntries/GetCreditEntry/?creditEntryId=$entityId&loginUserId=$userId&isWithItems=true&isWithSchedules=true"
            "Transfer", "Received", "Receive" -> "transfers/GetTransfer/?transferId=$entityId"
            "PaymentReceive" -> "PaymentReceives/GetPaymentReceive/?paymentReceiveId=$entityId"
            "PaymentRequest" -> "PaymentRequests/GetPaymentRequest/?paymentRequestId=$entityId"
            else -> null
        }
        if (path == null) {
            Toast.makeText(activity, getString(R.string.record_not_found), Toast.LENGTH_SHORT).show()
            return
        }
        progressDialog.show()
        apiController.get(path, requireActivity()) {
            progressDialog.dismiss()
            // A reply can arrive after the user has left the screen. Its views are then gone, so a
            // detached fragment drops the answer once the dialog is closed.
            if (isAdded && view != null) {
                val data = it?.optJSONObject("Data")
                // Success needs both IsSuccess true and a Data object. Otherwise the toast shows
                // the server's Message, or the not-found text when that message is missing or
                // empty.
                if (it != null && it.optBoolean("IsSuccess") && data != null) {
                    record = data
                    showDetails(data)
                    // Rebuilds the menu so that the owner and status checks in onCreateOptionsMenu
                    // see the new record.
                    requireActivity().invalidateOptionsMenu()
                } else {
                    Toast.makeText(activity, it?.optString("Message")?.takeIf { m -> m.isNotEmpty() }
                        ?: getString(R.string.record_not_found), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Gives an empty string for a missing key or a JSON null; optString alone turns JSON null into
     * the word "null".
     */
    private fun JSONObject.text(key: String): String = if (!has(key) || isNull(key)) "" else optString(key)
    /**
     * Reads a field of a nested object; an absent nested object gives an empty string.
     */
    private fun JSONObject.inner(key: String, name: String): String = optJSONObject(key)?.text(name) ?: ""
    /**
     * An empty amount counts as zero. The value is rounded half up to the account's decimal digits
     * and then prefixed with the currency symbol; e.g. "12.345" with 2 digits becomes the symbol
     * followed by 12.35.
     */
    private fun money(value: String): String = MainActivity.currencySymbol +
            BigDecimal(value.ifEmpty { "0" }).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
    /**
     * Turns a JSON array into a typed list through Gson. A null array gives an empty list, so a
     * missing section only hides its layout.
     */
    private fun <T> list(array: JSONArray?, token: TypeToken<ArrayList<T>>): ArrayList<T> =
        if (array == null) arrayListOf() else Gson().fromJson(array.toString(), token.type)

    /** The status word of an expense or vendor payment (ActionType 0-5) or of a transfer, receipt or request (0-2). */
    private fun status(d: JSONObject): String {
        // A missing ActionType reads as 0, i.e. Draft for an expense and Pending for a transfer.
        // For an expense, 3 gives Review, and a value outside the list, such as 7, gives an empty
        // status. A credit entry shows Draft only for 0 and otherwise the server's
        // DisplayAgainstType text.
        val action = d.optInt("ActionType")
        return when (recordType) {
            "Expense", "VendorPayment" -> listOf("Draft", "Pending", "Approved", "Review", "Revised", "Rejected").getOrElse(action) { "" }
            "CreditEntry" -> if (action == 0) "Draft" else d.text("DisplayAgainstType")
            else -> listOf("Pending", "Accepted", "Denied").getOrElse(action) { "" }
        }
    }

    private fun showDetails(d: JSONObject) {
        // Each type fills these texts from its own keys; any text a type does not set stays empty.
        var head = ""; var date = ""; var party = ""; var paidBy = ""; var note = ""; var bill = ""
        // The person at the top is the record's User, or its FromUser when User is absent; a
        // payment receive replaces it with ToUser below.
        var user: JSONObject? = d.optJSONObject("User") ?: d.optJSONObject("FromUser")
        var items: JSONArray? = null
        when (recordType) {
            "Expense" -> {
                head = d.text("ExpenseHead"); date = d.text("ExpenseDate"); party = d.text("VendorName")
                // The "Paid by " prefix is added even when DisplayPaidBy is empty, so the payer
                // line is never blank for an expense.
                paidBy = "Paid by " + d.text("DisplayPaidBy"); note = d.text("ExpenseDescription"); bill = d.text("InvoiceFileUrl")
                items = d.optJSONArray("ItemList")
            }
            "VendorPayment" -> {
                // A missing vendor still gives the head "Payment to " with nothing after it.
                head = "Payment to " + d.inner("Vendor", "VendorName"); date = d.text("VendorPaymentDate")
                party = d.inner("Vendor", "VendorName"); paidBy = "Paid by " + d.inner("PaidByUser", "Name")
                note = d.text("Remarks"); bill = d.text("VoucherFileUrl")
            }
            "CreditEntry" -> {
                head = d.text("EntryHead"); date = d.text("EntryDate"); party = d.inner("Customer", "CustomerName")
                paidBy = d.text("DisplayPaymentMode"); note = d.text("Remarks"); bill = d.text("DocumentFileUrl")
                items = d.optJSONArray("Items")
            }
            "PaymentReceive" -> {
                head = "Received from " + d.inner("Customer", "CustomerName"); date = d.text("PaymentReceiveDate")
                party = d.inner("Customer", "CustomerName"); paidBy = "Received by " + d.inner("ToUser", "Name"); note = d.text("Remarks")
                user = d.optJSONObject("ToUser")
            }
            "PaymentRequest" -> {
                head = d.text("RequestHead"); date = d.text("RequestDate"); party = "Requested from " + d.inner("ToUser", "Name")
                paidBy = "Requested by " + d.inner("FromUser", "Name"); note = d.text("Remarks")
            }
            else -> {
                head = d.text("TransferHead"); date = d.text("TransferDate"); party = "To " + d.inner("ToUser", "Name")
                paidBy = "From " + d.inner("FromUser", "Name"); note = d.text("TransferDescription")
            }
        }
        tvTitle.text = head
        tvAmount.text = money(d.text("Amount"))
        // An empty date is left empty instead of being passed to Utils().getDate for formatting.
        tvDateTime.text = if (date.isEmpty()) "" else Utils().getDate(date)
        tvName.text = user?.text("Name") ?: ""
        // The placeholder image stands in until the user's picture loads.
        Glide.with(requireActivity()).load(user?.text("DefaultPictureUrl")).placeholder(R.drawable.ic_launcher_background).into(ivLogo)
        tvProject.text = d.inner("Project", "Name")
        cardViewProject.visibility = if (tvProject.text.isEmpty()) View.GONE else View.VISIBLE
        tvVendor.text = party
        // A party of "0" counts as none. Prefixed parties such as "To " plus a name are never
        // empty, so those cards always show.
        cardViewVendor.visibility = if (party.isEmpty() || party == "0") View.GONE else View.VISIBLE
        tvPaidBy.text = paidBy
        tvStatus.text = status(d)
        tvDescription.text = note
        cardViewTop.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        // A bill is an uploaded file; "null" or empty means none.
        cardViewInvoice.visibility = if (bill.isEmpty() || bill == "null") View.GONE else View.VISIBLE
        // Only a visible bill card loads its image, so no image is requested for a record without
        // a bill.
        if (cardViewInvoice.visibility == View.VISIBLE) Glide.with(requireActivity()).load(bill).into(ivInvoice)

        // Expense items come from ItemList and credit entry items from Items. Other types set
        // none, so their list is empty and the section is hidden.
        val itemList = list(items, object : TypeToken<ArrayList<ExpenseItemList>>() {})
        layoutItems.visibility = if (itemList.isEmpty()) View.GONE else View.VISIBLE
        recyclerViewItems.adapter = ExpenseItemListAdapter(requireActivity(), itemList)
        // Each Double goes through its string form so the sum is exact in decimal; e.g. 10.1 and
        // 0.2 add to 10.3, and a null amount counts as 0. The bill total sums the sub-amounts and
        // the grand total sums the item amounts.
        tvBillTotal.text = money(itemList.fold(BigDecimal.ZERO) { a, i -> a + BigDecimal((i.itemSubAmount ?: 0.0).toString()) }.toPlainString())
        tvGrandTotal.text = money(itemList.fold(BigDecimal.ZERO) { a, i -> a + BigDecimal((i.itemAmount ?: 0.0).toString()) }.toPlainString())

        val docs = list(d.optJSONArray("SupportingDocuments"), object : TypeToken<ArrayList<SupportingDocumentsList>>() {})
        layoutSupporting.visibility = if (docs.isEmpty()) View.GONE else View.VISIBLE
        recyclerViewSupporting.adapter = SupportingDocsAdapter(requireActivity(), docs, false)

        val schedules = list(d.optJSONArray("Schedules"), object : TypeToken<ArrayList<ScheduleItemList>>() {})
        layoutSchedules.visibility = if (schedules.isEmpty()) View.GONE else View.VISIBLE
        recyclerViewSchedules.adapter = ScheduleItemListAdapter(requireActivity(), schedules)

        // Only the expense and vendor payment requests ask for actions, so the approval history
        // stays hidden for the other types unless the server sends Actions anyway.
        val actions = list(d.optJSONArray("Actions"), object : TypeToken<ArrayList<ExpenseActionsList>>() {})
        layoutApprovalHistory.visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
        recyclerViewApprovalHistory.adapter = ExpenseActionsAdapter(requireActivity(), actions)
    }

    /** The record's owner: the expense's user, the vendor payment's submitter, the entry's user. */
    private fun isOwner(d: JSONObject): Boolean = userId == when (recordType) {
        "VendorPayment" -> d.text("SubmittedBy")
        else -> d.text("UserId")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Both menus are inflated into one; each item starts as the XML defines it and is then
        // shown or hidden based on record.
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.details_menu, menu)
        inflater.inflate(R.menu.share_menu, menu)
        val d = record
        // Without a record, the action is -1, which matches no status.
        val action = d?.optInt("ActionType") ?: -1
        // Only expenses, vendor payments and credit entries owned by the login user qualify;
        // transfers, receipts and requests never show edit or delete.
        val editable = d != null && recordType in listOf("Expense", "VendorPayment", "CreditEntry") && isOwner(d)
        // Approved and rejected expenses and vendor payments are closed; an entry stays editable.
        menu.findItem(R.id.action_edit).isVisible = editable && (recordType == "CreditEntry" || action !in listOf(2, 5))
        // Delete shows only for drafts (ActionType 0); e.g. a pending expense (1) can be edited
        // but not deleted.
        menu.findItem(R.id.action_delete).isVisible = editable && action == 0
        menu.findItem(R.id.action_share).isVisible = d != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Until the first load succeeds, no item is handled here.
        val d = record ?: return super.onOptionsItemSelected(item)
        return when (item.itemId) {
            R.id.action_edit -> {
                // The edit form is told whether the record is still a draft: "1" or "0" for an
                // expense, "Draft" or "Entry" for a credit entry. The vendor payment form gets
                // only the id.
                val draft = d.optInt("ActionType") == 0
                // Edit is visible only for the three editable types; any other type reaching this
                // branch would open the credit entry form.
                startActivity(when (recordType) {
                    "Expense" -> Intent(activity, CreateUpdateExpenseActivity::class.java)
                        .putExtra("expense", entityId).putExtra("draft", if (draft) "1" else "0")
                    "VendorPayment" -> Intent(activity, CreateUpdateVendorPaymentActivity::class.java).putExtra("vendorPaymentId", entityId)
                    else -> Intent(activity, CreateUpdateCreditEntriesActivity::class.java)
                        .putExtra("entryId", entityId.toInt()).putExtra("type", if (draft) "Draft" else "Entry")
                })
                true
            }
            R.id.action_delete -> {
                // The delete request goes out only when the user confirms with yes; no closes the
                // dialog and nothing is sent.
                MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.delete_draft))
                    .setMessage(getString(R.string.delete_draft_message))
                    .setPositiveButton(getString(R.string.yes)) { _, _ -> deleteDraft() }
                    .setNegativeButton(getString(R.string.no), null)
                    .show()
                true
            }
            R.id.action_share -> {
                // Shares what the screen shows, not the raw record. Empty texts are dropped and
                // the rest are joined one per line in the order title, amount, date, project,
                // party, payer, status, note.
                val text = listOf(tvTitle.text, tvAmount.text, tvDateTime.text, tvProject.text, tvVendor.text, tvPaidBy.text,
                    tvStatus.text, tvDescription.text).filter { it.isNotEmpty() }.joinToString("\n")
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, text)
                // The chooser is titled with the record's head.
                startActivity(Intent.createChooser(intent, tvTitle.text))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun deleteDraft() {
        // Each type names its own id key; the credit entry also sends the current account id.
        val (path, params) = when (recordType) {
            "Expense" -> "Expenses/DeleteExpense" to JSONObject().put("ExpenseId", entityId)
            "VendorPayment" -> "VendorPayments/DeleteVendorPayment" to JSONObject().put("VendorPaymentId", entityId)
            else -> "CreditEntries/DeleteCreditEntry" to JSONObject().put("CreditEntryId", entityId).put("AccountId", MainActivity.mainAccountId)
        }
        // Every delete carries the login user as SubmittedBy.
        params.put("SubmittedBy", userId)
        progressDialog.show()
        apiController.post(path, requireActivity(), params) {
            progressDialog.dismiss()
            if (isAdded) {
                Toast.makeText(activity, it?.optString("Message") ?: getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                // On success the screen leaves by popping the back stack; otherwise it stays with
                // the record still shown.
                if (it != null && it.optBoolean("IsSuccess")) parentFragmentManager.popBackStack()
            }
        }
    }
}
