/*
 * Stand-in for Google Maps' model classes (com.google.android.gms.maps.model); see ../Maps.kt.
 */
package com.google.android.gms.maps.model

/**
 * No clamping of latitude or wrapping of longitude here, unlike Google Maps' LatLng, which keeps
 * both in range.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(text: String?) = apply { title = text }
}

class Marker(val id: String, val position: LatLng, val title: String?, private val onRemove: (Marker) -> Unit) {
    fun remove() = onRemove(this)
}
