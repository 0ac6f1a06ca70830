/*
 * Models one collapsible survey page: a serializable label, its list of fields and a collapsed
 * flag. addToView inflates the page layout into the given parent and returns the inner content
 * container, where callers put the field views. Tapping the title toggles that container, and the
 * click handler keeps the collapsed flag in step with what is shown.
 */
package org.garreza.models

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.serialization.Serializable
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.garreza.R
import org.garreza.collapse
import org.garreza.expand

@Serializable
data class Page(
    var id: Long = -1L,
    var label: String = "",
    var fields: MutableList<Field> = mutableListOf(),
    var collapsed: Boolean = false
) {
    fun addToView(parentView: ViewGroup): LinearLayout {
        val layoutInflater = parentView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.page, null)
        parentView.addView(view)
        val textView = view.findViewById<TextView>(R.id.textView)
        textView.text = label
        val pageContentView = view.findViewById<LinearLayout>(R.id.page_content)
        val collapseImage = view.findViewById<ImageView>(R.id.collapseImage)

        // Tapping the page title toggles the page content and rotates the collapse arrow
        textView.onClick {
            // Checks the page's own flag, not the view, so the flag must match what is on screen
            // when addToView runs.
            if (this@Page.collapsed) {
                pageContentView.expand()
                this@Page.collapsed = false
                // Expanding turns the arrow back by -90, undoing the +90 from collapsing, so it
                // only ever sits in two positions.
                collapseImage.animate().rotationBy(-90f).setDuration(200).start()
            } else {
                collapseImage.animate().rotationBy(90f).setDuration(200).start()
                pageContentView.collapse()
                this@Page.collapsed = true
            }
        }

        // Returns the content container rather than the page root, so added fields go inside the
        // collapsible region.
        return pageContentView
    }
}
