/*
 * Exposes YouTube and local favorites from the app graph's favorites DAO as StateFlows and lets
 * the UI remove entries from either list. Removals are launched in viewModelScope and return
 * nothing, so callers see their effect only through the two flows.
 */
package com.garsario.ui.favorites

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.data.db.HistoryEntryEntity
import com.garsario.data.db.YoutubeFavoriteEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FavoritesViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Throws ClassCastException unless the application class is GarsaRioApp.
     */
    private val graph = (app as GarsaRioApp).graph
    private val favDao = graph.favoritesDao

    /**
     * Collection stops 5 s after the last subscriber leaves, so a short gap such as a
     * configuration change keeps the running query. Until the first emission, subscribers get an
     * empty list.
     */
    val ytFavorites: StateFlow<List<YoutubeFavoriteEntity>> =
        favDao.observeYtFavorites()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val localFavorites: StateFlow<List<HistoryEntryEntity>> =
        favDao.observeLocalFavorites()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun removeYtFavorite(videoId: String) {
        viewModelScope.launch { favDao.deleteYtFavorite(videoId) }
    }

    fun removeLocalFavorite(localPath: String) {
        viewModelScope.launch { favDao.setLocalFavorite(localPath, false) }
    }
}
