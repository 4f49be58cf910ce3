/*
 * Holds one app-version record that Gson fills from JSON through the SerializedName keys, and lets
 * Android pass it between components as a Parcelable. writeToParcel writes all fourteen fields in
 * declaration order, and CREATOR.createFromParcel reads them back by position in that same order.
 * The two lists must change together, because one missing or swapped entry shifts every later
 * value.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AppUpdateData(
    @SerializedName("Description") val description: String? = null,
    @SerializedName("Status") val status: Int = 0,
    @SerializedName("IsMandatory") val isMandatory: Boolean = false,
    @SerializedName("CreatedDate") val createdDate: String? = null,
    @SerializedName("ModifiedDate") val modifiedDate: String? = null,
    @SerializedName("CreatedBy") val createdBy: String? = null,
    @SerializedName("ModifiedBy") val modifiedBy: String? = null,
    @SerializedName("AppVersionId") val appVersionId: Int = 0,
    @SerializedName("VersionDate") val versionDate: String? = null,
    @SerializedName("Version") val version: Int = 0,
    @SerializedName("VersionName") val versionName: String? = null,
    @SerializedName("AppUrl") val appUrl: String? = null,
    @SerializedName("Remarks") val remarks: String? = null,
    @SerializedName("DisplayStatus") val displayStatus: String? = null
) : Parcelable {
    /**
     * writeString records null as well as text, so a null field comes back as null from
     * readString.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeInt(status)
        // The boolean is stored as an Int, with 1 for true and 0 for false.
        parcel.writeInt(if (isMandatory) 1 else 0)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
        parcel.writeInt(appVersionId)
        parcel.writeString(versionDate)
        parcel.writeInt(version)
        parcel.writeString(versionName)
        parcel.writeString(appUrl)
        parcel.writeString(remarks)
        parcel.writeString(displayStatus)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a static field named CREATOR on Parcelable classes, and a companion object
     * with this name provides it.
     */
    companion object CREATOR : Parcelable.Creator<AppUpdateData> {
        override fun createFromParcel(parcel: Parcel): AppUpdateData {
            // The arguments map by position to the constructor. The third read turns the stored
            // Int back into isMandatory, so any nonzero value counts as true.
            return AppUpdateData(
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * The framework gets an array of nulls and fills it itself.
         */
        override fun newArray(size: Int): Array<AppUpdateData?> {
            return arrayOfNulls(size)
        }

    }
}
