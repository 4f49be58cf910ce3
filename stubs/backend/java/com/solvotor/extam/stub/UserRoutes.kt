// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the users endpoints, sign-in and session (api.md §1, §3.2).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.UUID

internal fun StubBackend.userRoutes() {
    // The number is the identity: a new number makes a new user, a known one signs in as the same user.
    post("users/AppLoginWithMobileNo") { r ->
        val cc = r.s("CountryCode")?.filter { it.isDigit() }.orEmpty()
        val mobile = r.s("MobileNo")?.filter { it.isDigit() }.orEmpty()
        if (cc.isEmpty() || mobile.isEmpty()) return@post fail("Please enter a valid country code and mobile number")
        val user = users.values.firstOrNull { it.str("CountryCode") == "+$cc" && it.str("MobileNo") == mobile }
            ?: newUser("+$cc", mobile)
        user.copyFrom(r.body, "TimeZoneName", "UTC", "GMT", "BaseUTCOffsetSec", "BaseGMTOffsetSec")
        ok(loginUserData(user), "Login successful")
    }

    // The session refresh at app start (Retrofit getLoginUser): 404 for no such user, IsSuccess false for a stale token.
    get("users/GetLoginUser") { r ->
        val user = r.q("userId")?.toIntOrNull()?.let { users[it] } ?: return@get fail("User not found", 404)
        if (user.str("Token") != r.q("token")) fail("Your session has expired, please sign in again")
        else ok(loginUserData(user))
    }

    // The app lock PIN, returned as AppLockPin at every start and sign-in.
    post("users/UpdateAppLockPin") { r ->
        val user = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        user.addProperty("AppLockPin", r.s("AppLockPin"))
        ok(null, "PIN updated successfully")
    }
}

internal fun StubBackend.newUser(countryCode: String, mobileNo: String): JsonObject {
    val id = newId("user")
    val user = JsonObject().apply {
        addProperty("UserId", id)
        addProperty("CountryCode", countryCode)
        addProperty("MobileNo", mobileNo)
        addProperty("Token", UUID.randomUUID().toString().replace("-", ""))
        for (k in listOf("Name", "Email", "Gender", "DefaultPicture", "DefaultPictureUrl", "AppLockPin")) add(k, JsonNull.INSTANCE)
        addProperty("Status", 1)
        addProperty("DisplayStatus", "Active")
        addProperty("CurrentAccountId", 0)
        addProperty("CreatedDate", stamp())
    }
    users[id] = user
    return user
}

/** LoginUserData (api.md §4.1): the user, the server's app version and the accounts the user belongs to. */
internal fun StubBackend.loginUserData(user: JsonObject): JsonObject = user.deepCopy().apply {
    val id = user.get("UserId").asInt
    addProperty("AppVersion", appVersion)
    addProperty("AppVersionIsMandatory", appVersionIsMandatory)
    addProperty("AppVersionName", appVersion)
    addProperty("HasPendingInvitations", false)
    addProperty("IsOnJob", false)
    add("ContactLastDate", JsonNull.INSTANCE)
    add("Accounts", JsonArray().also { a -> accountsOf(id).forEach { a.add(accountJson(it)) } })
}
