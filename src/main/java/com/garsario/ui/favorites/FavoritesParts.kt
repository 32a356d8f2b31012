/*
 * Building blocks of the favourites screen: title, back button, two counted tabs and one row type
 * for each tab. Tab 0 holds YouTube favourites and tab 1 holds local ones. Both row types report
 * removal to the caller only by key, a video id or a local path. The local row itself looks up the
 * activity-scoped player and the app graph's download history to start playback.
 */
package com.garsario.ui.favorites

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.data.db.HistoryEntryEntity
import com.garsario.data.db.YoutubeFavoriteEntity
import com.garsario.ui.components.AppCard
import com.garsario.ui.player.PlayerViewModel

@Composable
internal fun FavoritesTitle() = Text(stringResource(R.string.fav_title))

@Composable
internal fun FavoritesBackButton(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

/** The YouTube and local tabs, each with its count. */
@Composable
internal fun FavoritesTabs(tab: Int, onTabChange: (Int) -> Unit, ytFavs: List<YoutubeFavoriteEntity>, localFavs: List<HistoryEntryEntity>) {
    // The tab text is a format resource filled with the list size, so the counts follow whatever
    // lists are passed in on each recomposition.
    Tab(selected = tab == 0, onClick = { onTabChange(0) }, text = { Text(stringResource(R.string.fav_tab_youtube, ytFavs.size)) })
    Tab(selected = tab == 1, onClick = { onTabChange(1) }, text = { Text(stringResource(R.string.fav_tab_local, localFavs.size)) })
}

/** A YouTube favourite: tapping opens its link; the bin removes it by video id. */
@Composable
internal fun YtFavoriteItem(item: YoutubeFavoriteEntity, uriHandler: UriHandler, onRemove: (String) -> Unit) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the text column opens the link. The delete button sits outside that column, so
            // tapping the bin never also opens the URL.
            Column(Modifier.weight(1f).clickable { uriHandler.openUri(item.ytUrl) }) {
                Text(item.title, fontWeight = FontWeight.Bold)
                if (item.channelName.isNotBlank()) Text(item.channelName, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { onRemove(item.videoId) }) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete)) }
        }
    }
}

/** A local favourite: play goes to the app's player (the activity's [PlayerViewModel]); the bin clears the flag by path. */
@Composable
internal fun LocalFavoriteItem(entry: HistoryEntryEntity, onRemove: (String) -> Unit) {
    val context = LocalContext.current
    // Follows the ContextWrapper chain from the composition's context to the first
    // ComponentActivity. first() throws if none is found, so this row must be shown inside such an
    // activity.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<ComponentActivity>().first()
    // Passing the activity as owner returns the activity-scoped PlayerViewModel rather than one
    // tied to the nearest owner. Any other code that scopes to the same activity gets the same
    // instance.
    val playerVm: PlayerViewModel = viewModel(activity)
    // The cast throws unless the application object is GarsaRioApp.
    val history = (context.applicationContext as GarsaRioApp).graph.downloadHistory
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank title falls back to the file name.
                Text(entry.title.ifBlank { entry.filename }, fontWeight = FontWeight.Bold)
                if (entry.subFolder.isNotBlank()) Text(entry.subFolder, style = MaterialTheme.typography.bodySmall)
            }
            // toModel is called inside with(history), so it resolves as an extension in
            // downloadHistory's scope. It turns the database row into the model that play takes.
            IconButton(onClick = { playerVm.play(with(history) { entry.toModel() }) }) { Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.fav_play)) }
            // Removal passes the local path, so that path is the key used to clear the favourite.
            IconButton(onClick = { onRemove(entry.localPath) }) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete)) }
        }
    }
}
