/*
 * Wraps an order API response with an optional nested OrderData, a success flag, messages and a
 * record count. Gson fills these from the annotated JSON keys. In the Parcel, the nullable
 * non-string fields each take a presence flag, so null stays distinct from false or 0. The
 * constructor consumes values in the same sequence that writeToParcel produces them.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Order(
    @SerializedName("Data")
    val orderData: OrderData? = null,
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null,
    @SerializedName("IsSuccess")
    val isSuccess: Boolean? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("TotalRecord")
    val totalRecord: Int? = null
) : Parcelable {
    /**
     * Kotlin evaluates these arguments left to right, and this keeps the flag-then-value reads in
     * order. For example, totalRecord 25 is stored as the ints 1, 25 and read back as 25, while
     * null is stored as 0 and nothing more is read.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else OrderData.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are written as a presence flag followed by the value
        if (orderData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            orderData.writeToParcel(parcel, flags)
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        if (isSuccess == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // With this scheme false is written as 1, 0 and null as 0, so all three states survive
            // the round trip.
            parcel.writeInt(if (isSuccess) 1 else 0)
        }
        parcel.writeString(message)
        if (totalRecord == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = object : Parcelable.Creator<Order> {
            override fun createFromParcel(parcel: Parcel): Order {
                return Order(parcel)
            }

            override fun newArray(size: Int): Array<Order?> {
                return arrayOfNulls(size)
            }
        }
    }
}
