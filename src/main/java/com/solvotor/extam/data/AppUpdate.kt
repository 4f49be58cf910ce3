/*
 * Wraps a server response that carries optional update data, mapping its JSON keys through Gson
 * annotations, and implements Parcelable so it can be passed between Android components. Fields
 * are written as the success flag, then a presence marker with the payload, then three strings.
 * The parcel constructor consumes them by position in that same sequence.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AppUpdate(@SerializedName("IsSuccess") val isSuccess:Boolean=false,
                     @SerializedName("Data") val appUpdateData: AppUpdateData?=null,
                     @SerializedName("Message") val message:String?=null,
                     @SerializedName("ErrorMessage") val errorMessage:String?=null,
                     @SerializedName("Exception") val exception:String?=null):Parcelable{
    companion object CREATOR : Parcelable.Creator<AppUpdate> {
        override fun createFromParcel(parcel: Parcel): AppUpdate {
            return AppUpdate(parcel)
        }

        override fun newArray(size: Int): Array<AppUpdate?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this(
            parcel.readInt()!=0,
            if(parcel.readInt() == 0) null else AppUpdateData.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // presence flag before the optional payload
        if (appUpdateData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The smart cast works because appUpdateData is a val that was checked for null above.
            appUpdateData.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }
}
