/*
 * Holds one credit entry record as decoded from JSON and passed between Android components. Gson
 * fills each property from the JSON key named in its annotation, and Parcelize generates the
 * Parcelable code that writes and restores the whole object, including its nested account,
 * project, user, customer and schedule objects. No state or behaviour lives here beyond the data
 * itself.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * so Gson can build an instance and any key absent from the JSON leaves its property at null, or
 * at false for the two flags. Amounts and dates stay as text, so callers must parse them before
 * doing arithmetic or comparisons. Each nested type must itself be parcelable for the generated
 * code to build.
 */
@Parcelize
data class ScheduleDataList(
    @SerializedName("CreditEntryId") val creditEntryId : Int? = null,
    @SerializedName("AccountId") val accountId : String? = null,
    @SerializedName("Account") val accountDataList : AccountDataList? = null,
    @SerializedName("ProjectId") val projectId : String? = null,
    @SerializedName("Project") val projectDataList : ProjectDataList? = null,
    @SerializedName("UserId") val userId : String? = null,
    @SerializedName("User") val profileDataList : Profile.ProfileDataList? = null,
    @SerializedName("CustomerId") val customerId : String? = null,
    @SerializedName("Customer") val customer : CustomerDataList? = null,
    @SerializedName("EntryDate") val entryDate : String? = null,
    @SerializedName("DisplayEntryDate") val displayEntryDate : String? = null,
    @SerializedName("EntryHead") val entryHead : String? = null,
    @SerializedName("AmountBeforeTax") val amountBeforeTax : String? = null,
    @SerializedName("TaxAmount")val taxAmount : String? = null,
    @SerializedName("Amount") val amount : String? = null,
    @SerializedName("DisplayAmount") val displayAmount : String? = null,
    @SerializedName("Remarks") val remarks : String? = null,
    @SerializedName("AgainstTypeId") val againstTypeId : String? = null,
    @SerializedName("DisplayAgainstType") val displayAgainstType : String? = null,
    @SerializedName("PaymentMode") val paymentMode : String? = null,
    @SerializedName("DisplayPaymentMode") val displayPaymentMode : String? = null,
    @SerializedName("BankId") val bankId : String? = null,
    @SerializedName("BankUserId") val bankUserId : String? = null,
    @SerializedName("InvoiceNo") val invoiceNo : String? = null,
    @SerializedName("DocumentFile") val documentFile : String? = null,
    @SerializedName("DocumentFileBase64") val documentFileBase64 : String? = null,
    @SerializedName("DocumentFileUrl") val documentFileUrl : String? = null,
    @SerializedName("IsItemize") val isItemize :  Boolean = false,
    @SerializedName("IsScheduled") val isScheduled :  Boolean = false,
    @SerializedName("CreatedDate") val createdDate : String? = null,
    @SerializedName("ModifiedDate") val modifiedDate : String? = null,
    @SerializedName("CreatedBy") val createdBy : String? = null,
    @SerializedName("ModifiedBy") val modifiedBy : String? = null,
    @SerializedName("Schedule") val schedules : ScheduleItemList? = null
) : Parcelable
