/*
 * Carries a list of orders and the server's status fields, read from JSON through Gson's
 * SerializedName keys, and lets the result pass between Android components as a Parcel.
 * writeToParcel writes the fields in a fixed order, and CREATOR.createFromParcel reads them back
 * in that same order, so the two must change together.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderList(
    @SerializedName("Data")
    val orderDataList: ArrayList<OrderData> = arrayListOf(),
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the item count first, so createFromParcel knows how many OrderData entries to
        // read before the strings that follow.
        parcel.writeInt(orderDataList.size)
        orderDataList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        // A nullable Boolean is written as a presence flag and then the value: false becomes 1
        // then 0, and null becomes a single 0, so the reader consumes one or two ints.
        if (isSuccess != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isSuccess) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(message)
        if (totalRecord != null) {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderList> {
        override fun createFromParcel(parcel: Parcel): OrderList {
            return OrderList(
                arrayListOf<OrderData>().apply {
                    // This runs as the first constructor argument, so the list is read before
                    // errorMessage, matching the write order.
                    val itemCount = parcel.readInt()
                    repeat(itemCount) {
                        add(OrderData.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<OrderList?> {
            return arrayOfNulls(size)
        }
    }
}
