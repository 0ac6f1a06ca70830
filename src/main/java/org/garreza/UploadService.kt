/*
 * Uploads a survey's unsent results, and the photos they reference, to the server, one result at a
 * time. onHandleIntent takes the survey UUID, and handleAction loads the results not yet uploaded.
 * For each result it posts every photo named in the result's photo fields and then posts the
 * result as JSON. It reports through local broadcasts: START once, one STATUS per result, and END
 * at the close. On any failure, sendFailMessage broadcasts an ERROR or EXPIRED action followed by
 * END, and the run stops. Photos waiting to be sent are tracked as syncable rows in the Room
 * database.
 */
package org.garreza

import android.app.IntentService
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File

/*
Handles the upload of survey results and their photos to the server.
 */

class UploadService : IntentService("UploadService") {

    companion object {
        private const val TAG = "UploadService"
        const val BROADCAST_START = "UPLOAD_BROADCAST_START"
        const val BROADCAST_STATUS = "UPLOAD_BROADCAST_STATUS"
        const val BROADCAST_END = "UPLOAD_BROADCAST_END"
        const val BROADCAST_ERROR = "UPLOAD_BROADCAST_ERROR"
        const val BROADCAST_EXPIRED = "UPLOAD_BROADCAST_EXPIRED"
        const val MESSAGE_STATUS = "MESSAGE_STATUS"
        const val MESSAGE_ERROR = "MESSAGE_ERROR"
        const val SURVEY_UUID = "SURVEY_UUID"
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // The `!!` throws if the intent has no SURVEY_UUID extra, so callers must always supply
        // it.
        val surveyUUID = intent.getStringExtra(SURVEY_UUID)!!
        handleAction(surveyUUID)
    }

    private fun uploadPhoto(surveyCode:String?, fileName:String): Pair<Boolean,String> {

        // The photo's UUID is its file name without the extension, so "abc.jpg" becomes "abc".
        val uuid = fileName.replace(".jpg","")

        val ctx = this
        val db = GarreZaRoomDatabase.getDatabase(ctx)
        // A photo has a syncable row only while it still waits to be sent.
        val photo = db.syncableDao().findByUuid(uuid)
        if (photo == null) {
            // photo deleted?  no sense uploading
            return Pair(true,"")
        }

        val photoDir = getFilesDir(ctx)

        val file = File(photoDir,fileName)

        val postURL = getString(R.string.photos_post_url)

        // Sends a multipart upload with the image in a part named "file".
        val (_, _, result) = Fuel.upload(postURL)
            .add { FileDataPart(file, "file", fileName) }.response()

        val (_, error) = result
        if (error != null) {
            return Pair(false,error.toString())

        } else {
            // Removing the row means a later run finds no record at the lookup above and returns
            // success without sending the photo again.
            db.syncableDao().deleteSyncable(uuid)
            return Pair(true,"")
        }
    }

    private fun sendProgressMessage(msg:String) {

        val intent = Intent(BROADCAST_STATUS)
        intent.putExtra(MESSAGE_STATUS,msg)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Every failure path sends END right after the failure action, so listeners get a close on
     * both success and failure.
     */
    private fun sendFailMessage(msg:String?,state:String) {

        val pushIntent = Intent(state)
        pushIntent.putExtra(
            MESSAGE_ERROR, msg
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(BROADCAST_END))
    }

    private fun handleAction(surveyUuid:String) {

        val ctx = this

        LocalBroadcastManager.getInstance(ctx)
            .sendBroadcast(Intent(BROADCAST_START))

        val db = GarreZaRoomDatabase.getDatabase(ctx)

        val notUploaded = db.resultDao().getResultsNotUploaded(surveyUuid)

        val surveyCode = db.surveyDao().getCodeFromUuid(surveyUuid)
        val survey = db.surveyDao().buildFromUuidDirect(surveyUuid)

        // When there are no pending results, the loop is skipped and only START and END are
        // broadcast.
        for (i in 0 until notUploaded.size) {

            val result = notUploaded[i]

            val curResult = i + 1

            sendProgressMessage("Uploading result " + curResult +
                    " of " + notUploaded.size + "...")

            // The stored value must be JSON object text, because the JSONObject constructor throws
            // JSONException otherwise.
            val jResult = JSONObject(result.value)

            val postBody = JSONObject()

            postBody.put("survey_uuid", surveyUuid)
            postBody.put("result_uuid", result.uuid)
            postBody.put("result_data", jResult)

            Log.i(TAG,postBody.toString(2))

            // find photos
            for (page in survey.pages) {
                for (field in page.fields) {
                    // A photo field's answer is stored under the field's UUID as an array of file
                    // names.
                    if (field.fieldType == "photo") {
                        val photos = jResult.optJSONArray(field.uuid)
                        if (photos != null) {
                            for (p in 0 until photos.length()) {
                                val photoName = photos.getString(p)
                                val uploadRet = uploadPhoto(surveyCode, photoName)
                                if (!uploadRet.first) {
                                    Log.w("Failure", uploadRet.second)
                                    sendFailMessage(uploadRet.second, BROADCAST_ERROR)
                                    // Stopping here leaves the result marked not uploaded, so the
                                    // next run retries it. Photos already sent are skipped then
                                    // because their syncable rows are gone.
                                    return
                                }
                            }
                        }
                    }
                }
            }

            val postURL = getString(R.string.result_submit_url)

            val (_, _, bytesOrResult) = Fuel.post(postURL)
                .jsonBody(postBody.toString()).responseJson()

            // Sets the flag both on the loaded object and in the database. runBlocking makes the
            // update finish before the loop moves to the next result.
            bytesOrResult.success {
                result.uploaded = true
                runBlocking {
                    db.resultDao().updateResultSetUploaded(result.uuid,true)
                }
            }

            bytesOrResult.failure { error ->
                Log.w("Failure", error.toString())

                // A body that is not JSON parses to an empty object, so optString returns "" and
                // the generic error branch runs.
                val r = stringToJSONObject(String(error.response.data))

                // When the server's detail is "expired", the user gets a message built from the
                // survey code through the string template.
                if (r.optString("detail") == "expired") {
                    val eTemplate = getString(R.string.survey_download_expired_error)
                    val eS = String.format(eTemplate,surveyCode)
                    sendFailMessage(eS, BROADCAST_EXPIRED )
                } else {
                    sendFailMessage(error.message, BROADCAST_ERROR)
                }
            }
            // As with a failed photo, the run ends here: sendFailMessage has sent its END.
            if (bytesOrResult is Result.Failure) return
        }
        // Reached only when every result and photo was sent.
        LocalBroadcastManager.getInstance(ctx)
            .sendBroadcast(Intent(BROADCAST_END))
    }

}
