/*
 * Holds one attendance location row that Gson decodes from JSON by the SerializedName keys, with
 * every field kept as a nullable String, including latitude, longitude and isDeleted. As a
 * Parcelable, it writes the twelve fields in declaration order and reads them back by position in
 * CREATOR, so both sequences must stay aligned.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AttendanceLocation(
    @SerializedName("AttendanceLocationId") val attendanceLocationId: String? = null,
    @SerializedName("AttendanceId") val attendanceId: String? = null,
    @SerializedName("AccountId") val accountId: String? = null,
    @SerializedName("UserId") val userId: String? = null,
    @SerializedName("LocationOn") val locationOn: String? = null,
    @SerializedName("Latitude") val latitude: String? = null,
    @SerializedName("Longitude") val longitude: String? = null,
    @SerializedName("IsDeleted") val isDeleted: String? = null,
    @SerializedName("CreatedBy") val createdBy: String? = null,
    @SerializedName("ModifiedBy") val modifiedBy: String? = null,
    @SerializedName("CreatedDate") val createdDate: String? = null,
    @SerializedName("ModifiedDate") val modifiedDate: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * with(parcel) sends each writeString to the parcel, and its Unit result is the function's
     * return value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(attendanceLocationId)
        writeString(attendanceId)
        writeString(accountId)
        writeString(userId)
        writeString(locationOn)
        writeString(latitude)
        writeString(longitude)
        writeString(isDeleted)
        writeString(createdBy)
        writeString(modifiedBy)
        writeString(createdDate)
        writeString(modifiedDate)
    }

    companion object CREATOR : Parcelable.Creator<AttendanceLocation> {
        /**
         * Twelve readString calls consume values in write order. Because every field is a String,
         * a reordering causes no error but silently swaps values, such as latitude and longitude.
         */
        override fun createFromParcel(parcel: Parcel): AttendanceLocation {
            return AttendanceLocation(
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
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an empty array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<AttendanceLocation?> {
            return arrayOfNulls(size)
        }
    }
}
