/*
 * Holds one tag record whose JSON keys are mapped to properties through Gson's SerializedName
 * annotations, and lets it be passed through an Android Parcel. writeToParcel writes the deleted
 * flag as an int and then ten nullable strings. The Parcel constructor reads them back in that
 * same order, and the CREATOR companion calls that constructor. The two sides share no stored
 * layout, so their order is the only contract between them.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data  class TagList(
    @SerializedName("IsDeleted")
    var isDeleted: Boolean = false,
    @SerializedName("CreatedDate")
    var createdDate: String? = null,
    @SerializedName("ModifiedDate")
    var modifiedDate : String? = null,
    @SerializedName("CreatedBy")
    var createdBy : String? = null,
    @SerializedName("ModifiedBy")
    var modifiedBy : String? = null,
    @SerializedName("CategoryId")
    var categoryId:String?=null,
    @SerializedName("CategoryTagId")
    var categoryTagId: String? = null,
    @SerializedName("TagTitle")
    var tagTitle:String?=null,
    @SerializedName("ColorCode")
    var colorCode: String? = null,
    @SerializedName("Icon")
    var icon: String? = null,
    @SerializedName("IconUrl")
    var iconUrl: String? = null,
):Parcelable{
    /**
     * Android finds the Creator through this companion named CREATOR; newArray returns an array
     * filled with nulls for the framework to populate.
     */
    companion object CREATOR : Parcelable.Creator<TagList> {
        override fun createFromParcel(parcel: Parcel): TagList {
            return TagList(parcel)
        }

        override fun newArray(size: Int): Array<TagList?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * The reads must match writeToParcel one for one; reordering or adding a field on only one
     * side shifts every later string into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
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
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean travels as 1 or 0 because the constructor restores it with readInt() != 0.
        parcel.writeInt(if (isDeleted) 1 else 0)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
        parcel.writeString(categoryId)
        parcel.writeString(categoryTagId)
        parcel.writeString(tagTitle)
        parcel.writeString(colorCode)
        parcel.writeString(icon)
        parcel.writeString(iconUrl)
    }

    /**
     * Returning 0 declares that no file descriptors are stored in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }
}
