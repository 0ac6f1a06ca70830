/*
 * Shows the stored surveys as a list with uploaded and total result counts, and opens the download
 * screen or a survey's result list. refreshRecyclerViewData queries the survey DAO in a coroutine
 * and installs a new adapter over a mutable copy of the rows. The adapter binds each row, opens
 * ResultListActivity with the survey uuid on tap, and on long press asks for confirmation, then
 * deletes the survey and drops the row from its list.
 */
package org.garreza

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.garreza.models.SurveyResultCount

class SurveyListActivity : AppCompatActivity() {

    /**
     * Replaced on each refresh; the adapter removes rows from the list it was given.
     */
    private lateinit var surveyList : ArrayList<SurveyResultCount>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val r: RecyclerView = findViewById(R.id.recyclerView)
        r.setHasFixedSize(true)
        r.layoutManager = LinearLayoutManager(r.context)
        // onResume also reloads, so after a fresh start the query runs twice.
        refreshRecyclerViewData()

        val fab: FloatingActionButton = findViewById(R.id.download)
        fab.setOnClickListener {
            startActivity(Intent(this@SurveyListActivity, DownloadActivity::class.java))
        }

        val toolbar_layout: CollapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        toolbar_layout.title = "GarreZa: List surveys"

        val buildTextView: TextView = findViewById(R.id.buildText)
        buildTextView.text = "Build: " + 2507
    }

    override fun onResume() {
        // Reloading on every return picks up changes made while another screen was in front, such
        // as newly downloaded surveys or uploaded results.
        refreshRecyclerViewData()
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }



    private fun refreshRecyclerViewData() {
        val db = GarreZaRoomDatabase.getDatabase(this)

        lifecycleScope.launch {
            // The copy gives the adapter a list it can remove from.
            surveyList = ArrayList<SurveyResultCount>(db.surveyDao().getSurveyResultCounts())
            val r: RecyclerView = findViewById(R.id.recyclerView)
            // A new adapter makes the view redraw every row from the fresh data.
            r.adapter = SurveyListAdapter(surveyList)
        }
    }




    class SurveyListAdapter(private val myDataset: ArrayList<SurveyResultCount>) :
        RecyclerView.Adapter<SurveyListAdapter.MyViewHolder>() {



        class MyViewHolder(val linearView: LinearLayout) : RecyclerView.ViewHolder(linearView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            val view = inflater.inflate(R.layout.survey_list_item, parent, false) as LinearLayout

            return MyViewHolder(
                view
            )
        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val context = holder.linearView.context
            val item = myDataset[position]

            holder.linearView.setOnLongClickListener{
                // Deleting needs an explicit yes in this dialog.
                context.alert("Do you really want to delete the survey '${item.survey.label}' ?") {
                    title = "Delete survey"
                    positiveButton(android.R.string.yes) {
                        val db = GarreZaRoomDatabase.getDatabase(context)
                        // The delete runs in a coroutine on the main dispatcher, and the list
                        // change and redraw follow only after it finishes.
                        MainScope().launch {
                            val dao = db.surveyDao()
                            dao.deleteSurvey(item.survey.uuid)
                            // Updates the shown list in place instead of querying again, then
                            // redraws all rows.
                            myDataset.removeAt(position)
                            notifyDataSetChanged()
                        }
                    }
                    negativeButton(android.R.string.no) { }
                }.show()
                // Returning true consumes the long press, so the tap handler does not also open
                // the result list.
                true
            }
            holder.linearView.setOnClickListener {
                val intent = Intent(context, ResultListActivity::class.java)
                intent.putExtra("survey_uuid", item.survey.uuid)
                context.startActivity(intent)
                Log.v("SurveyListAdapter", "put survey uuid : ${item.survey.uuid}")
            }


            val surveyLabel: TextView = holder.linearView.findViewById(R.id.survey_label)
            // For example, with 5 results of which 2 are not uploaded, the string gets 3 and 5.
            val surveyNumberResults: TextView = holder.linearView.findViewById(R.id.number_results)
            surveyLabel.text = item.survey.label
            // uploaded results out of all results
            surveyNumberResults.text = context.getString(
                R.string.survey_list_numbers,
                item.resultCount - item.resultCountNotUploaded,
                item.resultCount
            )
            // Pink marks surveys that still have results to upload.
            if (item.resultCountNotUploaded > 0) {
                holder.linearView.setBackgroundResource(R.color.notUploadedPink)
            } else {
                // A recycled row may still be pink from another survey.
                holder.linearView.setBackgroundResource(0)
            }
        }


        override fun getItemCount() = myDataset.size
    }

}
