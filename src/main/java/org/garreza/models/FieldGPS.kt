/*
 * A form field that captures one GPS fix and stores it as a JSON array of longitude, latitude,
 * altitude and accuracy. getView inflates the layout and restores any earlier value, preferring
 * saved state over the passed-in value. It then wires a button that starts high-accuracy fused
 * location updates. The callback keeps the most accurate fix seen, rewrites myValue and the
 * on-screen text, and stops once accuracy falls below 15 m. Detaching the view also stops updates,
 * and getString and getJSON expose whatever myValue last held.
 */
package org.garreza.models

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import org.json.JSONArray
import org.garreza.R
import org.garreza.ResultDetailActivity
import org.garreza.getArrayFromJSONArray

@Serializable
@SerialName("gps")
open class FieldGPS : Field() {
    /**
     * Kept on the instance across callbacks and button presses, so a later press only replaces it
     * with a fix whose accuracy radius is smaller; isInitialized guards its first use.
     */
    @Transient
    lateinit var bestLocation : Location
    @Transient
    var myValue = JSONArray()
    val BLANK_VALUE = "(blank)"

    @Transient
    override var fieldType = "gps"

    override fun getView(viewGroup: ViewGroup, savedInstanceState: Bundle?, value: Any?): View {
        // Ensure the app has the necessary permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(viewGroup.context)
        }

        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.field_gps, viewGroup, false)
        val myGPSGroup = view.findViewById<LinearLayout>(R.id.field_gps_ll)

        val labelView = myGPSGroup.findViewById<TextView>(R.id.display_label)
        labelView.text = this.label
        val displayView = myGPSGroup.findViewById<TextView>(R.id.display_view)
        displayView.text = BLANK_VALUE
        val progress = myGPSGroup.findViewById<ProgressBar>(R.id.progressBar)

        if (savedInstanceState != null) {
            // The !! throws if nothing was saved under this field's uuid.
            myValue = JSONArray(savedInstanceState.getString(uuid)!!)
            displayView.text = getDisplayValue(myValue)
        } else if (value != null) {
            // This cast throws if the caller passes anything other than a JSONArray.
            myValue = value as JSONArray
            displayView.text = getDisplayValue(myValue)
        }

        // getDisplayValue returns an empty string for an empty array, so this puts the placeholder
        // back after a restore.
        if ( myValue.length() == 0 ) {
            displayView.text = BLANK_VALUE
        }

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(displayView.context)
        // Asks for a fix every 1000 ms, accepts them as often as every 500 ms, and sets no minimum
        // movement, so updates keep arriving while the device is still.
        val locationRequest = LocationRequest()
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 500
        locationRequest.smallestDisplacement = 0f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                if (locationResult.locations.isNotEmpty()) {
                    // Keeps the smallest accuracy radius across this batch and earlier ones. For
                    // example, with a best of 20 m and a batch of 12 m and 30 m, the best becomes
                    // 12 m.
                    locationResult.locations.forEach {
                        if (!this@FieldGPS::bestLocation.isInitialized) {
                            this@FieldGPS.bestLocation = it
                        } else {
                            if (it.accuracy < this@FieldGPS.bestLocation.accuracy) {
                                this@FieldGPS.bestLocation = it
                            }
                        }
                    }
                    Log.i("TAG","best Location: ${this@FieldGPS.bestLocation.latitude}  ${this@FieldGPS.bestLocation.longitude} ${this@FieldGPS.bestLocation.altitude}  ${this@FieldGPS.bestLocation.accuracy}")
                    // The array stores longitude before latitude, and getDisplayValue prints
                    // indexes 0 and 1 in that order.
                    myValue = JSONArray(
                        doubleArrayOf(
                            this@FieldGPS.bestLocation.longitude,
                            this@FieldGPS.bestLocation.latitude,
                            this@FieldGPS.bestLocation.altitude,
                            this@FieldGPS.bestLocation.accuracy.toDouble()
                        )
                    )
                    displayView.text = this@FieldGPS.getDisplayValue(this@FieldGPS.myValue)
                    // Updates continue until a fix under 15 m arrives or the field leaves the
                    // screen. A good fix also hides the progress bar.
                    if (this@FieldGPS.bestLocation.accuracy < 15f) { // stop once accuracy is below 15m
                        Log.i("TAG","end now")
                        fusedLocationProviderClient.removeLocationUpdates(this)
                        progress.visibility = ProgressBar.INVISIBLE
                    }
                }
            }
        }
        // Each press makes the progress bar visible and registers the same callback again.
        myGPSGroup.findViewById<FloatingActionButton>(R.id.button).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission(displayView.context)
            }
            progress.visibility = ProgressBar.VISIBLE
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null)
        }

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Removing updates here stops the callback from writing into a view that is no longer
            // on screen.
            override fun onViewDetachedFromWindow(v: View) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback)
            }
        })

        attachDescription(myGPSGroup)

        return view
    }

    /**
     * Reads myValue rather than its parameter and expects at least four entries. The accuracy is
     * truncated when it is a Double. For example, [-3.7, 40.4, 650.0, 12.8] gives "-3.7, 40.4
     * (12m)".
     */
    fun getDisplayValue(value: JSONArray): String {
        val values =  myValue.getArrayFromJSONArray()
        if (values.isEmpty()) { return "" }
        val m = values[3].let { if (it is Double) it.toInt() else it }
        return "${values[0]}, ${values[1]} (${m}m)"
    }

    open fun checkPermission(context: Context) {
        // The context must be a ResultDetailActivity or this cast throws. If either permission is
        // missing, both are requested with code 123, and the call returns without waiting for the
        // user's answer.
        val activity = context as ResultDetailActivity
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 123
            )
        }
    }

    override fun getString(): String {
        return myValue.toString()
    }

    /**
     * Returns the live array itself, so a later fix also changes what an earlier caller holds.
     */
    override fun getJSON(): JSONArray {
        return myValue
    }
}
