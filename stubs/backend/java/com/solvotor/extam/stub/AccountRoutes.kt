// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the accounts endpoints (api.md §3.1, account keys §4.2).
package com.solvotor.extam.stub

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDateTime

/** A new company starts on the free trial plan (PlanId 1) for this many days and users. */
internal const val TRIAL_DAYS = 14L
internal const val TRIAL_USERS = 5

internal fun StubBackend.accountRoutes() {
    // A company owned by UserId; the owner becomes its first member, its contact person names the user.
    post("accounts/CreateAccountFromApp") { r ->
        val owner = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        val name = r.s("AccountName")?.trim().orEmpty()
        if (name.isEmpty()) return@post fail("Please enter company name")
        val contact = r.body.get("User")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val ownerId = owner.get("UserId").asInt
        val id = newId("account")
        val now = LocalDateTime.now()
        val account = JsonObject().apply {
            addProperty("AccountId", id)
            addProperty("AccountName", name)
            addProperty("AccountEmail", r.s("AccountEmail") ?: contact.str("Email") ?: "")
            addProperty("ContactPerson", r.s("ContactPerson") ?: contact.str("Name") ?: "")
            for (k in listOf("Description", "Website", "CountryId", "Country", "TimeZoneName", "AddressRaw", "Address",
                    "City", "State", "Zipcode", "Latitude", "Longitude", "UTC", "GMT", "BaseUTCOffsetSec", "BaseGMTOffsetSec"))
                add(k, r.body.get(k)?.takeIf { it.isJsonPrimitive } ?: JsonPrimitive(""))
            addProperty("ZipCode", r.s("Zipcode") ?: "")
            add("Logo", JsonNull.INSTANCE)
            addProperty("AccountTypeId", 3)
            addProperty("Status", 1)
            addProperty("AllowTransactionDays", "0")
            addProperty("CheckDuplicateEntryMinAmount", "0")
            addProperty("LocationInterval", "0")
            addProperty("IsAutoApprove", false)
            addProperty("AutoApproveAccountantTransaction", false)
            addProperty("AccountantCanReviseTransaction", false)
            addProperty("DecimalPlaces", 2)
            addProperty("SubscriptionPlanId", 1)
            addProperty("SubscriptionPlanName", "Trial")
            addProperty("SubscriptionNoOfUsers", TRIAL_USERS)
            addProperty("SubscriptionStartDate", stamp(now))
            addProperty("SubscriptionExpiryDate", stamp(now.plusDays(TRIAL_DAYS)))
            addProperty("UserId", ownerId)
            addProperty("OwnerId", ownerId)
            addProperty("CreatedBy", ownerId)
            addProperty("CreatedDate", stamp(now))
        }
        accounts[id] = account
        accountMembers[id] = linkedSetOf(ownerId)
        contact.str("Name")?.takeIf { it.isNotBlank() }?.let { owner.addProperty("Name", it.trim()) }
        contact.str("Email")?.takeIf { it.isNotBlank() }?.let { owner.addProperty("Email", it.trim()) }
        owner.addProperty("CurrentAccountId", id)
        ok(accountJson(account), "Company created successfully")
    }

    get("accounts/GetAccount") { r ->
        val account = r.q("accountId")?.toIntOrNull()?.let { accounts[it] } ?: return@get fail("Company not found")
        ok(accountJson(account))
    }

    // The owner edits the company and its policies; a new logo comes as Base64.
    post("accounts/AddUpdateAccount") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        if (account.str("OwnerId") != r.s("UserId")) return@post fail("Only the owner can edit the company")
        if (r.s("AccountName").isNullOrBlank()) return@post fail("Please enter company name")
        account.copyFrom(r.body, "AccountName", "Description", "AccountEmail", "Website", "LocationInterval", "AllowTransactionDays",
            "CheckDuplicateEntryMinAmount", "CountryId", "TimeZoneName", "Address", "City", "State", "Zipcode", "Country",
            "Latitude", "Longitude", "UTC", "GMT", "BaseUTCOffsetSec", "BaseGMTOffsetSec")
        account.addProperty("ZipCode", account.str("Zipcode"))
        for (k in listOf("IsAutoApprove", "AutoApproveAccountantTransaction", "AccountantCanReviseTransaction"))
            account.addProperty(k, r.s(k) == "true")
        r.s("DecimalPlaces")?.toIntOrNull()?.let { account.addProperty("DecimalPlaces", it) }
        storeUpload("account", r.s("Logo"), r.s("LogoBase64"))?.let { account.addProperty("Logo", it) }
        ok(accountJson(account), "Company updated successfully")
    }
}

/** The accounts a user belongs to, in creation order: owned or joined, or where the user's number is an employee
 *  (an employee's user is the one of its number) or an active project member (an invitation waiting included). */
internal fun StubBackend.accountsOf(userId: Int): List<JsonObject> = accounts.values.filter { a ->
    val id = a.get("AccountId").asInt
    accountMembers[id]?.contains(userId) == true || employees.values.any { it.get("AccountId").asInt == id && it.str("UserId") == userId.toString() } ||
        members.values.any { it.get("AccountId").asInt == id && it.get("ToUserId").asInt == userId && it.get("Status").asInt == 1 }
}

/** An account as the app reads it (AccountDataList, api.md §4.2). */
internal fun StubBackend.accountJson(account: JsonObject): JsonObject =
    account.deepCopy().apply { addProperty("LogoUrl", uploadUrl("account", account.str("Logo"))) }
