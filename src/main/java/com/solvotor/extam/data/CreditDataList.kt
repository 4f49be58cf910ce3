/*
 * Holds one credit entry as read from JSON by Gson and passed between Android components as a
 * Parcelable. Each property is filled from the JSON key in its SerializedName annotation, not from
 * the property name. The record carries both plain ids such as customerId and projectId and the
 * matching nested objects, plus lists of items and schedules. Because every constructor parameter
 * has a default, Kotlin also emits a no-argument constructor. Keys absent from the JSON therefore
 * stay at their defaults: null, or false for isAutoNotify.
 */
package com.solvotor.extam.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.util.ArrayList

/**
 * Parcelize generates the parcel writing and the CREATOR from the constructor properties. Every
 * nested type, including the element types of both ArrayList fields, must itself be parcelable.
 * The amount fields are Int, so a JSON value such as 10.5 fails to parse instead of being rounded.
 * Adding or renaming a parameter changes the parcel layout and needs a matching SerializedName
 * key.
 */
@Parcelize
data class CreditDataList(
    @SerializedName("Account")
    val account: AccountDataList? = null,
    @SerializedName("AccountId")
    val accountId: Int? = null,
    @SerializedName("AgainstTypeId")
    val againstTypeId: Int? = null,
    @SerializedName("Amount")
    val amount: Int? = null,
    @SerializedName("AmountBeforeTax")
    val amountBeforeTax: Int? = null,
    @SerializedName("BankId")
    val bankId: Int? = null,
    @SerializedName("BankUserId")
    val bankUserId: Int? = null,
    @SerializedName("CreatedBy")
    val createdBy: Int? = null,
    @SerializedName("CreatedDate")
    val createdDate: String? = null,
    @SerializedName("CreditEntryId")
    val creditEntryId: Int? = null,
    @SerializedName("Customer")
    val customer: CustomerDataList? = null,
    @SerializedName("CustomerId")
    val customerId: Int? = null,
    @SerializedName("DisplayAgainstType")
    val displayAgainstType: String? = null,
    @SerializedName("DisplayAmount")
    val displayAmount: String? = null,
    @SerializedName("DisplayEntryDate")
    val displayEntryDate: String? = null,
    @SerializedName("DisplayPaymentMode")
    val displayPaymentMode: String? = null,
    @SerializedName("DocumentFile")
    val documentFile: String? = null,
    @SerializedName("DocumentFileBase64")
    val documentFileBase64: String? = null,
    @SerializedName("DocumentFileUrl")
    val documentFileUrl: String? = null,
    @SerializedName("EntryDate")
    val entryDate: String? = null,
    @SerializedName("EntryHead")
    val entryHead: String? = null,
    @SerializedName("InvoiceNo")
    val invoiceNo: String? = null,
    @SerializedName("IsAutoNotify")
    val isAutoNotify: Boolean = false,
    @SerializedName("IsItemize")
    val isItemize: Boolean? = null,
    @SerializedName("IsScheduled")
    val isScheduled: Boolean? = null,
    @SerializedName("Items")
    val items: ArrayList<ExpenseItemList>? = null,
    @SerializedName("ModifiedBy")
    val modifiedBy: Int? = null,
    @SerializedName("ModifiedDate")
    val modifiedDate: String? = null,
    @SerializedName("PaymentMode")
    val paymentMode: Int? = null,
    @SerializedName("Project")
    val project: ProjectDataList? = null,
    @SerializedName("ProjectId")
    val projectId: Int? = null,
    @SerializedName("Remarks")
    val remarks: String? = null,
    @SerializedName("Schedule")
    val schedule: String? = null,
    @SerializedName("Schedules")
    val schedules: ArrayList<ScheduleItemList>? = null,
    @SerializedName("SubmittedBy")
    val submittedBy: Int? = null,
    @SerializedName("SubmittedOn")
    val submittedOn: String? = null,
    @SerializedName("TaxAmount")
    val taxAmount: Int? = null,
    @SerializedName("User")
    val user: ProfileDataList? = null,
    @SerializedName("UserId")
    val userId: Int? = null
) : Parcelable
