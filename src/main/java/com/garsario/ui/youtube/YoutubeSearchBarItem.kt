/*
 * Draws one lazy-list row that holds a search text field next to a search button. The field shows
 * the query state and sends typing to the view model's setQuery, so the text changes only once
 * that state updates. Both the keyboard's search key and the button call the view model's search.
 * The field also copies its focus into the caller's focus flag.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garsario.ui.components.AppTextField

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun LazyItemScope.`YoutubeSearchBarItem`(
    model: YoutubeBrowseViewModel,
    query: State<String>,
    isSearchFocused: MutableState<Boolean>,
    isLoading: State<Boolean>,
) {
    Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    // weight(1f) gives the field all width the button leaves over. The keyboard search action has
    // no enabled check, so it calls search even when the query is blank or a load is running.
    AppTextField(
        value = query.value,
        onValueChange = model::setQuery,
        label = "بحث أو رابط قناة / قائمة",
        placeholder = "اسم فيديو، قناة، أو رابط يوتيوب…",
        modifier = Modifier.weight(1f).onFocusChanged { isSearchFocused.value = it.isFocused },
        singleLine = true,
        leadingIcon = Icons.Default.Search,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { model.search() }),
    )
    // Enabled only when the query has non-whitespace text and no load is running, so a query of
    // three spaces keeps it disabled.
    Button(
        onClick = model::search,
        enabled = query.value.isNotBlank() && !isLoading.value,
        modifier = Modifier.height(56.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
    ) {
        Icon(Icons.Default.Search, contentDescription = "بحث")
        Spacer(Modifier.width(6.dp))
        Text("بحث", fontWeight = FontWeight.Bold)
    }
}
}
