/*
 * Declares the callback through which a map pin's position is reported.
 */
package com.solvotor.extam.interface_

/** Told by MapFragment where its pin was dropped. */
interface UpdateLocationMaps {
    fun updateMapLocation(latitude: Double, longitude: Double)
}
