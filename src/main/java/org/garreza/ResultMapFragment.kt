/*
 * Plots survey results on a Google map, one marker for each result that holds a GPS location. The
 * map arrives asynchronously from onCreateView, and the results list arrives from the shared view
 * model observed in onResume. Both paths call refreshMap, which returns early until the map, a
 * survey and a GPS field are all present, so either may arrive first. Each refresh removes the old
 * markers, builds new ones from every result's JSON value, and centres the camera on them. It also
 * installs an info window that looks results up by marker id. Without location permission it
 * requests permission instead of drawing.
 */
package org.garreza

import android.Manifest
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONObject
import org.garreza.models.Result
import org.garreza.models.Survey

class ResultMapFragment : Fragment() {
    private val TAG = "ResultMapFragment"

    private val viewModel: ResultListViewModel by activityViewModels()

    private var survey: Survey? = null
    private var resultsList: List<Result> = listOf()

    private lateinit var mMap: GoogleMap
    /**
     * Markers currently on the map are kept here so each refresh can remove them before adding new
     * ones, which avoids duplicates.
     */
    private val markers = mutableListOf<Marker>()


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.result_map, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.googleMap) as SupportMapFragment?
        mapFragment?.getMapAsync { googleMap  ->
            mMap = googleMap
            mMap.uiSettings.setCompassEnabled(true)
            refreshMap()
        }

        return rootView;
    }

    override fun onResume() {
        super.onResume()

        val activity = activity as ResultListActivity?
        activity!!.activateTab(1)

        viewModel.resultsList.observe(viewLifecycleOwner, {
            // Perform an action with the latest item data
            resultsList = it
            // The survey is read when the list arrives; if it is still null, refreshMap returns
            // without drawing.
            survey = viewModel.survey.value
            refreshMap()
        })
    }

    private fun refreshMap() {
        // Check we have a survey
        val survey = this.survey ?: return
        // If the data came before the map, the getMapAsync callback calls refreshMap again once
        // the map is set.
        if (::mMap.isInitialized == false) {
            return
        }
        if (survey.getGPSFieldUUID() == null) {
            return
        }

        // Check if we have location permission
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Remove already added markers
            for (marker in markers) {
                marker.remove()
            }
            markers.clear()

            var markerResultMap = mutableMapOf<String, Result>()

            val builder = LatLngBounds.Builder()
            var markerAdded = false
            for (result in resultsList) {
                // The value is parsed as a JSON object keyed by field UUID; getJSONArray throws if
                // a result lacks the GPS key.
                val resultObject = JSONObject(result.value)
                val coordinates = resultObject.getJSONArray(survey.getGPSFieldUUID()!!)
                // check we actually received a location
                if (coordinates.length() == 0)
                    continue

                // Longitude comes first. For example, [13.4, 52.5] gives LatLng(52.5, 13.4).
                val latitude = coordinates.getDouble(1)
                val longitude = coordinates.getDouble(0)
                val latlng = LatLng(latitude, longitude)
                val marker = mMap.addMarker(MarkerOptions().position(latlng).title(""))
                markers.add(marker!!)
                // The info window adapter uses this map to find the result behind a tapped marker.
                markerResultMap[marker.id] = result
                builder.include(marker.position)
                markerAdded = true
            }
            // Only move the camera if at least one marker was added
            if (! markerAdded) return

            val bounds = builder.build()

            // The camera uses a fixed zoom of 15 rather than fitting the bounds. For example,
            // markers at (52.5, 13.4) and (52.7, 13.6) centre at (52.6, 13.5).
            val center = bounds.center
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))

            val ctx = requireActivity().applicationContext
            mMap.setInfoWindowAdapter(ResultMapInfoWindow(ctx, markerResultMap, survey))
        }
        else {
            // No markers are drawn here; the map stays unchanged until refreshMap runs again with
            // permission granted.
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 123)
        }
    }
}
