// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the notification inbox over the notifications the other routes record (api.md §3.19).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun StubBackend.notificationRoutes() {
    // The user's notifications, newest first, a page at a time; a page past the end is IsSuccess false.
    get("Notifications/GetNotifications") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val size = r.q("pageSize")?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = r.q("pageNo")?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val mine = notifications.values.filter { it.get("ToUserId").asInt == userId && it.get("IsDelete")?.asBoolean != true }
            .sortedByDescending { it.get("NotificationId").asInt }
        val rows = mine.drop((page - 1) * size).take(size)
        if (rows.isEmpty()) return@get fail(if (page == 1) "No notifications" else "No more notifications")
        ok(JsonObject().apply {
            add("Notifications", JsonArray().also { a -> rows.forEach { n ->
                a.add(JsonObject().apply {
                    addProperty("NotificationId", n.get("NotificationId").asString)
                    addProperty("NotificationType", n.str("EntityType"))
                    copyFrom(n, "FromUserId", "ToUserId", "EntityType", "EntityId", "NotificationText", "LastAction")
                    addProperty("NotificationOn", n.str("CreatedDate"))
                    addProperty("IsDelete", false)
                })
            } })
            addProperty("TotalRecord", mine.size)
            addProperty("TotalUnreadNotifications", mine.count { it.str("LastAction") == "0" })
        }, total = mine.size)
    }

    // A notification read; one still waiting ("0") is no longer shown as new.
    post("Notifications/MarkAsRead") { r ->
        val n = r.s("NotificationId")?.toIntOrNull()?.let { notifications[it] } ?: return@post fail("Notification not found")
        n.addProperty("IsRead", true)
        if (n.str("LastAction") == "0") n.addProperty("LastAction", "1")
        ok(null, "Notification marked as read")
    }
}
