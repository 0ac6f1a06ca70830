/*
 * Builds a result's form from the stored survey, saves the filled form as a result, and records
 * camera photos for upload. onCreateView loads the survey and, for an existing result, its JSON
 * value. Each page then adds itself to the form, and each field adds its view, seeded with the
 * value under its uuid. The survey is kept in a field only after the whole form is built; until
 * then, saving, instance-state saving and photo results do nothing. onActivityResult finds the
 * photo field by lastPhotoFieldUuid, so that uuid must be set before the camera returns.
 */
package org.garreza

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.garreza.models.FieldPhoto
import org.garreza.models.Survey
import org.garreza.models.Syncable

/**
 * The form of one result: every page and field of the survey, filled with the saved result's
 * values when result_uuid is given.
 */
class ResultDetailFragment : Fragment() {
    private var survey: Survey? = null
    private var lastPhotoFieldUuid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.result_detail, container, false)
        val form = rootView.findViewById<LinearLayout>(R.id.result_detail)
        val db = GarreZaRoomDatabase.getDatabase(requireContext())
        val resultUuid = requireArguments().getString("result_uuid")

        viewLifecycleOwner.lifecycleScope.launch {
            // survey_uuid must be among the arguments, or the !! throws.
            val survey = db.surveyDao().buildFromUuid(requireArguments().getString("survey_uuid")!!)
            // A new result has no saved values.
            val values = if (resultUuid == null) JSONObject() else JSONObject(db.resultDao().findByUuid(resultUuid).value)
            for (page in survey.pages) {
                val pageContent = page.addToView(form)
                for (field in page.fields) {
                    // opt gives null for a field with no saved value, so new results start empty.
                    // savedInstanceState carries the strings that onSaveInstanceState stored under
                    // each field's uuid.
                    pageContent.addView(field.getView(pageContent, savedInstanceState, values.opt(field.uuid)))
                }
            }
            // Assigned last, so the other methods only ever see a survey whose fields all have
            // views.
            this@ResultDetailFragment.survey = survey
        }
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores each field's current text under its uuid for the rebuilt form; before the form is
        // loaded, nothing is stored.
        survey?.pages?.forEach { page -> page.fields.forEach { outState.putString(it.uuid, it.getString()) } }
    }

    fun setLastPhotoFieldUuid(uuid: String) {
        lastPhotoFieldUuid = uuid
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is FieldPhoto's camera.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) return
        // A camera result that arrives before the survey is loaded, or that matches no field, is
        // dropped.
        val field = survey?.pages?.flatMap { it.fields }?.find { it.uuid == lastPhotoFieldUuid } as FieldPhoto? ?: return
        val photoUuid = field.savePhoto()
        val db = GarreZaRoomDatabase.getDatabase(requireContext())
        // The photo's uuid is recorded as a Syncable, which is how the photo gets queued for
        // upload.
        lifecycleScope.launch { db.syncableDao().insertSyncableAsync(Syncable(photoUuid)) }
    }

    fun saveSurvey() {
        val survey = survey ?: return
        // A missing required field stops the save: the form stays open and nothing is stored.
        if (!survey.hasAllRequiredFields(requireActivity())) return
        val db = GarreZaRoomDatabase.getDatabase(requireContext())
        lifecycleScope.launch {
            // A null result_uuid stores a new row; a given one replaces that row, as DatabaseTest
            // checks.
            db.resultDao().saveResult(survey, requireArguments().getString("result_uuid"))
            // The activity closes only after the write has finished.
            requireActivity().finish()
        }
    }
}
