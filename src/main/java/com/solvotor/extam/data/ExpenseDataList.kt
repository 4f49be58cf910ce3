/*
 * Gson maps one expense record to and from JSON, linking each property to the key named in its
 * SerializedName annotation. The type holds both list-row fields, such as RowNo and
 * DisplayActionType, and full expense-form fields, so any one payload fills only part of it.
 * Parcelize lets an instance travel between Android components inside an Intent or Bundle.
 */
package com.solvotor.extam.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor. Gson
 * can call it, which leaves any key missing from the JSON at its default here: null for most
 * fields, false for the three flags and an empty list for ItemList. Amounts and dates stay raw
 * strings, with no parsing or checks in this class. Parcelize writes every property, including the
 * nested project, user, account and item objects, so each of those types must itself be parcelable
 * or the code will not compile.
 */
@Parcelize
data class ExpenseDataList(
    @SerializedName("RowNo")
    val rowNo: Int? = null,
    @SerializedName("TransactionDate")
    val transactionDate: String? = null,
    @SerializedName("TransactionAmount")
    val transactionAmount: String? = null,
    @SerializedName("Head")
    val head: String? = null,
    @SerializedName("VendorName")
    val vendorName: String? = null,
    @SerializedName("PaidBy")
    val paidBy: String? = null,

    @SerializedName("ActionType")
    val actionType: Int? = null,
    @SerializedName("DisplayActionType")
    val displayActionType: String? = null,
    @SerializedName("Project")
    val projectDataList: ProjectDataList? = null,
    @SerializedName("FromUser")
    val fromUser: Profile.ProfileDataList? = null,
    @SerializedName("ToUser")
    val toUser: Profile.ProfileDataList? = null,
    @SerializedName("EntityId")
    val entityId: String? = null,
    @SerializedName("EntityTable")
    val entityTable: String? = null,
    @SerializedName("InvoiceFile")
    val invoiceFile: String? = null,
    @SerializedName("HasSupportingDocument")
    val hasSupportingDocument: Boolean = false,

    @SerializedName("Account")
    val accountDataList: AccountDataList? = null,
    @SerializedName("ExpenseId")
    val expenseId: String? = null,
    @SerializedName("AccountId")
    val accountId: String? = null,
    @SerializedName("ProjectId")
    val projectId: String? = null,
    @SerializedName("UserId")
    val userId: String? = null,
    @SerializedName("User")
    val profileDataList: Profile.ProfileDataList? = null,
    @SerializedName("CategoryId")
    val categoryId: String? = null,
    @SerializedName("ExpenseHead")
    val expenseHead: String? = null,
    @SerializedName("ExpenseDescription")
    val expenseDescription: String? = null,

    @SerializedName("VendorId")
    val vendorId: String? = null,
    @SerializedName("Amount")
    val amount: String? = null,
    @SerializedName("DisplayPaidBy")
    val displayPaidBy: String? = null,
    @SerializedName("SubmittedBy")
    val submittedBy: String? = null,
    @SerializedName("ActionOn")
    val actionOn: String? = null,
    @SerializedName("ActionBy")
    val actionBy: String? = null,
    @SerializedName("BankId")
    val bankId: String? = null,
    @SerializedName("Tags")
    val tags: String? = null,
    @SerializedName("IsBillMandatory")
    val isBillMandatory: Boolean = false,
    @SerializedName("ExpenseDate")
    val expenseDate: String? = null,
    @SerializedName("CreatedDate")
    val createdDate: String? = null,
    @SerializedName("InvoiceFileBase64")
    val invoiceFileBase64: String? = null,
    @SerializedName("InvoiceFileUrl")
    val invoiceFileUrl: String? = null,
    @SerializedName("ModifiedDate")
    val modifiedDate: String? = null,
    @SerializedName("CreatedBy")
    val createdBy: String? = null,
    @SerializedName("ModifiedBy")
    val modifiedBy: String? = null,


    @SerializedName("ItemList")
    val expenseItemArrayList: ArrayList<ExpenseItemList> = arrayListOf(),
    @SerializedName("ExpenseItem")
    val expenseItem: ExpenseItemList? = null,

    @SerializedName("IsItemize")
    val isItemize: Boolean = false,
) : Parcelable
