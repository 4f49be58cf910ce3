/*
 * Holds one account's id, name, description, logo fields and owning user id.
 */
package com.solvotor.extam.data

data class Account(
        val AccountId:Int?=null,
        val AccountName:String?=null,
        val Description:String?=null,
        val Logo:String?=null,
        val LogoUrl:String?=null,
        val UserId:Int?=null
)
