/*
 * Holds one expense line item whose fields map to JSON keys through Gson's SerializedName, and
 * makes it Parcelable so Android can pass it between components. writeToParcel writes the fields
 * in a fixed order, and the secondary constructor, reached through CREATOR.createFromParcel, reads
 * them back in that same order. A parcel carries no field names, so both sides must change
 * together: one mismatch shifts every later value. Nullable Strings go straight through
 * writeString and readString, while each nullable Double is written with a presence flag.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ExpenseItemList(
    var index: Int = 0,
    @SerializedName("ExpenseItemId")
    var itemExpenseId:String?=null,
    @SerializedName("ItemName")
    var itemName:String?=null,
    @SerializedName("LastPrice")
    var itemLastPrice:Double?=null,
    @SerializedName("Quantity")
    var itemQuantity:Double?=null,
    @SerializedName("Rate")
    var itemPrice:Double?=null,
    @SerializedName("Amount")
    var itemAmount:Double?=null,
    @SerializedName("SubAmount")
    var itemSubAmount:Double?=null,
    @SerializedName("TaxPercent")
    var itemTaxPercent:Double?=null,
    @SerializedName("TaxAmount")
    var itemTaxAmount:Double?=null,
    @SerializedName("Remarks")
    var itemRemarks:String?=null,
):Parcelable{
    // each nullable Double is preceded by a presence flag (0 = null)
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString()
    ) {
    }

    /**
     * Order is index, expense id, name, then seven flagged Doubles in declaration order (last
     * price, quantity, rate, amount, sub amount, tax percent, tax amount), then remarks; for
     * example itemQuantity 2.0 writes 1 then 2.0, while null writes only 0, so the reader skips
     * its readDouble.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(itemExpenseId)
        parcel.writeString(itemName)
        // The run branch fires only on null, because the let block ends in writeDouble, which
        // returns Unit rather than null, so the elvis never sees a null from let.
        itemLastPrice?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemQuantity?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemPrice?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemAmount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemSubAmount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemTaxPercent?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        itemTaxAmount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(itemRemarks)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
       return 0
    }

    /**
     * Android finds the Parcelable factory through this CREATOR; newArray returns an all-null
     * array for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<ExpenseItemList> {
        override fun createFromParcel(parcel: Parcel): ExpenseItemList {
            return ExpenseItemList(parcel)
        }

        override fun newArray(size: Int): Array<ExpenseItemList?> {
            return arrayOfNulls(size)
        }
    }

}
