/*
 * Downloads a survey identified by a short code and stores it in the local Room database. The code
 * can be typed, filled with a demo value or read by a barcode scan, and each path ends in
 * downloadSurvey, which reads the code back from the text field. On success, the response body is
 * decoded into a Survey, the raw JSON is kept on it, and it is inserted before the activity
 * closes. Failures become alerts chosen by HTTP status or by the "detail" field of the error body.
 */
package org.garreza

import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.interceptors.LogResponseInterceptor
import com.github.kittinunf.result.Result
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.alert
import org.jetbrains.anko.inputMethodManager
import org.garreza.models.Survey

class DownloadActivity : AppCompatActivity() {

    private val TAG = "DownloadActivity"
    /**
     * Passed to startActivityForResult and checked in onActivityResult to recognise the scanner's
     * reply.
     */
    private val RC_BARCODE_CAPTURE = 9001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<EditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val downloadButton = findViewById<Button>(R.id.download)
                // Only exactly six characters enable the button, so five or seven leave it
                // disabled; the demo and scan paths call downloadSurvey directly and skip this
                // check.
                downloadButton.isEnabled = findViewById<EditText>(R.id.editText).text.length == 6
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<Button>(R.id.download).setOnClickListener { downloadSurvey() }

        findViewById<Button>(R.id.downloadDemo).setOnClickListener {
            // The demo code must be in the field first because downloadSurvey takes its code from
            // the field, not from a parameter.
            findViewById<EditText>(R.id.editText).setText("aaaaaa")
            downloadSurvey()
        }

        findViewById<Button>(R.id.scan).setOnClickListener {
            val intent = Intent(this, BarcodeCaptureActivity::class.java)
            intent.putExtra("AutoFocus", true)
            intent.putExtra("UseFlash", false)

            startActivityForResult(intent, RC_BARCODE_CAPTURE)
        }
    }

    override fun onResume() {
        findViewById<Toolbar>(R.id.toolbar).title = "Download survey"
        super.onResume()
    }

    fun downloadSurvey() {
        val input = findViewById<TextView>(R.id.editText)
        val inputText = input.text
        // Only empty input is refused here; a scanned value of any other length is still
        // requested.
        if (inputText.toString() == "") {
            return
        }
        inputMethodManager.hideSoftInputFromWindow(input.windowToken, 0)

        var url = getString(R.string.survey_get_url) + "/" + inputText + "/"
        // Collapse repeated slashes, except the ones after the scheme
        url = url.replace("(?<!(http:|https:))[//]+".toRegex(), "/")

        // A new FuelManager is built for every download, with a response-logging interceptor
        // attached.
        val fuel = FuelManager().apply {
            addResponseInterceptor(LogResponseInterceptor)
        }

        fuel.request(Method.GET, url)
                .responseString { _, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            val (_, error) = result
                            // The error body is parsed before the status checks because the
                            // "expired" case reads its "detail" field.
                            val payload = stringToJSONObject(String(response.data))
                            val statusCode = response.statusCode
                            // The checks run in order: 404, then -1 (Fuel's status when no HTTP
                            // response arrived), then an "expired" detail, and finally a generic
                            // message.
                            if (statusCode == 404) {
                                alert(getString(R.string.survey_download_not_found_error).format(inputText)).show()
                            } else if (statusCode == -1) {
                                alert(getString(R.string.survey_download_no_response).format(inputText)).show()
                            } else if (payload.optString("detail").equals("expired")) {
                                alert(getString(R.string.survey_download_expired_error).format(inputText)).show()
                            } else {
                                alert(getString(R.string.survey_download_unknown_error)).show()
                            }
                            Log.w(TAG, error.toString())
                        }
                        is Result.Success -> {
                            val payload = result.get()
                            Log.v(TAG, "downloaded survey payload: $payload")
                            val database = GarreZaRoomDatabase.getDatabase(this)
                            // Any decoding Throwable shows a snackbar and returns from the
                            // callback, so nothing is stored.
                            val survey = try {
                                database.surveyDao().json.decodeFromString<Survey>(payload)
                            }
                            catch (e: Throwable) {
                                Snackbar.make(input, "decoding error", Snackbar.LENGTH_SHORT).show()
                                Log.e(TAG, "decoding error", e)
                                return@responseString
                            }
                            // The insert runs in lifecycleScope, so it is cancelled if the
                            // activity is destroyed first.
                            lifecycleScope.launch {
                                // The raw response text is stored alongside the decoded fields.
                                survey.json = payload
                                try {
                                    database.surveyDao().insert(survey)
                                    Toast.makeText(this@DownloadActivity,"Downloaded survey: " + survey.label,
                                            Toast.LENGTH_SHORT).show()
                                    // The activity closes only after a successful insert.
                                    finish()
                                } catch(e: SQLiteConstraintException) {
                                    // A constraint violation is reported as a survey already
                                    // downloaded, and the activity stays open so another code can
                                    // be entered.
                                    input.context.alert("Survey $inputText already downloaded !").show()
                                }
                            }
                        }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // A result with no "Barcode" extra ends here without a download or a log line.
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")
                            ?: return
                    // Setting the text also runs the watcher, so the button state follows the
                    // scanned value's length.
                    findViewById<EditText>(R.id.editText).setText(barcode.displayValue)
                    downloadSurvey()
                    Log.d(TAG, "Barcode read: " + barcode.displayValue)
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null")
                }
            } else {
                // Non-success codes from the scanner are logged with their readable status name,
                // and no download starts.
                Log.d(TAG, getString(R.string.barcode_error).format(CommonStatusCodes.getStatusCodeString(resultCode)))
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
