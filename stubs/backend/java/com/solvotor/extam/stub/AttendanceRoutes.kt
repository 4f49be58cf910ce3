// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// attendance tracking (api.md §3.23): an attendance opened by the drawer's toggle and the location fixes the
// location service sends for it.
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun StubBackend.attendanceRoutes() {
    // Opens the user's attendance in the company (plainest endpoint: the app's code names none); Data is the record.
    post("Attendances/AddUpdateAttendance") { r ->
        val userId = r.s("UserId")?.toIntOrNull()?.takeIf { users.containsKey(it) } ?: return@post fail("User not found")
        val accountId = r.s("AccountId")?.toIntOrNull()?.takeIf { accounts.containsKey(it) } ?: return@post fail("Company not found")
        val attendance = JsonObject().apply {
            addProperty("AttendanceId", newId("attendance")); addProperty("AccountId", accountId)
            addProperty("ProjectId", r.s("ProjectId")?.toIntOrNull() ?: 0); addProperty("UserId", userId)
            addProperty("StartedOn", stamp()); add("Locations", JsonArray())
        }
        attendances[attendance.get("AttendanceId").asInt] = attendance
        ok(attendance.deepCopy(), "Attendance started")
    }
    // A batch of fixes, kept in order under the attendance.
    post("Attendances/InsertAttendanceLocations") { r ->
        val attendance = attendanceOf(r) ?: return@post fail("Attendance not found")
        r.body.getAsJsonArray("AttendanceLocations")?.forEach { attendance.getAsJsonArray("Locations").add(it) }
        ok(null, "Locations saved")
    }
    post("Attendances/AddUpdateAttendanceLocation") { r ->
        val attendance = attendanceOf(r) ?: return@post fail("Attendance not found")
        attendance.getAsJsonArray("Locations").add(JsonObject().apply { copyFrom(r.body, "LocationOn", "Latitude", "Longitude") })
        ok(null, "Location saved")
    }
}

private fun StubBackend.attendanceOf(r: Req): JsonObject? =
    attendances[r.s("AttendanceId")?.toIntOrNull() ?: 0]?.takeIf { it.str("UserId") == r.s("UserId") }
