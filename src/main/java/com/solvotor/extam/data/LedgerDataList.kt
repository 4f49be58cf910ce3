/*
 * Holds one ledger entry from the server with eleven fields, all kept as nullable strings,
 * including the date and the amounts. The entry is parcelled as those eleven strings in
 * declaration order, and the Parcel constructor reads them back in the same order. LedgerData
 * writes these entries one after another with no marker between them, so the read order has to
 * match the write order exactly.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LedgerDataList(
    @SerializedName("EntityType")
    var entityType:String?=null,
    @SerializedName("EntityId")
    var entityId:String?=null,
    @SerializedName("EntityIndex")
    var entityIndex:String?=null,
    @SerializedName("EntityDate")
    var entityDate:String?=null,
    @SerializedName("EntityNo")
    var entityNo:String?=null,
    @SerializedName("EntityAmount")
    var entityAmount:String?=null,
    @SerializedName("InvoiceAmount")
    var invoiceAmount:String?=null,
    @SerializedName("PaidAmount")
    var paidAmount:String?=null,
    @SerializedName("EntityRemaining")
    var entityRemaining:String?=null,
    @SerializedName("EntityRemarks")
    var entityRemarks:String?=null,
    @SerializedName("EntityTable")
    var entityTable:String?=null

):Parcelable{
    /**
     * Positional reads must follow writeToParcel exactly; if two are swapped, for example entityId
     * and entityIndex, the values land in each other's fields without any error.
     */
    constructor(parcel: Parcel) : this(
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
        parcel.readString()
    ) {
    }

    /**
     * A field added here also needs a matching read in the Parcel constructor. Otherwise, when
     * LedgerData parcels its rows, every row after this one and the trailing message strings are
     * read from the wrong place.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(entityType)
        parcel.writeString(entityId)
        parcel.writeString(entityIndex)
        parcel.writeString(entityDate)
        parcel.writeString(entityNo)
        parcel.writeString(entityAmount)
        parcel.writeString(invoiceAmount)
        parcel.writeString(paidAmount)
        parcel.writeString(entityRemaining)
        parcel.writeString(entityRemarks)
        parcel.writeString(entityTable)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * LedgerData.createFromParcel calls this once for each row, so every row is read straight from
     * the shared Parcel position.
     */
    companion object CREATOR : Parcelable.Creator<LedgerDataList> {
        override fun createFromParcel(parcel: Parcel): LedgerDataList {
            return LedgerDataList(parcel)
        }

        override fun newArray(size: Int): Array<LedgerDataList?> {
            return arrayOfNulls(size)
        }
    }
}
