/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app,
 * a host that can't run here. It draws no map: SupportMapFragment hands its GoogleMap to
 * getMapAsync at once, and the GoogleMap keeps its markers, camera and info-window adapter.
 */
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class UiSettings {
    /**
     * Does nothing in this stub, unlike Google Maps, where it turns the compass on or off.
     */
    fun setCompassEnabled(enabled: Boolean) {}
}

class GoogleMap {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    private var markersAdded = 0
    var camera: CameraUpdate? = null
        private set
    var adapter: InfoWindowAdapter? = null
        private set

    fun addMarker(options: MarkerOptions): Marker =
        Marker("m${markersAdded++}", options.position, options.title) { markers.remove(it) }.also { markers.add(it) }

    /**
     * Only records the update, with no animation, unlike Google Maps, which moves the camera
     * gradually.
     */
    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        this.adapter = adapter
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}
