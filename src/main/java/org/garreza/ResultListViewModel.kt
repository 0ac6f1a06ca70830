/*
 * Holds the results, their survey and a count of not-uploaded results as LiveData, so fragments
 * sharing the activity's instance observe the same values.
 */
package org.garreza

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.garreza.models.Result
import org.garreza.models.Survey

class ResultListViewModel : ViewModel() {

    var resultsList : MutableLiveData<List<Result>> = MutableLiveData<List<Result>>()
    var survey : MutableLiveData<Survey> = MutableLiveData<Survey>()
    var numNotUploaded : MutableLiveData<Int> = MutableLiveData<Int>()
}
