/*
 * Shows a map centred on coordinates passed in the fragment arguments, with a single draggable
 * marker at that point. When a drag ends, the camera follows the marker and the new position is
 * reported to the host activity through UpdateLocationMaps. onAttach captures the host as a
 * listener, onViewCreated reads the coordinates and requests the map asynchronously, and
 * onMapReady places the marker. Save and close both just go back.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.interface_.UpdateLocationMaps
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.fragment_map.*

class MapFragment : Fragment(), OnMapReadyCallback {

    private val TAG = "MapFragment"

    private var latitude : Double = 0.0
    private var longitude : Double = 0.0

    private var updateLocationMaps : UpdateLocationMaps? = null
    private lateinit var sharedPreferences : SharedPreferences

    private var mMap : GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host activity does not implement UpdateLocationMaps, the cast failure is
        // swallowed and the field stays null.
        try{
            updateLocationMaps = activity as UpdateLocationMaps
        }catch (e : ClassCastException){}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getDouble returns 0.0 for a missing key, so absent arguments centre the map at 0,0.
        latitude = arguments!!.getDouble("latitude")
        longitude = arguments!!.getDouble("longitude")
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Map setup waits for the onMapReady callback, because the GoogleMap object is only
        // available once the map is ready.
        mapFragment!!.getMapAsync(this)

        btnSave.setOnClickListener {
            activity!!.onBackPressed()
        }

        ivCloseMap.setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        mMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()))
                // Only the final position after a drag is reported. Start and in-progress drag
                // events are ignored.
                updateLocationMaps!!.updateMapLocation(marker.position.latitude, marker.position.longitude)
            }

            override fun onMarkerDrag(marker: Marker) {
            }
        })

        // Clearing first means each map-ready call leaves exactly one marker at the passed
        // location.
        mMap!!.clear()
        val location = LatLng(latitude, longitude)
        mMap!!.addMarker(
            MarkerOptions()
                .position(location).draggable(true)
        )
        // The camera jumps straight to the marker at zoom level 15, with no animation.
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
    }
}
