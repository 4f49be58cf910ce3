/*
 * Maps an order from JSON and moves it through a Parcel. Nullable numbers travel with writeValue
 * and readValue so that a missing value stays null, and strings travel with writeString and
 * readString. The constructor's reads follow writeToParcel's writes one for one, alternating
 * between the two kinds exactly as the fields are declared.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One subscription order. */
data class OrderData(
    @SerializedName("OrderId") val orderId: Int? = null,
    @SerializedName("OrderNo") val orderNo: String? = null,
    @SerializedName("PlanId") val planId: Int? = null,
    @SerializedName("StartDate") val startDate: String? = null,
    @SerializedName("NoOfUsers") val noOfUsers: Int? = null,
    @SerializedName("NoOfMonths") val noOfMonths: Int? = null,
    @SerializedName("TotalAmount") val totalAmount: Int? = null,
    @SerializedName("TaxAmount") val taxAmount: Int? = null,
    @SerializedName("DiscountAmount") val discountAmount: Int? = null,
    @SerializedName("PaymentGatewayOrderId") val paymentGatewayOrderId: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(orderId)
        parcel.writeString(orderNo)
        parcel.writeValue(planId)
        parcel.writeString(startDate)
        // These five go out in the order the constructor reads them after startDate: users,
        // months, total, tax, discount. All are Int?, so swapping two of them would raise no error
        // and would silently swap their values.
        listOf(noOfUsers, noOfMonths, totalAmount, taxAmount, discountAmount).forEach { parcel.writeValue(it) }
        parcel.writeString(paymentGatewayOrderId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OrderData> {
        override fun createFromParcel(parcel: Parcel): OrderData = OrderData(parcel)

        override fun newArray(size: Int): Array<OrderData?> = arrayOfNulls(size)
    }
}
