package org.garreza

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView

class ResultListFragment : Fragment() {
    private val TAG = "ResultListFragment"
    /**
     * Scoped to the activity, so the list and map fragments share the same results and survey.
     */
    private val viewModel: ResultListViewModel by activityViewModels()

    private var twoPane: Boolean = false
    private var surveyUuid: String = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // The host must be a ResultListActivity; any other host or a null activity throws here.
        val activity = activity as ResultListActivity?
        surveyUuid = activity!!.surveyUuid

        if (view?.findViewById<View>(R.id.result_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true
        }

        val rootView = inflater.inflate(R.layout.result_list, container, false)

        // Lookup the recyclerview in the fragment layout
        val rvResultsList = rootView.findViewById<RecyclerView>(R.id.result_list_rc_view)

        // Create adapter that opens the clicked result in the detail screen
        val adapter = ResultListFragmentItemRVAdapter { result ->
            val intent = Intent(context, ResultDetailActivity::class.java).apply {
                // The detail screen gets both ids as string extras under these keys.
                putExtra("result_uuid", result.uuid)
                putExtra("survey_uuid", surveyUuid)
            }
            requireActivity().startActivity(intent)
        }

        // Attach the adapter to the recyclerview to populate items
        rvResultsList.adapter = adapter

        // observe the viewModels data
        viewModel.resultsList.observe(viewLifecycleOwner,  {
            // update the survey in adapter in case this has only been loaded
            it?.let {
                // Set the survey before the list, because the list setter redraws the rows at once
                // and bind needs a non-null survey.
                adapter.survey = viewModel.survey.value
                adapter.resultsList = it
            }
        })

        return rootView;
    }
}
