/*
 * Wraps a search response: a success flag, a list of SearchDataList results and three optional
 * text fields. The text fields are message, errorMessage and exception. The parcel layout is the
 * flag as an int, the result count, each result's fields inline, then the three strings in
 * declaration order. Nesting works by delegation. SearchList writes its count and loops, while
 * each SearchDataList writes and reads its own contents. As a result, a layout change in
 * SearchDataList shifts every field after the list here.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SearchList(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,

    @SerializedName("Data")
    val searchDataList: ArrayList<SearchDataList>,

    @SerializedName("Message")
    val message: String? = null,

    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt().let { size ->
            ArrayList<SearchDataList>(size).apply {
                // The nested layout is defined by SearchDataList, so this read matches the inline
                // writes in writeToParcel.
                repeat(size) { add(SearchDataList.CREATOR.createFromParcel(parcel)) }
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The boolean travels as 1 or 0. The reader treats any nonzero int as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        // Size first, then each item written inline without a null marker
        parcel.writeInt(searchDataList.size)
        for (item in searchDataList) {
            item.writeToParcel(parcel, flags)
        }
        // These three strings must stay in the same order as the three readString calls in the
        // parcel constructor.
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchList> {
        override fun createFromParcel(parcel: Parcel): SearchList {
            return SearchList(parcel)
        }

        override fun newArray(size: Int): Array<SearchList?> {
            return arrayOfNulls(size)
        }
    }

}
