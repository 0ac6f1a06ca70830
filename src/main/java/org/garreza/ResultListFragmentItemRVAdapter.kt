package org.garreza

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.threeten.bp.ZonedDateTime
import org.garreza.models.Result
import org.garreza.models.Survey

class ResultListFragmentItemRVAdapter(private val itemClick: (Result) -> Unit) : RecyclerView.Adapter<ResultListFragmentItemRVAdapter.ViewHolder>() {
    /**
     * Must be non-null before any row binds, because bind dereferences it with !!.
     */
    var survey: Survey? = null
    /**
     * Each assignment replaces the whole list and redraws every row. There is no item-level
     * diffing.
     */
    var resultsList: List<Result> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return resultsList.size
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        // Inflate the custom layout
        val resultDetailView = inflater.inflate(R.layout.result_list_content, parent, false)
        return ViewHolder(resultDetailView)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val result: Result = resultsList[position]
        holder.bind(result)

        // when clicked open result in screen
        holder.itemView.setOnClickListener{ itemClick(result) }
    }

    /**
     * Inner so that bind can read the adapter's survey.
     */
    inner class ViewHolder(resultDetailView: View) :
            RecyclerView.ViewHolder(resultDetailView) {

        // access view fields of the result detail view
        val labelView: TextView = resultDetailView.findViewById(R.id.label)
        val dateView: TextView = resultDetailView.findViewById(R.id.date)
        val linearView: LinearLayout = resultDetailView.findViewById(R.id.linearLayout)

        fun bind(result: Result) {
            // use the summary of the result as label
            labelView.text = result.buildResultSummary(survey!!)
            // format time to short date
            val time = ZonedDateTime.parse(result.date_created)
            dateView.text = getShortDate(time)
            // change background of not uploaded  results
            if (result.uploaded == false) {
                linearView.setBackgroundResource(R.color.notUploadedPink);
            }
            else {
                linearView.setBackgroundResource(R.color.white);
            }
        }
    }
}
