/*
 * Base type for form fields that are serialized polymorphically and drawn as Android views.
 * Subclasses override fieldType, getView, getString and getJSON, because the base versions throw.
 * attachDescription wires up the shared description row: each click toggles the container, flips
 * descriptionCollapsed and turns the arrow.
 */
package org.garreza.models

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.garreza.R
import org.garreza.collapse
import org.garreza.expand

@Polymorphic
@Serializable
abstract class Field (
        var id: Long? = null,
        var uuid: String = "",
        var label: String = "",
        var required: Boolean = false,
        var description: String? = null,
        var descriptionCollapsed: Boolean = true
) {
    /**
     * The view reference is kept out of serialization and exists only while the UI is built.
     */
    @Transient
    var valueView: View? = null

    open var fieldType: String = ""

    open fun getView(viewGroup: ViewGroup, savedInstanceState: Bundle?, value: Any?): View {
        throw Throwable("not implemented getView")
    }
    open fun getString(): String {
        throw Throwable("not implemented getString")
    }

    open fun getJSON(): Any? {
        throw Throwable("not implemented getJSON")
    }

    fun attachDescription(view: View) {
        val descriptionButton = view.findViewById<View>(R.id.descriptionButton)
        val arrowView = view.findViewById<ImageView>(R.id.fieldCollapseImage)

        // INVISIBLE hides the arrow but keeps its space in the layout, and no click handler is
        // attached.
        if (description == null) {
            arrowView.visibility = View.INVISIBLE
        } else {
            val descriptionContainer = view.findViewById<LinearLayout>(R.id.descriptionContainer)
            val descriptionView = view.findViewById<TextView>(R.id.descriptionText)

            descriptionView.text = description

            // The rotations are relative: -90 when expanding and +90 when collapsing. After any
            // sequence of clicks, the arrow is back at its starting angle whenever the description
            // is collapsed.
            descriptionButton.onClick {
                if (descriptionCollapsed) {
                    descriptionContainer.expand()
                    descriptionCollapsed = false

                    arrowView.animate().rotationBy(-90f).setDuration(200).start()
                } else {
                    descriptionContainer.collapse()
                    descriptionCollapsed = true

                    arrowView.animate().rotationBy(90f).setDuration(200).start()
                }
            }
        }
    }
}
