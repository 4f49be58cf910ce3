/*
 * Holds a login response decoded by Gson from its Data, ErrorMessage, Exception, IsSuccess,
 * Message and TotalRecord keys, and lets it travel in an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle fields in the same order, or every later value shifts.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LoginUser(
    @SerializedName("Data")
    val loginUserData: LoginUserData? = null,
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null,
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("TotalRecord")
    val totalRecord: Int? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are preceded by a presence flag
        if (loginUserData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested data is written inline, so reading depends on LoginUserData.CREATOR
            // consuming exactly what this call wrote.
            loginUserData.writeToParcel(parcel, flags)
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        // The boolean is stored as an int, and reading treats any nonzero value as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeString(message)
        if (totalRecord == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        }
    }

    override fun describeContents(): Int {
        // Zero declares no special contents such as file descriptors.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object :
            Parcelable.Creator<LoginUser> {
            override fun createFromParcel(parcel: Parcel): LoginUser {
                return LoginUser(
                    if (parcel.readInt() == 0) null else LoginUserData.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<LoginUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
