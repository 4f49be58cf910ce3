// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the profile, documents, plans, coupons and orders endpoints (api.md §3.2, §3.21).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.util.WeakHashMap

/** What these routes keep besides the shared maps: orders and coupons (tasks, comments, projects, members for the task screens). */
internal class ProfileState {
    val orders = LinkedHashMap<Int, JsonObject>()
    val coupons = LinkedHashMap<String, JsonObject>()
    val tasks = LinkedHashMap<Int, JsonObject>()
    val comments = LinkedHashMap<Int, JsonObject>()
    val projects = LinkedHashMap<Int, JsonObject>()
    val members = LinkedHashMap<Int, JsonObject>()
}

private val states = WeakHashMap<StubBackend, ProfileState>()
internal val StubBackend.profile: ProfileState get() = states.getOrPut(this) { ProfileState() }
/** Projects and their members (read here; the projects routes write them). */
internal val StubBackend.projects: LinkedHashMap<Int, JsonObject> get() = profile.projects
internal val StubBackend.members: LinkedHashMap<Int, JsonObject> get() = profile.members

/** The documents a user keeps on the profile: <Doc> is the stored file name, <Doc>Url where it is served. */
internal val DOCUMENTS = listOf("TaxationIdentityProof", "AddressProof", "DrivingLicenceProof", "OtherDocunemtProof",
    "EduDoc10th", "EduDoc12th", "EduDocDiploma", "EduDocGraduate", "EduDocPostGraduate", "EduDocHighestQualification",
    "EduDocOtherQualification")

/** The plans on sale (PlanId 1 is the trial every company starts on; 4 and 5 are priced per user). */
private val PLANS = listOf(
    listOf(1, "Trial", "5", "0", "0"), listOf(2, "Basic", "5", "300", "5"), listOf(3, "Standard", "10", "500", "8"),
    listOf(4, "Advance", "15", "40", "1"), listOf(5, "Enterprise", "100", "30", "1"))

internal fun StubBackend.profileRoutes() {
    profile.coupons["WELCOME10"] = JsonObject().apply { addProperty("DiscountCouponId", 1); addProperty("Percent", 10) }

    // Read flat (api.md §2): the user's fields at the top level, plus the envelope and Data.
    get("Users/GetUser") { r ->
        val user = r.q("userId")?.toIntOrNull()?.let { users[it] } ?: return@get fail("User not found")
        // EnableStatus: the user is still an active member of the company asked about (the owner may disable them)
        val data = userJson(user).apply { addProperty("EnableStatus", accountMembers[r.q("accountId")?.toIntOrNull()]?.contains(user.get("UserId").asInt) == true) }
        data.deepCopy().apply { addProperty("IsSuccess", true); addProperty("Message", "Success"); add("Data", data) }
            .let { Reply(200, it) }
    }

    post("Users/AddUpdateUser") { r ->
        val user = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        if (r.s("Name").isNullOrBlank() || r.s("Email").isNullOrBlank()) return@post fail("Please enter name and email")
        user.copyFrom(r.body, "Name", "Email", "Gender", "Address", "City", "State", "Country", "Zipcode", "DateOfBirth",
            "TimeZoneName", "UTC", "GMT", "BaseUTCOffsetSec", "BaseGMTOffsetSec")
        if (r.s("DefaultPicture") == "") user.add("DefaultPicture", JsonNull.INSTANCE)
        storeUpload("user", r.s("DefaultPicture"), r.s("DefaultPictureBase64"))?.let { user.addProperty("DefaultPicture", it) }
        ok(userJson(user), "Profile updated successfully")
    }

    // The personal info tab (UpdatePersonalActivity): parents, blood group, emergency contact, permanent address.
    post("Users/UpdatePersonalInfo") { r ->
        val user = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        user.copyFrom(r.body, "FatherName", "MotherName", "BloodGroup", "EmergencyContactPerson", "EmergencyContactRelation",
            "EmergencyContactNo", "PermanentAddress")
        ok(userJson(user), "Personal info updated successfully")
    }

    // Each document sent with its Base64 replaces the stored one; the titles are always sent.
    post("Users/UpdateDocumentInfo") { r ->
        val user = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        user.copyFrom(r.body, "OtherDocunemtTitle", "EduDocOtherQualificationTitle")
        DOCUMENTS.forEach { d -> storeUpload("user", r.s(d), r.s(d + "Base64"))?.let { user.addProperty(d, it) } }
        ok(null, "Documents updated successfully")
    }

    get("plans/getplans") { _ ->
        ok(JsonArray().also { a -> PLANS.forEach { p -> a.add(JsonObject().apply {
            addProperty("PlanId", p[0] as Int); addProperty("Name", p[1] as String); addProperty("UserInfo", p[2] as String)
            addProperty("AfterDiscountRupeeAmount", p[3] as String)
            addProperty("AfterDiscountDollarAmount", ((p[3] as String).toInt() / 75).toString())
            addProperty("DisplayAfterDiscountRupee", "₹" + p[3]); addProperty("DisplayAfterDiscountDollar", "$" + (p[3] as String).toInt() / 75)
            addProperty("ProjectInfo", p[4] as String); addProperty("TrackingInfo", "Yes"); addProperty("TransactionInfo", "Unlimited")
            addProperty("IsMostPopular", p[0] == 3); addProperty("TaxAmount", 0)
        }) } })
    }

    // Only reads: the discount a known coupon gives on the amount.
    post("DiscountCoupons/Apply") { r ->
        val coupon = profile.coupons[r.s("CouponCode")?.trim()?.uppercase()] ?: return@post fail("Invalid coupon code")
        val amount = r.s("Amount")?.toIntOrNull() ?: return@post fail("Invalid amount")
        ok(JsonObject().apply {
            addProperty("DiscountCouponId", coupon.get("DiscountCouponId").asInt)
            addProperty("DiscountAmount", amount * coupon.get("Percent").asInt / 100)
        }, "Coupon applied successfully")
    }

    // An order is a record awaiting payment: it changes no subscription by itself.
    post("Orders/CreateOrder") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        if (PLANS.none { it[0] == r.s("PlanId")?.toIntOrNull() }) return@post fail("Plan not found")
        val id = newId("order")
        val order = JsonObject().apply {
            addProperty("OrderId", id)
            addProperty("OrderNo", "ORD%05d".format(id))
            addProperty("PaymentGatewayOrderId", "order_%08d".format(id))
            addProperty("OrderStatus", 1)
            addProperty("AccountId", account.get("AccountId").asInt)
            copyFrom(r.body, "UserId", "PlanId", "DiscountCouponId", "Currency", "NoOfMonths", "NoOfUsers", "Amount",
                "DiscountAmount", "TaxAmount", "TotalAmount")
            addProperty("StartDate", stamp())
        }
        profile.orders[id] = order
        ok(order.deepCopy(), "Order created successfully")
    }

    // The gateway's report: a payment id marks the order paid and moves the company to its plan; an error marks it failed.
    post("Orders/UpdateOrderAfterPayment") { r ->
        val order = r.s("OrderId")?.toIntOrNull()?.let { profile.orders[it] }
            ?.takeIf { it.str("PaymentGatewayOrderId") == r.s("PaymentGatewayOrderId") && it.str("AccountId") == r.s("AccountId") }
            ?: return@post fail("Order not found")
        val paymentId = r.s("PaymentGatewayPaymentId")
        if (paymentId.isNullOrBlank()) {
            order.addProperty("OrderStatus", 3)
            order.addProperty("PaymentGatewayErrorDescription", r.s("PaymentGatewayErrorDescription"))
            return@post ok(order.deepCopy(), "Payment failed")
        }
        order.addProperty("OrderStatus", 2)
        order.addProperty("PaymentGatewayPaymentId", paymentId)
        val account = accounts[order.get("AccountId").asInt]!!
        val plan = PLANS.first { it[0] == order.get("PlanId").asInt }
        account.addProperty("SubscriptionPlanId", plan[0] as Int)
        account.addProperty("SubscriptionPlanName", plan[1] as String)
        account.addProperty("SubscriptionNoOfUsers", order.get("NoOfUsers").asInt)
        account.addProperty("SubscriptionExpiryDate", stamp(LocalDateTime.now().plusMonths(order.get("NoOfMonths").asLong)))
        ok(order.deepCopy(), "Payment successful")
    }

    // The company's paid orders, newest first.
    get("Orders/GetOrdersHistory") { r ->
        val acc = r.q("accountId")?.toIntOrNull() ?: 0
        ok(JsonArray().also { a -> profile.orders.values.reversed()
            .filter { it.get("AccountId").asInt == acc && it.get("OrderStatus").asInt == 2 }.forEach { a.add(it.deepCopy()) } })
    }

}

/** A user as the app reads it (Profile.ProfileDataList), with the served address of every stored file. */
internal fun StubBackend.userJson(user: JsonObject): JsonObject = user.deepCopy().apply {
    remove("Token"); remove("AppLockPin")
    addProperty("DefaultPictureUrl", uploadUrl("user", user.str("DefaultPicture")))
    addProperty("ThumbImageUrl", uploadUrl("user", user.str("DefaultPicture")))
    addProperty("ZipCode", user.str("Zipcode"))
    addProperty("DisplayAddress", listOf("Address", "City", "State", "Country", "Zipcode").mapNotNull { user.str(it) }
        .filter { it.isNotBlank() }.joinToString(", "))
    addProperty("DisplayPermanentAddress", user.str("PermanentAddress"))
    DOCUMENTS.forEach { d -> addProperty(d + "Url", uploadUrl("user", user.str(d))) }
}
