/*
 * Holds one credit entry as exchanged with a JSON API, with Gson mapping each nullable property to
 * its server field name, and lets Android pass the whole record between components through a
 * Parcel. The secondary constructor and writeToParcel form a pair that must agree field for field:
 * writeToParcel writes the properties in declaration order and the constructor reads them back in
 * that same order. Nullable numbers, flags, lists and the nested user carry a leading presence
 * marker, while strings rely on the Parcel's own null handling. Nested item, schedule and user
 * objects are written into the same Parcel by their own parcel code.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Every property defaults to null, so Gson or a caller can build a partial record, and each one
 * can survive a Parcel round trip as null.
 */
data class CreditEntryData(

	@field:SerializedName("Account")
	val account: String? = null,

	@field:SerializedName("AccountId")
	val accountId: Int? = null,

	@field:SerializedName("AgainstTypeId")
	val againstTypeId: Int? = null,

	@field:SerializedName("Amount")
	val amount: Int? = null,

	@field:SerializedName("AmountBeforeTax")
	val amountBeforeTax: Int? = null,

	@field:SerializedName("BankId")
	val bankId: Int? = null,

	@field:SerializedName("BankUserId")
	val bankUserId: Int? = null,

	@field:SerializedName("CreatedBy")
	val createdBy: Int? = null,

	@field:SerializedName("CreatedDate")
	val createdDate: String? = null,

	@field:SerializedName("CreditEntryId")
	val creditEntryId: Int? = null,

	@field:SerializedName("Customer")
	val customer: String? = null,

	@field:SerializedName("CustomerId")
	val customerId: Int? = null,

	@field:SerializedName("DisplayAgainstType")
	val displayAgainstType: String? = null,

	@field:SerializedName("DisplayAmount")
	val displayAmount: String? = null,

	@field:SerializedName("DisplayEntryDate")
	val displayEntryDate: String? = null,

	@field:SerializedName("DisplayPaymentMode")
	val displayPaymentMode: String? = null,

	@field:SerializedName("DocumentFile")
	val documentFile: String? = null,

	@field:SerializedName("DocumentFileBase64")
	val documentFileBase64: String? = null,

	@field:SerializedName("DocumentFileUrl")
	val documentFileUrl: String? = null,

	@field:SerializedName("EntryDate")
	val entryDate: String? = null,

	@field:SerializedName("EntryHead")
	val entryHead: String? = null,

	@field:SerializedName("InvoiceNo")
	val invoiceNo: String? = null,

	@field:SerializedName("IsAutoNotify")
	val isAutoNotify: Boolean? = null,

	@field:SerializedName("IsItemize")
	val isItemize: Boolean? = null,

	@field:SerializedName("Items")
	val items: ArrayList<ExpenseItemList>? = null,

	@field:SerializedName("IsScheduled")
	val isScheduled: Boolean? = null,

	@field:SerializedName("Schedule")
	val schedule: String? = null,

	@field:SerializedName("Schedules")
	val schedules: ArrayList<ScheduleItemList>? = null,

	@field:SerializedName("ModifiedBy")
	val modifiedBy: Int? = null,

	@field:SerializedName("ModifiedDate")
	val modifiedDate: String? = null,

	@field:SerializedName("PaymentMode")
	val paymentMode: Int? = null,

	@field:SerializedName("Project")
	val project: String? = null,

	@field:SerializedName("ProjectId")
	val projectId: Int? = null,

	@field:SerializedName("Remarks")
	val remarks: String? = null,

	@field:SerializedName("SubmittedBy")
	val submittedBy: Int? = null,

	@field:SerializedName("SubmittedOn")
	val submittedOn: String? = null,

	@field:SerializedName("TaxAmount")
	val taxAmount: Int? = null,

	@field:SerializedName("User")
	val user: ProfileDataList? = null,

	@field:SerializedName("UserId")
	val userId: Int? = null
) : Parcelable {
	// Kotlin evaluates constructor arguments left to right, so each read below consumes the next
	// value written by writeToParcel. Adding, removing or reordering a property means changing
	// both methods at the same position, or every later field is read from the wrong slot. For a
	// nullable Int the first readInt is the marker: 0 yields null, and any other value triggers a
	// second readInt for the value itself.
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt() != 0,
		if (parcel.readInt() == 0) null else parcel.readInt() != 0,
		parcel.readInt().let { if (it == 0) null else ArrayList<ExpenseItemList>().apply {
			// A marker of 1 followed by a count of 0 yields an empty list rather than null, so
			// empty and absent lists stay distinct after the round trip.
			val count = parcel.readInt()
			for (i in 0 until count) {
				add(ExpenseItemList.CREATOR.createFromParcel(parcel))
			}
		} },
		if (parcel.readInt() == 0) null else parcel.readInt() != 0,
		parcel.readString(),
		parcel.readInt().let { if (it == 0) null else ArrayList<ScheduleItemList>().apply {
			val count = parcel.readInt()
			for (i in 0 until count) {
				add(ScheduleItemList.CREATOR.createFromParcel(parcel))
			}
		} },
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readInt().let { if (it == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel) },
		if (parcel.readInt() == 0) null else parcel.readInt()
	) {
	}

	// Written in exactly the order the Parcel constructor reads back, one slot per property.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(account)
		// A nullable Int takes two ints when set (marker 1, then the value) and one int when null
		// (marker 0). For example, accountId = 42 writes 1, 42, and accountId = null writes only
		// 0.
		if (accountId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(accountId)
		}
		if (againstTypeId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(againstTypeId)
		}
		if (amount == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(amount)
		}
		if (amountBeforeTax == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(amountBeforeTax)
		}
		if (bankId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(bankId)
		}
		if (bankUserId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(bankUserId)
		}
		if (createdBy == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(createdBy)
		}
		parcel.writeString(createdDate)
		if (creditEntryId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(creditEntryId)
		}
		parcel.writeString(customer)
		if (customerId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(customerId)
		}
		parcel.writeString(displayAgainstType)
		parcel.writeString(displayAmount)
		parcel.writeString(displayEntryDate)
		parcel.writeString(displayPaymentMode)
		parcel.writeString(documentFile)
		parcel.writeString(documentFileBase64)
		parcel.writeString(documentFileUrl)
		parcel.writeString(entryDate)
		parcel.writeString(entryHead)
		parcel.writeString(invoiceNo)
		// A Boolean is stored as marker 1 followed by 1 for true or 0 for false. The reader turns
		// that second int back into a Boolean by testing it against 0, so true and false both
		// survive and only marker 0 gives null.
		if (isAutoNotify == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(if (isAutoNotify) 1 else 0)
		}
		if (isItemize == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(if (isItemize) 1 else 0)
		}
		// A list is written as marker 1, then its size, then each element in order through the
		// element's own writeToParcel. The reader uses the size to know how many elements to
		// create, so two items produce 1, 2, then the two items' data.
		if (items == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(items.size)
			items.forEach { it.writeToParcel(parcel, flags) }
		}
		if (isScheduled == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(if (isScheduled) 1 else 0)
		}
		parcel.writeString(schedule)
		if (schedules == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(schedules.size)
			schedules.forEach { it.writeToParcel(parcel, flags) }
		}
		if (modifiedBy == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(modifiedBy)
		}
		parcel.writeString(modifiedDate)
		if (paymentMode == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(paymentMode)
		}
		parcel.writeString(project)
		if (projectId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(projectId)
		}
		parcel.writeString(remarks)
		if (submittedBy == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(submittedBy)
		}
		parcel.writeString(submittedOn)
		if (taxAmount == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(taxAmount)
		}
		// The nested user gets only a presence marker. Its own fields follow directly in this
		// Parcel, and the constructor reads them back through the creator of
		// Profile.ProfileDataList.
		if (user == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			user.writeToParcel(parcel,flags)
		}
		if (userId == null) parcel.writeInt(0) else {
			parcel.writeInt(1)
			parcel.writeInt(userId)
		}
	}

	// Returns 0, reporting no special objects such as file descriptors among the contents.
	override fun describeContents(): Int = 0

	// Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
	// to rebuild instances from a Parcel.
	companion object CREATOR : Parcelable.Creator<CreditEntryData> {
		override fun createFromParcel(parcel: Parcel): CreditEntryData {
			return CreditEntryData(parcel)
		}

		/**
		 * Returns an array of the requested size with every slot null, as the Parcelable.Creator
		 * contract expects.
		 */
		override fun newArray(size: Int): Array<CreditEntryData?> {
			return arrayOfNulls(size)
		}
	}
}
