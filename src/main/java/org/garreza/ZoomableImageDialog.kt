/*
 * Shows one image from a URL in a full-screen dialog where the user can zoom it. Callers build the
 * dialog with newInstance, which stores the URL in the arguments. onCreate reads the URL back,
 * onCreateView has Picasso load it into the TouchImageView, and onStart stretches the window to
 * fill the screen.
 */
package org.garreza

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.ortiz.touchview.TouchImageView
import com.squareup.picasso.Picasso

class ZoomableImageDialog : DialogFragment() {
    private var imageUrl: String = ""

    companion object {
        @JvmStatic
        fun newInstance(imageUrl: String): ZoomableImageDialog {
            val dialog = ZoomableImageDialog()
            val bundle = Bundle()
            bundle.putString("url", imageUrl)

            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The key must match the one written in newInstance, or the non-null assertion throws.
            imageUrl = arguments!!.getString("url")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_zoomable_image, container, false)
        // This runs before the view is returned and attached, because a window feature must be
        // requested before the window's content is set.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        Picasso.get().load(imageUrl).fit().centerInside().into(view.findViewById<TouchImageView>(R.id.touchImageView))

        return view
    }

    override fun onStart() {
        super.onStart()
        // This is done in onStart, once the dialog window exists, so the window fills the screen.
        dialog?.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
