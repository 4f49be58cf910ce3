// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the app devices endpoint (api.md §3.3).
package com.solvotor.extam.stub

import com.google.gson.JsonObject

internal fun StubBackend.deviceRoutes() {
    // Adds a device, or updates the one named by AppDeviceId (or, with AppDeviceId 0, the one with the same DeviceId,
    // so that a reinstall keeps its record); the reply's Data is the stored record with its AppDeviceId.
    post("AppDevices/AddUpdateAppDevice") { r ->
        val deviceId = r.s("DeviceId")?.trim().orEmpty()
        if (deviceId.isEmpty()) return@post fail("DeviceId is required")
        val userId = r.s("UserId")?.toIntOrNull() ?: 0
        if (userId != 0 && users[userId] == null) return@post fail("User not found")
        val given = r.s("AppDeviceId")?.toIntOrNull() ?: 0
        if (given != 0 && devices[given] == null) return@post fail("Device not found")
        val device = devices[given] ?: devices.values.firstOrNull { it.str("DeviceId") == deviceId }
            ?: JsonObject().apply {
                addProperty("AppDeviceId", newId("device"))
                addProperty("CreatedDate", stamp())
            }
        device.copyFrom(r.body, "DeviceId", "DeviceOS", "DeviceOSVersion", "DeviceModel", "DeviceManufacturer",
            "DeviceName", "IPAddress")
        device.addProperty("UserId", userId)
        device.addProperty("ModifiedDate", stamp())
        devices[device.get("AppDeviceId").asInt] = device
        ok(device.deepCopy(), "Device saved successfully")
    }
}
