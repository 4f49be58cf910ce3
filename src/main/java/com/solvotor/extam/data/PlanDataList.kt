/*
 * Combines a plan's server-side description and discounted prices with mutable fields for the
 * choice being made (months, users, amounts, coupon and a checked flag), and moves it all through
 * a Parcel. Unlike the nullable fields, the counts and amounts are plain Int defaulting to 0 and
 * the flags plain Boolean, so they use writeInt rather than writeValue. The constructor reads in
 * writeToParcel's order: plan id, ten strings, seven ints, two flags.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One subscription plan, with the months, users, amounts and coupon chosen for it on screen. */
data class PlanDataList(
    @SerializedName("PlanId") val planId: Int? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("UserInfo") val userInfo: String? = null,
    @SerializedName("AfterDiscountRupeeAmount") val afterDiscountRupeeAmount: String? = null,
    @SerializedName("AfterDiscountDollarAmount") val afterDiscountDollarAmount: String? = null,
    @SerializedName("DisplayAfterDiscountRupee") val displayAfterDiscountRupee: String? = null,
    @SerializedName("DisplayAfterDiscountDollar") val displayAfterDiscountDollar: String? = null,
    @SerializedName("ProjectInfo") val projectInfo: String? = null,
    @SerializedName("TrackingInfo") val trackingInfo: String? = null,
    @SerializedName("TransactionInfo") val transactionInfo: String? = null,
    @SerializedName("DiscountCoupon") var discountCoupon: String? = null,
    @SerializedName("NoOfMonth") var noOfMonth: Int = 0,
    @SerializedName("NoOfUsers") var noOfUsers: Int = 0,
    @SerializedName("Amount") var amount: Int = 0,
    @SerializedName("TaxAmount") var taxAmount: Int = 0,
    @SerializedName("TotalAmount") var totalAmount: Int = 0,
    @SerializedName("DiscountAmount") var discountAmount: Int = 0,
    @SerializedName("DiscountCouponId") var discountCouponId: Int = 0,
    @SerializedName("IsMostPopular") val isMostPopular: Boolean = false,
    @SerializedName("Checked") var checked: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
        parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
        parcel.readInt() != 0, parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // planId is the only nullable number, so it alone takes writeValue, which keeps a null
        // through the round trip.
        parcel.writeValue(planId)
        listOf(
            name, userInfo, afterDiscountRupeeAmount, afterDiscountDollarAmount, displayAfterDiscountRupee,
            displayAfterDiscountDollar, projectInfo, trackingInfo, transactionInfo, discountCoupon
        ).forEach { parcel.writeString(it) }
        // writeInt needs a non-null Int, which these fields always are; for example noOfMonth 12
        // is written as 12 and read back by the third readInt after the strings' preceding two, in
        // the same sequence.
        listOf(
            noOfMonth, noOfUsers, amount, taxAmount, totalAmount, discountAmount, discountCouponId
        ).forEach { parcel.writeInt(it) }
        // Each flag is stored as 1 or 0 and read back as readInt() != 0, so true becomes 1 and
        // returns true, false becomes 0 and returns false.
        listOf(isMostPopular, checked).forEach { parcel.writeInt(if (it) 1 else 0) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlanDataList> {
        override fun createFromParcel(parcel: Parcel): PlanDataList = PlanDataList(parcel)

        override fun newArray(size: Int): Array<PlanDataList?> = arrayOfNulls(size)
    }
}
