package org.garreza

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.alert

class ResultDetailActivity : AppCompatActivity() {

    private var TAG = "ResultDetailActivity"
    val PERMISSION_CAMERA_REQUEST_CODE = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are forwarded to every attached fragment before super, so a fragment that
        // started an activity itself receives the result.
        val fragments = supportFragmentManager.fragments
        for(fragment in fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_detail)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // This tag must match the one used when the fragment is added below. The cast fails if
            // no fragment with that tag is attached.
            val fragment = supportFragmentManager.findFragmentByTag("RESULT_DETAIL_FRAGMENT_TAG")
            (fragment as ResultDetailFragment).saveSurvey()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // On first creation, the fragment is built from the uuids in the launching intent.
            // Either uuid is null if the caller omitted it.
            val fragment = ResultDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("result_uuid", intent.getStringExtra("result_uuid"))
                    putString("survey_uuid", intent.getStringExtra("survey_uuid"))
                }
            }

            supportFragmentManager.beginTransaction()
                    .add(R.id.result_detail_container, fragment, "RESULT_DETAIL_FRAGMENT_TAG")
                    .commit()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,  grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CAMERA_REQUEST_CODE -> {
                // An empty grantResults means the request was interrupted, so it is treated as a
                // denial. Only the first permission is checked.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    alert ("The photo question(s) in this survey will be unable to function without permission to use the camera.").show()
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Bring the user back to the results of this survey.
                navigateUpTo(Intent(this, ResultListActivity::class.java).putExtra("survey_uuid", intent.getStringExtra("survey_uuid")))
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
