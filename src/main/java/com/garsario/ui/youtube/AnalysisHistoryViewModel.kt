/*
 * Exposes the saved analysis history as observable state for the UI and lets it wipe that history.
 * Rows come from the DAO's stream, held as a StateFlow that starts empty.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.data.db.AnalysisHistoryDao
import com.garsario.data.db.AnalysisHistoryEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AnalysisHistoryViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Requires the Application to be GarsaRioApp; any other type throws on cast.
     */
    private val dao: AnalysisHistoryDao = (app as GarsaRioApp).graph.analysisHistoryDao

    /**
     * The upstream stays active for five seconds after the last collector leaves, so a quick
     * rotation does not restart the query.
     */
    val entries: StateFlow<List<AnalysisHistoryEntity>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun clearAll() {
        // Runs in viewModelScope, so the deletion is cancelled if the ViewModel is cleared first.
        viewModelScope.launch { dao.clearAll() }
    }
}
