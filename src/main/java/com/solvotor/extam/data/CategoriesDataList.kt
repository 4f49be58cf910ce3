/*
 * Describes a category, which can also be filled from customer data through a secondary
 * constructor. It is parcelled as one flag followed by eleven strings in declaration order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One category; the vendor and customer lists reuse it for their rows. */
data class CategoriesDataList(
    @SerializedName("IsDeleted") val isDeleted: Boolean = false,
    @SerializedName("AccountId") val accountId: String? = null,
    @SerializedName("ColorCode") val colorCode: String? = null,
    @SerializedName("Icon") val icon: String? = null,
    @SerializedName("Status") val status: String? = null,
    @SerializedName("CategoryId") val categoryId: String? = null,
    @SerializedName("CategoryName") val categoryName: String? = null,
    @SerializedName("CreatedDate") val createdDate: String? = null,
    @SerializedName("ModifiedDate") val modifiedDate: String? = null,
    @SerializedName("CreatedBy") val createdBy: String? = null,
    @SerializedName("ModifiedBy") val modifiedBy: String? = null,
    @SerializedName("IconUrl") val iconUrl: String? = null
) : Parcelable {

    /**
     * Maps a customer's id, name and picture URL onto categoryId, categoryName and iconUrl; every
     * other field keeps its default.
     */
    constructor(customerId: String?, customerName: String?, customerPictureUrl: String?) :
        this(categoryId = customerId, categoryName = customerName, iconUrl = customerPictureUrl)

    /**
     * Only the id and name are set; the flag stays false and every other string stays null.
     */
    constructor(CategoryId: String?, CategoryName: String?) : this(categoryId = CategoryId, categoryName = CategoryName)

    /**
     * These uppercase properties repeat categoryId and categoryName. JvmName gives their getters
     * an Upper suffix because their default getter names would clash with those of the lowercase
     * properties.
     */
    val CategoryId: String? @JvmName("getCategoryIdUpper") get() = categoryId
    val CategoryName: String? @JvmName("getCategoryNameUpper") get() = categoryName

    /**
     * isDeleted is read first as an int and the strings follow, the order writeToParcel uses; any
     * non-zero int means deleted.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0, parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isDeleted) 1 else 0)
        listOf(
            accountId, colorCode, icon, status, categoryId, categoryName, createdDate, modifiedDate, createdBy,
            modifiedBy, iconUrl
        ).forEach { parcel.writeString(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CategoriesDataList> {
        override fun createFromParcel(parcel: Parcel): CategoriesDataList = CategoriesDataList(parcel)

        override fun newArray(size: Int): Array<CategoriesDataList?> = arrayOfNulls(size)
    }
}
