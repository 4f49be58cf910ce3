/*
 * Describes one entity as Gson reads it from JSON, with its id, name, type and transaction type,
 * and can be passed between Android components as a Parcelable.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every field defaults to null, so a key missing from the JSON leaves its field null.
 */
@Parcelize
data class EntitiesDataList(

  @SerializedName("EntityId")
  val entityId : String? = null,
  @SerializedName("EntityName")
  val entityName : String? = null,
  @SerializedName("EntityType")
  val entityType : String? = null,
  @SerializedName("TrancationType")
  val trancationType : String? = null
): Parcelable
