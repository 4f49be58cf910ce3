/*
 * Holds one user's profile and account fields as an immutable value.
 */
package com.solvotor.extam.data

/**
 * Every property is nullable and defaults to null.
 */
data class User(
    val CountryCode: Any? = null,
    val DefaultPicture: String? = null,
    val DefaultPictureUrl: String? = null,
    val DisplayStatus: String? = null,
    val Email: String? = null,
    val Gender: String? = null,
    val MobileNo: String? = null,
    val Name: String? = null,
    val Status: Int? = null,
    val UserId: Int? = null
)
