/*
 * Builds the dashboard from many independent server lists and posts the user's answers to pending
 * items. loadDashboard runs on each resume and each pull to refresh, and sends every request
 * through load. load parses a successful reply into its data class and hands it to a block that
 * shows or hides one section. The adapters call back into the UpdateStatus and UpdateReceipt
 * methods, which post the answer through answer and then reload everything.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.extam.R
import com.solvotor.extam.adapter.CustomerAdapter
import com.solvotor.extam.adapter.MemberWiseSummaryAdapter
import com.solvotor.extam.adapter.PendingEntriesAdapter
import com.solvotor.extam.adapter.PendingInvitationAdapter
import com.solvotor.extam.adapter.PendingReceiptAdapter
import com.solvotor.extam.adapter.ProjectSummaryAdapter
import com.solvotor.extam.adapter.RecentExpenseAdapter
import com.solvotor.extam.adapter.SchedulesAdapter
import com.solvotor.extam.adapter.VendorAdapter
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.CreditEntryList
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.data.MemberSummaryList
import com.solvotor.extam.data.PendingInvitationDataList
import com.solvotor.extam.data.PendingInvitationList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.ScheduleData
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateTransferPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_home.*
import org.json.JSONObject

/**
 * The home dashboard of the main screen: invitations and receipts waiting for the user's answer,
 * the summary of the user's projects and the latest expenses of the current company.
 */
class HomeFragment : Fragment(), PendingInvitationAdapter.UpdateStatus, PendingReceiptAdapter.UpdateReceipt {

    /**
     * Static fields that outlive the fragment; accountDataList supplies the welcome text when set.
     */
    companion object {
        var allowTransactionDays: Int = 0
        var accountDataList: AccountDataList? = null
    }

    /**
     * Holds USER_ID, read afresh for every request and every answer.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private val apiController = VolleyController(VolleyRequestService())
    /**
     * The last pending-receipts list shown. The receipt callbacks index into it by position, so it
     * must match the rows the adapter was built with.
     */
    private var receiptList: ExpenseList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        for (rv in listOf(recyclerViewPendingInvitation, recyclerViewPendingReceipt, recyclerViewProjectSummary, recyclerViewAllRecentTransactions,
                recyclerViewPendingEntries, recyclerViewCustomerSummary, recyclerViewSchedules,
                recyclerViewMemberWiseSummary, recyclerViewVendorSummary))
            rv.layoutManager = LinearLayoutManager(requireContext())
        // Pull to refresh reruns the whole load; the spinner stops when the project summary reply
        // arrives.
        swipeRefreshLayout.setOnRefreshListener { loadDashboard() }
        // The bell opens the notifications when the navigation graph has them.
        val graph = findNavController().graph
        ivNotification.visibility = if (graph.findNode(R.id.navigation_notification) != null) View.VISIBLE else View.GONE
        ivNotification.setOnClickListener { findNavController().navigate(R.id.navigation_notification) }
        // The under-approval and vendor screens replace the activity's frameLayout and go on the
        // back stack, so back returns to the dashboard.
        layoutUnderApproval.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frameLayout, AllUnderApprovalFragment()).addToBackStack(null).commit()
        }
        // The whole vendor summary, from the same list as the home's.
        btnShowAllVendors.setOnClickListener {
            // AllVendorsFragment gets a full address in its url argument: the base URL followed by
            // the dashboard's own vendor path.
            val fragment = AllVendorsFragment().apply { arguments = Bundle().apply { putString("url", VolleyRequestService.BASE_URL + vendorsPath()) } }
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        loadDashboard()
    }

    private fun loadDashboard() {
        // With no network, nothing is requested and the refresh spinner is stopped here, since no
        // reply would stop it.
        if (!Utils().verifyAvailableNetwork(requireContext())) {
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        val userId = sharedPreferences.getString("USER_ID", "0")
        val accountId = MainActivity.mainAccountId
        // Shows the company name when accountDataList is set, else the home title.
        tvWelcome.text = accountDataList?.accountName ?: getString(R.string.title_home)

        // All requests go out at once and their replies may come in any order; each block touches
        // only its own section.
        load<PendingInvitationList>("ProjectMembers/GetPendingInvitations?loginUserId=$userId") { list ->
            val any = !list?.pendingInvitationDataList.isNullOrEmpty()
            // A failed reply yields null, so the section is hidden just as for an empty list.
            layoutPendingInvitation.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewPendingInvitation.adapter = PendingInvitationAdapter(requireContext(), list!!, this)
        }

        load<ExpenseList>("Commons/GetPendingReceipts?loginUserId=$userId&accountId=$accountId") { list ->
            receiptList = list
            val any = !receiptList?.expenseDataList.isNullOrEmpty()
            layoutPendingTransfers.visibility = if (any) View.VISIBLE else View.GONE
            // This fragment is the adapter's listener, so answers from its rows come back to
            // updateTransfer, updateReceive or updateRequest with the row's position.
            if (any) recyclerViewPendingReceipt.adapter = PendingReceiptAdapter(requireContext(), receiptList!!, this)
        }

        // The sales entries this user saved as drafts, each reopened in the entry form.
        load<CreditEntryList>("CreditEntries/GetDraftCreditEntries?accountId=$accountId&loginUserId=$userId") { list ->
            val any = !list?.creditEntryData.isNullOrEmpty()
            layoutPendingEntries.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewPendingEntries.adapter = PendingEntriesAdapter(requireContext(), list!!, this)
        }

        // The payment schedules of the company's sales entries that have fallen due.
        load<ScheduleData>("CreditEntries/GetDueSchedules?accountId=$accountId&loginUserId=$userId") { list ->
            val any = !list?.scheduleDataArrayList.isNullOrEmpty()
            layoutSchedules.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewSchedules.adapter = SchedulesAdapter(requireActivity(), list!!, this)
        }

        load<MemberSummaryList>("Commons/GetMemberWiseSummary?accountId=$accountId&loginUserId=$userId") { list ->
            val any = !list?.membersDataList.isNullOrEmpty()
            // Summary sections stay on screen and swap the list for a no-data text instead of
            // hiding.
            tvNoMemberSummary.visibility = if (any) View.GONE else View.VISIBLE
            recyclerViewMemberWiseSummary.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewMemberWiseSummary.adapter = MemberWiseSummaryAdapter(requireActivity(), list!!, accountId)
        }

        load<CustomerList>("Customers/getCustomers/?accountId=$accountId&loginUserId=$userId") { list ->
            val any = !list?.customerDataArrayList.isNullOrEmpty()
            tvNoCustomerSummary.visibility = if (any) View.GONE else View.VISIBLE
            recyclerViewCustomerSummary.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewCustomerSummary.adapter = CustomerAdapter(requireActivity(), list!!)
        }

        // Each vendor's purchases, payments and balance; a row opens the vendor's profile.
        load<VendorList>(vendorsPath()) { list ->
            val any = !list?.vendorDataArrayList.isNullOrEmpty()
            tvNoVendorSummary.visibility = if (any) View.GONE else View.VISIBLE
            recyclerViewVendorSummary.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewVendorSummary.adapter = VendorAdapter(requireActivity(), list!!)
        }

        load<ProjectList>("projects/GetProjects?accountId=$accountId&loginUserId=$userId&pageSize=0&pageNo=1") { list ->
            swipeRefreshLayout.isRefreshing = false
            val any = !list?.projectDataList.isNullOrEmpty()
            tvNoProjectSummary.visibility = if (any) View.GONE else View.VISIBLE
            recyclerViewProjectSummary.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewProjectSummary.adapter = ProjectSummaryAdapter(requireContext(), list)
        }

        load<ExpenseList>("Expenses/GetRecentExpenses?accountId=$accountId&loginUserId=$userId") { list ->
            val any = !list?.expenseDataList.isNullOrEmpty()
            tvNoData.visibility = if (any) View.GONE else View.VISIBLE
            recyclerViewAllRecentTransactions.visibility = if (any) View.VISIBLE else View.GONE
            if (any) recyclerViewAllRecentTransactions.adapter = RecentExpenseAdapter(requireContext(), list!!, 0)
        }
    }

    /**
     * Shared by the vendor section and the show-all button so both ask for the same list.
     */
    private fun vendorsPath() = "Vendors/getVendors/?accountId=${MainActivity.mainAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "0")}"

    /** Asks the server for [path] and hands its answer on as [T] (null when it failed or refused) while the screen is shown. */
    private inline fun <reified T> load(path: String, crossinline show: (T?) -> Unit) =
        apiController.get(path, requireContext()) { result ->
            if (isAdded) show(result?.takeIf { it.getBoolean("IsSuccess") }?.let { Gson().fromJson(it.toString(), T::class.java) })
        }

    /** The user accepts (1) or denies (2) an invitation to a project. */
    override fun updateItemStatus(pendingInvitationDataList: PendingInvitationDataList?, status: Int) {
        // Member id, status and time all go as strings; e.g. status 2 is sent as "2".
        val param = JSONObject()
        param.put("MemberId", pendingInvitationDataList!!.memberId.toString())
        param.put("ActionType", status.toString())
        param.put("ActionOn", Utils().getCurrentDateTime())
        answer("ProjectMembers/UpdateMemberAction", param)
    }

    override fun updateTransfer(position: Int, status: Int) {
        // One row list backs transfers, receipts and requests; which of the three callbacks the
        // adapter calls tells them apart.
        val row = receiptList!!.expenseDataList[position]
        val param = JSONObject()
        // The transfer is answered with the login user as its recipient.
        param.put("TransferId", row.entityId.toString())
        param.put("ToUserId", sharedPreferences.getString("USER_ID", "0"))
        param.put("ActionOn", Utils().getCurrentDateTime())
        param.put("ActionType", status.toString())
        answer("transfers/ActionOnTransfer", param)
    }

    override fun updateReceive(position: Int, status: Int) {
        val row = receiptList!!.expenseDataList[position]
        val param = JSONObject()
        param.put("PaymentReceiveId", row.entityId.toString())
        param.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        param.put("ActionType", status.toString())
        param.put("ActionOn", Utils().getCurrentDateTime())
        // ActionOn and SubmittedOn each read the clock separately.
        param.put("SubmittedOn", Utils().getCurrentDateTime())
        answer("PaymentReceives/ActionOnPaymentReceive", param)
    }

    override fun updateRequest(position: Int, status: Int) {
        val row = receiptList!!.expenseDataList[position]
        // Accepting a request is paying it: the transfer form opens filled from it and settles it when saved.
        if (status == 1) return startActivity(Intent(requireContext(), CreateUpdateTransferPaymentActivity::class.java).putExtra("Data", row))
        // A denial is posted like the other answers; only acceptance goes through the transfer
        // form.
        val param = JSONObject()
        param.put("PaymentRequestId", row.entityId.toString())
        param.put("ActionBy", sharedPreferences.getString("USER_ID", "0"))
        param.put("ActionType", status.toString())
        param.put("ActionOn", Utils().getCurrentDateTime())
        answer("PaymentRequests/ActionOnPaymentRequest", param)
    }

    /** Sends the answer, shows the server's message and reloads the dashboard. */
    private fun answer(path: String, param: JSONObject) {
        // A new progress dialog is made for each answer.
        val progressDialog = Utils.progressDialog(requireActivity())
        progressDialog.show()
        apiController.post(path, requireContext(), param) { result: JSONObject? ->
            progressDialog.dismiss()
            // The toast shows only when a reply came and the screen is still attached; a missing
            // reply shows nothing.
            if (result != null && isAdded) Toast.makeText(requireContext(), result.getString("Message"), Toast.LENGTH_SHORT).show()
            // The dashboard reloads after every answer, even a failed one, so answered items drop
            // off and every list matches the server.
            if (isAdded) loadDashboard()
        }
    }
}
