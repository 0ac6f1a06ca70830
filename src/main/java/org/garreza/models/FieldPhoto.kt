/*
 * Implements a form field that records photos: it shows a labelled row of thumbnails and stores
 * their file names, relative to getFilesDir, in a JSONArray. getView asks for camera permission,
 * then always builds the row through getViewAfterPerms. getViewAfterPerms restores the name list
 * from the saved Bundle or the supplied value and calls addPhoto for each name. The add button
 * launches the camera into one shared temporary file, and savePhoto gives that file a unique name
 * and adds it to the list. getViewAfterPerms sets the lateinit context and thumbnail layout, so it
 * must run before addPhoto, savePhoto or delete.
 */
package org.garreza.models

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.json.JSONArray
import org.garreza.R
import org.garreza.ResultDetailActivity
import org.garreza.ResultDetailFragment
import org.garreza.ZoomableImageDialog
import org.garreza.dpsToPixels
import org.garreza.getFilesDir
import org.garreza.removeFromJSONArray
import java.io.File
import java.util.UUID

@Serializable
@SerialName("photo")
open class FieldPhoto : Field() {

    /**
     * Set only in getViewAfterPerms; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    private lateinit var context: Context
    @Transient
    private lateinit var thumbnailsLinearLayout: LinearLayout
    /**
     * Every capture writes to this same name, so a newer capture overwrites the previous one until
     * savePhoto renames it.
     */
    private var INITIAL_PHOTO_NAME: String = "photo.jpg"
    private val PERMISSION_REQUEST_CODE: Int = 1
    private val TAG: String = "FieldPhoto"
    /**
     * Holds the photo file names in display order, and getJSON hands out this same instance rather
     * than a copy.
     */
    @Transient
    var myValue: JSONArray = JSONArray()
    @Transient
    override var fieldType = "photo"
    /**
     * Maps each file name to its thumbnail so delete can find the view; adding the same name twice
     * keeps only the newer view.
     */
    @Transient
    private val imageViewMap = HashMap<String, ImageView>()

    override fun getView(
        viewGroup: ViewGroup,
        savedInstanceState: Bundle?,
        value: Any?
    ): View {
        // Assumes the host is a ResultDetailActivity; any other context throws ClassCastException.
        val activity = viewGroup.context as ResultDetailActivity
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // The request is asynchronous, so the view is built even while permission is still
            // denied, and the add button checks the permission again.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CODE
            )
        }

        return getViewAfterPerms(viewGroup, savedInstanceState, value)
    }

    fun getViewAfterPerms(
        viewGroup: ViewGroup,
        savedInstanceState: Bundle?,
        value: Any?
    ): View {
        this.context = viewGroup.context
        val inflater =
            viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView =
            inflater.inflate(R.layout.field_photo, viewGroup, false)

        thumbnailsLinearLayout = rowView.findViewById(R.id.photos_ll)

        val myLinearLayout: LinearLayout = rowView.findViewById(R.id.field_photo_ll)
        val labelTextView: TextView = myLinearLayout.findViewById(R.id.label)
        labelTextView.text = this.label

        // A saved Bundle wins over the passed value, so a recreated screen keeps photos added
        // after the field first loaded.
        if (savedInstanceState != null) {
            this.myValue = JSONArray(savedInstanceState.getString(this.uuid))
        } else if (value != null) {
            this.myValue = (value as JSONArray)
        }

        for (i in 0 until this.myValue.length()) {
            addPhoto(myValue.getString(i))
        }

        val addPhotoButton = myLinearLayout.findViewById<FloatingActionButton>(R.id.addButton)
        // If permission is still denied, a tap only asks for it again; the user has to tap once
        // more to take a photo.
        addPhotoButton.setOnClickListener {
            val activity = viewGroup.context as ResultDetailActivity
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_REQUEST_CODE
                )
            } else {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Nothing happens when no installed app can handle image capture.
                if (takePictureIntent.resolveActivity(viewGroup.context.packageManager) != null) {
                    val thumbfile = File(
                        getFilesDir(viewGroup.context.applicationContext),
                        INITIAL_PHOTO_NAME
                    )

                    // The camera app writes the full image through this FileProvider URI instead
                    // of returning a small bitmap.
                    val photoURI = FileProvider.getUriForFile(
                        viewGroup.context,
                        "org.garreza.fileprovider",
                        thumbfile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    takePictureIntent.putExtra("uuid", this.uuid)
                    val fragment =
                        activity.supportFragmentManager.findFragmentById(R.id.result_detail_container) as ResultDetailFragment
                    // The fragment remembers which field started the capture, since the result
                    // comes back through the activity with request code 1.
                    fragment.setLastPhotoFieldUuid(this.uuid)

                    ActivityCompat.startActivityForResult(
                        activity,
                        takePictureIntent,
                        1,
                        null
                    )

                }
            }


        }
        this.attachDescription(myLinearLayout)
        return rowView
    }

    /**
     * Removes the name from the list and its thumbnail from the row; the !! throws if no thumbnail
     * was created for that name.
     */
    fun delete(filename: String) {
        this.myValue = removeFromJSONArray(myValue, filename)
        val ivToRemove = imageViewMap[filename]!!
        val thumbnailsLinearLayout = ivToRemove.parent as LinearLayout
        thumbnailsLinearLayout.removeView(ivToRemove)
    }

    /**
     * Each thumbnail is 650 dp wide and fills the row height. A tap opens a zoom dialog on the
     * file URL, and a long press asks for confirmation before calling delete.
     */
    fun addPhoto(filename: String) {
        val thumbnailImageView = ImageView(this.context.applicationContext)
        thumbnailsLinearLayout.addView(thumbnailImageView)
        val wd = dpsToPixels(650)
        thumbnailImageView.layoutParams = LinearLayout.LayoutParams(wd, ViewGroup.LayoutParams.MATCH_PARENT)
        this.imageViewMap[filename] = thumbnailImageView
        val file = File(getFilesDir(context), filename)

        //we need fragment manager as we are displaying a dialog
        val fragMan =
            (context as FragmentActivity).supportFragmentManager

        thumbnailImageView.setOnClickListener {
            val zoomDialog =
                ZoomableImageDialog.newInstance(file.toURI().toURL().toString())
            zoomDialog.show(fragMan, "")
        }


        thumbnailImageView.onLongClick {
            thumbnailImageView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            context.alert("Do you really want to delete the photo ?") {
                title = "Delete photo?"
                positiveButton(android.R.string.yes) {
                    delete(filename)
                }
                negativeButton(android.R.string.no) {}
            }.show()
        }


        // fit() makes Picasso wait until the view is measured and then scale the image down to
        // that size.
        Picasso.get().load(file).fit().centerInside().into(thumbnailImageView)
    }

    /**
     * Renames the temporary photo to a random UUID name, for example "photo.jpg" becomes
     * "<uuid>.jpg". It then appends that name and shows its thumbnail. The UUID is returned
     * without the ".jpg" suffix that is stored in the list.
     */
    fun savePhoto(): String {
        val f = File(getFilesDir(context), INITIAL_PHOTO_NAME)
        val newUUID = UUID.randomUUID().toString()
        val newName = newUUID + ".jpg"

        f.renameTo(File(getFilesDir(context), newName))
        myValue.put(newName)
        addPhoto(newName)
        return newUUID
    }

    /**
     * Returns the JSON text of the name list, for example ["a.jpg","b.jpg"].
     */
    override fun getString(): String {
        return this.myValue.toString()
    }

    override fun getJSON(): JSONArray {
        return this.myValue
    }


}
