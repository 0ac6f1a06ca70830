/*
 * Top-level helpers for JSONArray conversion and search, lenient JSON parsing, short date display,
 * checking for a running service, the photo directory, dp/pixel conversion, and expand/collapse
 * height animations. The extension forms delegate to the plain functions. They carry @JvmName
 * because, once compiled, each would have the same JVM signature as another function here. The two
 * animations share a rule: duration is the height in dp multiplied by durationFactor.
 */
package org.garreza

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Clock
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.temporal.ChronoUnit
import java.io.File

fun getArrayFromJSONArray(jsonArray: JSONArray): Array<Any> {
    // Unit only fills the slots until the loop overwrites them.
    val retVal = Array<Any>(jsonArray.length(), init = { Unit })
    for (i in 0 until jsonArray.length()) {
        retVal[i] = jsonArray.get(i)
    }
    return retVal
}

@JvmName("getArrayFromJSONArrayExtension")
fun JSONArray.getArrayFromJSONArray(): Array<Any> = getArrayFromJSONArray(this)

/**
 * Because T is reified, each element is cast with a check and a ClassCastException is thrown for
 * an element that is not a T.
 */
@JvmName("getTypedArrayFromJSONArray")
inline fun <reified T> JSONArray.getArrayFromJSONArray(): Array<T> = Array(length()) { get(it) as T }

/**
 * Any parse failure yields an empty object, so callers can use opt* lookups without catching.
 */
fun stringToJSONObject(data:String): JSONObject {
    var r : JSONObject
    try {
        r = JSONObject(data)
    } catch (e: Exception) {
        r = JSONObject()
    }
    return r
}

/**
 * Helper for removing items from a JSON array
 */
fun removeFromJSONArray(jsonArray:JSONArray,target:Any): JSONArray {
    // Removes only the first match, mutates the given array in place and returns it.
    val i = getIndexJSONArray(jsonArray,target)
    if (i != -1) {
        jsonArray.remove(i)
    }
    return jsonArray
}

fun getIndexJSONArray(jsonArray:JSONArray,target:Any): Int {
    for (i in 0 until jsonArray.length()) {
        // == calls equals, so a boxed Integer 1 does not match a Long 1.
        if (jsonArray.get(i) == target) {
            return i
        }
    }
    return -1
}

/**
 * Format date for display
 */
fun getShortDate(zonedDateTime:ZonedDateTime): String {

    val now = ZonedDateTime.now(Clock.system(ZoneId.of("UTC")))

    val builder = DateTimeFormatterBuilder()
    // between truncates to whole hours, so 23h59m ago gives 23 and shows "HH:mm". A future time
    // gives a negative count and also shows "HH:mm".
    if (ChronoUnit.HOURS.between(zonedDateTime,now) < 24L) {
        builder.appendPattern("HH:mm")
    } else {
        builder.appendPattern("MMM dd")
    }

    val formatter = builder.toFormatter()
    // The instant is moved to the device's zone before formatting.
    return zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).format(formatter)

}

// Custom method to determine whether a service is running
fun isMyServiceRunning(context: Context, serviceName: String): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Int.MAX_VALUE)) {
        // Matches the fully qualified class name, such as "org.garreza.UploadService".
        if (serviceName == service.service.className) {
            return true
        }
    }
    return false
}

fun getFilesDir(context: Context): File {
    // getExternalFilesDir returns null when shared storage is unavailable, and the `!!` then
    // throws.
    return context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
}


// converts dp to pixels for consistent UI display across all devices
fun dpsToPixels(dps:Int):Int {
    // Truncates toward zero: 3 dp at density 1.5 gives 4.5, which becomes 4 px.
    return (dps * Resources.getSystem().displayMetrics.density).toInt()
}

@JvmName("dpsToPixelsExtension")
fun Int.dpsToPixels(): Int = dpsToPixels(this)

fun pixelsToDps(pixels:Int):Int {
    return (pixels / Resources.getSystem().displayMetrics.density).toInt()
}

fun expand(v: View, durationFactor: Double = 0.5) {
    // Measuring at the parent's exact width with unbounded height gives the view's natural height.
    val matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec((v.parent as View).width,
        View.MeasureSpec.EXACTLY)
    val wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
        View.MeasureSpec.UNSPECIFIED)
    v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
    val targetHeight = v.measuredHeight

    v.layoutParams.height = 1
    v.visibility = View.VISIBLE
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // On the last frame the height becomes WRAP_CONTENT, so later content changes still
            // resize the view.
            v.layoutParams.height = if (interpolatedTime == 1f)
                ViewGroup.LayoutParams.WRAP_CONTENT
            else
                (targetHeight * interpolatedTime).toInt()
            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    // Example: 200 px at density 2 is 100 dp, which multiplied by 0.5 gives 50 ms.
    a.duration = (targetHeight * durationFactor / v.context.resources.displayMetrics.density ).toLong()
    v.startAnimation(a)
}

@JvmName("expandExtension")
fun View.expand(durationFactor: Double = 0.5) = expand(this, durationFactor)

@JvmName("collapseExtension")
fun View.collapse(durationFactor: Double = 0.5) = collapse(this, durationFactor)

fun collapse(v: View, durationFactor: Double = 0.5) {
    // Uses the height from the last measure pass as the starting point.
    val initialHeight = v.measuredHeight
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                // The final frame hides the view instead of setting its height to zero.
                v.visibility = View.GONE
            } else {
                v.layoutParams.height =
                    initialHeight - (initialHeight * interpolatedTime).toInt()
                v.requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    a.duration = (initialHeight * durationFactor / v.context.resources.displayMetrics.density ).toLong()
    v.startAnimation(a)
}
