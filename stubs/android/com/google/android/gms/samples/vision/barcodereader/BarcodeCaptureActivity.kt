/*
 * Stand-in for the barcode reader sample's capture activity. It drives the camera, a device that is
 * not here: this one reads nothing and closes, so its caller gets no barcode.
 */
package com.google.android.gms.samples.vision.barcodereader

import android.app.Activity
import android.os.Bundle

class BarcodeCaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
