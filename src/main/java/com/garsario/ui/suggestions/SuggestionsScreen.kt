package com.garsario.ui.suggestions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.theme.AppSpacing

/** Bookmarks, smart suggestions from the download history, the community's suggestions and the watch history; a tapped item's URL goes to [onUrlSubmit]. */
@Composable
fun SuggestionsScreen(onUrlSubmit: (String) -> Unit, onBack: () -> Unit) {
    val vm: SuggestionsViewModel = viewModel()
    val st by vm.state.collectAsState()
    Scaffold(topBar = { AppTopBar(stringResource(R.string.nav_suggestions), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            ScrollableTabRow(selectedTabIndex = st.tab.ordinal) {
                SugTab.entries.forEach { t -> Tab(selected = t == st.tab, onClick = { vm.setTab(t) }, text = { Text(t.label()) }) }
            }
            st.statusToast?.let { msg ->
                Row(Modifier.padding(horizontal = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(vm::clearToast) { Text(stringResource(R.string.sug_ok)) }
                }
            }
            LazyColumn(contentPadding = PaddingValues(AppSpacing.md), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                when (st.tab) {
                    SugTab.BOOKMARKS -> bookmarks(vm, st, onUrlSubmit)
                    SugTab.SMART -> smart(vm, st, onUrlSubmit)
                    SugTab.COMMUNITY -> community(vm, st, onUrlSubmit)
                    SugTab.WATCH_HISTORY -> watchHistory(vm, st, onUrlSubmit)
                }
            }
        }
    }
}

@Composable
private fun SugTab.label(): String = stringResource(
    when (this) {
        SugTab.BOOKMARKS -> R.string.sug_tab_bookmarks; SugTab.SMART -> R.string.sug_tab_smart
        SugTab.COMMUNITY -> R.string.sug_tab_community; SugTab.WATCH_HISTORY -> R.string.sug_tab_watch_history
    },
)

/** One item: title and channel (tapping opens [url]), then its actions. */
@Composable
private fun SugRow(title: String, sub: String, url: String, onUrlSubmit: (String) -> Unit, actions: @Composable () -> Unit) {
    AppCard {
        Column(Modifier.fillMaxWidth().clickable { onUrlSubmit(url) }) {
            Text(title, fontWeight = FontWeight.Bold)
            if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.bodySmall)
        }
        Row { actions() }
    }
}

private fun LazyListScope.bookmarks(vm: SuggestionsViewModel, st: SuggestionsUiState, onUrlSubmit: (String) -> Unit) {
    item {
        AppTextField(st.addUrlText, vm::setAddUrl, label = stringResource(R.string.sug_link), singleLine = true, isLtr = true)
        PrimaryButton(stringResource(R.string.sug_add_bookmark), vm::addBookmarkByUrl, loading = st.fetchingById)
    }
    items(st.bookmarks, key = { it.ytUrl }) { b ->
        SugRow(b.title, b.channelName, b.ytUrl, onUrlSubmit) {
            TextButton({ vm.shareBookmarkToCommunity(b) }) { Text(stringResource(R.string.sug_share)) }
            TextButton({ vm.removeBookmark(b.ytUrl) }) { Text(stringResource(R.string.delete)) }
        }
    }
}

private fun LazyListScope.smart(vm: SuggestionsViewModel, st: SuggestionsUiState, onUrlSubmit: (String) -> Unit) {
    item {
        if (st.loadingSmart) CircularProgressIndicator()
        else TextButton(vm::loadSmart) { Text(stringResource(R.string.admin_refresh)) }
    }
    items(st.smartItems, key = { it.videoId }) { item ->
        SugRow(item.title, item.channelName, vm.itemUrl(item), onUrlSubmit) {
            TextButton({ vm.addBookmarkFromItem(item) }) { Text(stringResource(R.string.sug_add_bookmark)) }
            TextButton({ vm.submitToCommunity(item) }) { Text(stringResource(R.string.sug_share)) }
        }
    }
}

private fun LazyListScope.community(vm: SuggestionsViewModel, st: SuggestionsUiState, onUrlSubmit: (String) -> Unit) {
    item {
        AppTextField(st.communityUrlText, vm::setCommunityUrl, label = stringResource(R.string.sug_link), singleLine = true, isLtr = true)
        PrimaryButton(stringResource(R.string.sug_share), vm::submitCommunityByUrl, loading = st.fetchingCommunity)
        if (st.loadingCommunity) CircularProgressIndicator()
        else TextButton(vm::loadCommunity) { Text(stringResource(R.string.admin_refresh)) }
    }
    items(st.community, key = { it.id }) { s ->
        SugRow(s.title, s.channelName, s.ytUrl, onUrlSubmit) {
            TextButton({ vm.upvote(s) }) { Text(stringResource(R.string.sug_upvote, s.upvotes)) }
            if (s.id in st.mySuggestionIds) TextButton({ vm.deleteMySuggestion(s) }) { Text(stringResource(R.string.delete)) }
        }
    }
}

private fun LazyListScope.watchHistory(vm: SuggestionsViewModel, st: SuggestionsUiState, onUrlSubmit: (String) -> Unit) {
    item { TextButton(vm::clearWatchHistory, enabled = st.watchHistory.isNotEmpty()) { Text(stringResource(R.string.sug_clear)) } }
    items(st.watchHistory) { w ->
        SugRow(w.title, w.channelName, "https://www.youtube.com/watch?v=${w.videoId}", onUrlSubmit) {}
    }
}
