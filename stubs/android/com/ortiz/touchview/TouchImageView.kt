/*
 * Stand-in for TouchImageView (com.ortiz.touchview), which no registry serves: a plain ImageView
 * without pinch zoom.
 */
package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
