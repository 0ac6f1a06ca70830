/*
 * Shows the results of one survey, chosen by the "survey_uuid" intent extra, on two tabs, and
 * starts adding or uploading results. A ViewPager2 with swiping turned off shows the list or map
 * fragment, and only the tab listener changes its page. A broadcast receiver, registered only
 * between onResume and onPause, reacts to upload broadcasts: it spins the upload button, shows
 * snackbars or alerts, and reloads data. refreshViewData fills the view model from the database,
 * and an observer on resultsList writes the toolbar title.
 */
package org.garreza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.launch

import org.jetbrains.anko.alert

/**
 * An activity showing the results of a survey in a data tab and a map tab.
 * Results can be added and uploaded from here.
 */
class ResultListActivity : AppCompatActivity() {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private var twoPane: Boolean = false
    /**
     * Assigned once in onCreate and used as the key for every database query and both buttons. It
     * can be read from outside but set only here.
     */
    var surveyUuid = ""
        private set
    private val TAG = "ResultListActivity"

    private val viewModel: ResultListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The `!!` throws if the starting intent lacks "survey_uuid", so every launcher must
        // supply it.
        surveyUuid = intent.getStringExtra("survey_uuid")!!

        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            val context = it.context

            val intent = Intent(context, ResultDetailActivity::class.java)
            intent.putExtra("survey_uuid", surveyUuid)
            context.startActivity(intent)
        }

        findViewById<FloatingActionButton>(R.id.fab_upload).setOnClickListener {
            val context = it.context

            // Prevents a second upload while one is running. The check matches a class-name
            // string, so it must stay in step with UploadService's fully qualified name.
            if (isMyServiceRunning(this, "org.garreza.UploadService")) {
                return@setOnClickListener
            }

            val intent = Intent(context, UploadService::class.java)
            // This key is upper case, unlike the "survey_uuid" key passed to the detail activity.
            intent.putExtra("SURVEY_UUID", surveyUuid)
            context.startService(intent)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (findViewById<FrameLayout>(R.id.result_detail_container) != null) {
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true
        }

        val viewpager: ViewPager2 = findViewById(R.id.tabsViewpager)

        // Create some tabs in the layout
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val dataTab = tabLayout.newTab().setText("Data")
        tabLayout.addTab(dataTab)
        val mapTab = tabLayout.newTab().setText("Map")
        tabLayout.addTab(mapTab)

        val viewStateAdapter = ViewStateAdapter(supportFragmentManager, lifecycle)
        viewpager.adapter = viewStateAdapter
        // With swiping off, the page changes only when a tab is selected, either by the user or
        // through activateTab.
        viewpager.isUserInputEnabled = false

        // Set Tab selection listener to switch among Tab for each Tab click
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab positions match adapter positions: Data is 0 and shows the list fragment,
                // Map is 1 and shows the map fragment.
                viewpager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        viewModel.resultsList.observe(this, Observer {
            it?.let {
                // The count comes from numNotUploaded, which refreshViewData sets before
                // resultsList, so it is current when this fires. For example, 12 results with 3
                // pending gives "Results: 12 (3 not uploaded)".
                findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = "Results: ${viewModel.resultsList.value!!.size} (${viewModel.numNotUploaded.value} not uploaded)"
            }
        })
    }

    override fun onResume() {
        // register a listener for updates
        val filter = IntentFilter()
        filter.addAction("UPLOAD_BROADCAST_STATUS")
        filter.addAction("UPLOAD_BROADCAST_START")
        filter.addAction("UPLOAD_BROADCAST_END")
        filter.addAction("UPLOAD_BROADCAST_ERROR")
        filter.addAction("UPLOAD_BROADCAST_EXPIRED")
        // Gives the receiver an activity before it can receive anything, so its error alerts have
        // a context.
        uploadServiceReceiver.setActivity(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadServiceReceiver, filter)

        // Reloads on every resume, so results added in the detail activity appear on return.
        refreshViewData()

        // Animate the upload fab while the upload service is running
        if (isMyServiceRunning(this, "org.garreza.UploadService")) {
            startFabAnim()
        } else {
            stopFabAnim()
        }

        super.onResume()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadServiceReceiver)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun startFabAnim() {
        val fab = findViewById<FloatingActionButton>(R.id.fab_upload)

        // The pivot is at half the width and height of the view, so the button turns about its
        // centre. Each turn takes 900 ms and repeats until stopFabAnim clears it.
        val rotation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 900
        rotation.repeatCount = Animation.INFINITE

        fab.startAnimation(rotation)
    }

    fun stopFabAnim() {
        val fab = findViewById<FloatingActionButton>(R.id.fab_upload)

        fab?.clearAnimation()
    }

    fun activateTab(i: Int) {
        // Only 0 or 1 are valid, and any other index throws on `!!`. Selecting the tab fires the
        // listener above, which moves the pager.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
    }

    // Pager adapter for the list and map tabs
    private class ViewStateAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {

        // pre-instantiate fragments
        val listFragment = ResultListFragment()
        /**
         * Both fragments are created once per adapter, so createFragment hands back the same
         * instances each time.
         */
        val mapFragment = ResultMapFragment()

        // Fragment for specific tab to be called
        override fun createFragment(position: Int): Fragment {
            when (position) {
                // Any position other than 0 falls through to the map fragment.
                0 -> return listFragment
            }
            return mapFragment
        }

        // Return number of tabs
        override fun getItemCount(): Int {
            return 2
        }
    }

    // Receives upload broadcasts; registered in onResume() and unregistered in onPause().
    private val uploadServiceReceiver = object : BroadcastReceiver() {
        // Stays null until setActivity is called in onResume; until then the alerts below are
        // skipped through the safe calls.
        private var activity: ResultListActivity? = null

        fun setActivity(theActivity: ResultListActivity) {
            activity = theActivity
        }

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "UPLOAD_BROADCAST_STATUS" -> {
                    val str = intent.getStringExtra("MESSAGE_STATUS")
                    Log.i(TAG, "got status update: $str")
                    // The snackbar is anchored to the pager and skipped if that view is missing. A
                    // broadcast without MESSAGE_STATUS throws on `str!!`.
                    val container = findViewById<View>(R.id.tabsViewpager) ?: return
                    Snackbar.make(container, str!!, Snackbar.LENGTH_SHORT).show()
                }
                "UPLOAD_BROADCAST_START" -> {
                    Log.i(TAG, "got start")

                    startFabAnim()
                }
                "UPLOAD_BROADCAST_END" -> {
                    stopFabAnim()
                    // Reloads after an upload finishes, so the not-uploaded count in the title
                    // updates.
                    refreshViewData()
                }
                "UPLOAD_BROADCAST_ERROR" -> {
                    Log.i(TAG, "got error in results submit:")
                    val uploadErrorMessage = getString(R.string.survey_upload_error)
                    val errorMessage = intent.getStringExtra("MESSAGE_ERROR")
                    // A localized prefix and a blank line come before the service's message. If
                    // MESSAGE_ERROR is absent, the template inserts the text "null".
                    activity?.alert("$uploadErrorMessage\n\n$errorMessage")?.show()
                }
                "UPLOAD_BROADCAST_EXPIRED" -> {
                    val errorMessage = intent.getStringExtra("MESSAGE_ERROR")
                    // Unlike the error case, this one throws if MESSAGE_ERROR is absent.
                    activity?.alert(errorMessage!!)?.show()
                }
            }
        }
    }

    private fun refreshViewData() {
        val db = GarreZaRoomDatabase.getDatabase(this)
        // Runs in lifecycleScope, which uses the main dispatcher and is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            val resultList = db.resultDao().getResults(surveyUuid)
            val numNotUploaded = db.resultDao().getNumNotUploaded(surveyUuid)
            val survey = db.surveyDao().buildFromUuid(surveyUuid)
            // Order matters: resultsList is assigned last because its observer reads
            // numNotUploaded, which must already hold the new count.
            viewModel.numNotUploaded.value = numNotUploaded
            viewModel.survey.value = survey
            viewModel.resultsList.value = resultList
        }
    }
}
