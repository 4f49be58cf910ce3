/*
 * Holds a list of entities plus an optional grouping string, filled from JSON through the
 * SerializedName keys and passed between Android components as a Parcelable. The parcel carries
 * the entity count, then each entity's own fields inline, then groupBy. The parcel constructor
 * reads them back in exactly that order, so any change to writeToParcel must be mirrored there.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SearchDataList(
    @SerializedName("Entities")
    val entitiesArrayList: ArrayList<EntitiesDataList>,
    @SerializedName("GroupBy")
    val groupBy: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<EntitiesDataList>(size).apply {
                // Each entity is rebuilt through the parcelize creator for EntitiesDataList. It
                // must consume exactly the bytes that entity.writeToParcel produced, or every
                // later read shifts.
                repeat(size) { add(kotlinx.parcelize.parcelableCreator<EntitiesDataList>().createFromParcel(parcel)) }
            }
        },
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Size first, then each entity written inline without a null marker
        parcel.writeInt(entitiesArrayList.size)
        for (entity in entitiesArrayList) {
            entity.writeToParcel(parcel, flags)
        }
        // groupBy may be null; writeString and readString carry null through.
        parcel.writeString(groupBy)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchDataList> {
        override fun createFromParcel(parcel: Parcel): SearchDataList {
            return SearchDataList(parcel)
        }

        override fun newArray(size: Int): Array<SearchDataList?> {
            return arrayOfNulls(size)
        }
    }

}
