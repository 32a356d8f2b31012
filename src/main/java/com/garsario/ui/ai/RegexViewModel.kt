/*
 * Holds the state of a folder-rename screen and publishes it through one StateFlow: the picked
 * tree's audio files, a pattern, a prefix and a list of suggested names. Picking a folder lists
 * its media on IO, seeds the pattern from the local suggester and builds suggestions locally. The
 * user may edit rows, deselect them, regenerate, or ask an AI provider instead; apply then renames
 * the selected rows as a background task. Edits, regeneration and the ends of AI and apply runs
 * write the state to a JSON cache under "regex_last". Init reloads that cache, first waiting for a
 * running suggest or apply task so the reload sees what that task saved.
 */
package com.garsario.ui.ai

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.ResultCache
import com.garsario.core.ai.AiProvider
import com.garsario.core.ai.RegexSuggester
import com.garsario.core.joc.JocNaming
import com.garsario.core.naming.ArabicEpisode
import com.garsario.data.saf.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class RegexViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as GarsaRioApp).graph
    /**
     * Set by onFolderPicked or restoreCached; while it is null, saveCached writes nothing.
     */
    private var treeUri: Uri? = null
    /**
     * Kept in the same order as items, so suggestAi can pair the i-th AI name with files[i].
     */
    private var files: List<MediaRef> = emptyList()
    /**
     * A new pick cancels this job, so an older listing cannot overwrite files after a newer one.
     */
    private var scanJob: Job? = null

    private val _ui = MutableStateFlow(RenameUiState())
    val ui: StateFlow<RenameUiState> = _ui

    /** استرجاع آخر نتيجة محفوظة عند فتح الشاشة.
     *  إن كانت مهمة الاقتراح (6005) أو إعادة التسمية (6004) لا تزال تعمل،
     *  نُبقي الحالة "تعمل…" وننتظر انتهاءها ثم نُحمّل النتيجة. */
    init {
        // Takes the first of the two ids that has an entry in backgroundTasks; REGEX_AI is checked
        // before REGEX_APPLY.
        val activeNotifId = listOf(AppGraph.BackgroundNotifIds.REGEX_AI, AppGraph.BackgroundNotifIds.REGEX_APPLY)
            .firstOrNull { id -> graph.backgroundTasks.value.any { it.notifId == id } }
        if (activeNotifId != null) {
            _ui.update { it.copy(loading = true, message = null) }
            viewModelScope.launch {
                // Suspends until an emitted task list has no entry with that id; only that one id
                // is awaited.
                graph.backgroundTasks.first { list -> list.none { it.notifId == activeNotifId } }
                withContext(Dispatchers.IO) { restoreCached() }
            }
        } else {
            viewModelScope.launch(Dispatchers.IO) { restoreCached() }
        }
    }

    private fun restoreCached() {
        // With no cache entry or a blank uri, the default state is left as is.
        val j = ResultCache.load(getApplication(), "regex_last") ?: return
        val uri = j.optString("uri").takeIf { it.isNotBlank() } ?: return
        treeUri = Uri.parse(uri)
        val arr = j.optJSONArray("files") ?: JSONArray()
        // Missing fields read as empty strings or 0 through the opt getters.
        files = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MediaRef(
                o.optString("uri"), o.optString("name"), o.optString("mime"),
                o.optLong("size"), o.optLong("lastModified"), o.optString("relativePath"),
            )
        }
        val itemsArr = j.optJSONArray("items") ?: JSONArray()
        val items = (0 until itemsArr.length()).map { i ->
            val o = itemsArr.getJSONObject(i)
            // Rows without a "selected" key come back selected.
            RenameItem(o.optString("uri"), o.optString("original"), o.optString("suggested"), selected = o.optBoolean("selected", true))
        }
        // Replaces the whole state. The pattern is not among the saved fields, so it takes
        // RenameUiState's default.
        _ui.value = RenameUiState(
            folderName = j.optString("folderName").takeIf { it.isNotBlank() },
            prefix = j.optString("prefix").ifBlank { "الحلقة" },
            items = items,
            loading = false,
            message = j.optString("message").takeIf { it.isNotBlank() },
        )
    }

    private fun saveCached() {
        // Nothing is cached until a folder is known.
        val uri = treeUri?.toString() ?: return
        val arr = JSONArray()
        files.forEach { f ->
            arr.put(JSONObject().apply {
                put("uri", f.uri); put("name", f.name); put("mime", f.mime)
                put("size", f.size); put("lastModified", f.lastModified)
                put("relativePath", f.relativePath)
            })
        }
        val itemsArr = JSONArray()
        _ui.value.items.forEach { it ->
            itemsArr.put(JSONObject().apply {
                put("uri", it.uri); put("original", it.original); put("suggested", it.suggested)
                put("selected", it.selected)
            })
        }
        ResultCache.save(getApplication(), "regex_last", JSONObject().apply {
            put("uri", uri)
            // A null folderName or message is stored as "", and restoreCached turns a blank value
            // back into null.
            put("folderName", _ui.value.folderName ?: "")
            put("prefix", _ui.value.prefix)
            put("message", _ui.value.message ?: "")
            put("files", arr)
            put("items", itemsArr)
        })
    }

    val hasFiles get() = files.isNotEmpty()

    /** عند اختيار المجلد: تُقرأ الملفات ثم تُولَّد الاقتراحات محليًا فورًا. */
    fun onFolderPicked(uri: Uri) {
        treeUri = uri
        graph.saf.persistPermission(uri)
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, message = null)
            val (list, name) = withContext(Dispatchers.IO) {
                graph.saf.listMedia(uri, audio = true) to graph.saf.displayName(uri)
            }
            files = list
            // The local suggester's pattern for these names seeds the pattern field.
            val pattern = RegexSuggester.suggestLocal(files.map { it.name }).regex
            // This overwrites whatever pattern the user had typed for the previous folder.
            _ui.value = _ui.value.copy(folderName = name, pattern = pattern, loading = false)
            // Runs after the pattern is set, so the first suggestions already use it.
            regenerateLocal()
        }
    }

    /**
     * Changing the prefix rebuilds every row, which drops manual edits and deselections; a pattern
     * change does not rebuild.
     */
    fun setPrefix(p: String) { _ui.value = _ui.value.copy(prefix = p); regenerateLocal() }

    fun onPatternChange(p: String) { _ui.value = _ui.value.copy(pattern = p) }

    /** A cleared row is left out of the rename; kept in the cache like a manual edit. */
    fun onSelect(index: Int, selected: Boolean) { updateItem(index) { it.copy(selected = selected) } }

    /** تعديل يدوي لعنصر اقتراح — يُحفظ في الكاش (يبقى بعد إعادة التشغيل). */
    fun editItem(index: Int, newName: String) { updateItem(index) { it.copy(suggested = newName) } }

    private fun updateItem(index: Int, change: (RenameItem) -> RenameItem) {
        val list = _ui.value.items.toMutableList()
        // An out-of-range index changes nothing and saves nothing.
        if (index !in list.indices) return
        list[index] = change(list[index])
        _ui.value = _ui.value.copy(items = list)
        saveCached()
    }

    /** يعيد اقتراح التسمية محليًا من أرقام الحلقات بصيغة JOC. */
    fun regenerateLocal() {
        if (files.isEmpty()) return
        val prefix = _ui.value.prefix.trim().ifBlank { "الحلقة" }
        val numbers = files.mapNotNull { ArabicEpisode.detectNumber(it.name) }
        // Width comes from the largest detected number, or from the file count when none is
        // detected; for example, 12 files with no numbers give widthFor(12).
        val width = ArabicEpisode.widthFor(numbers.maxOrNull() ?: files.size)
        // The pattern's first number group gives the episode; where it doesn't match (or is blank
        // or broken) the episode rule of ArabicEpisode does, which also gives the title.
        val re = _ui.value.pattern.takeIf { it.isNotBlank() }?.let { runCatching { Regex(it) }.getOrNull() }
        val items = files.map { f ->
            val ext = f.name.substringAfterLast('.', "mp3")
            val (num, title) = ArabicEpisode.extractAndClean(f.name)
            // The pattern's number wins when extractWithPattern returns one; otherwise num from
            // extractAndClean is used.
            val seq = re?.let { ArabicEpisode.extractWithPattern(f.name, it).first } ?: num
            // For example, prefix "الحلقة", seq 7 and title "x" give "الحلقة " + zpad(7, width) +
            // " - x.mp3"; a blank title drops the " - " part.
            val suggested = if (seq != null) "$prefix ${JocNaming.zpad(seq, width)}" + (if (title.isBlank()) "" else " - $title") + ".$ext"
            else f.name
            RenameItem(f.uri, f.name, suggested)
        }
        _ui.value = _ui.value.copy(items = items)
        saveCached()
    }

    /** اختياري: إعادة صياغة الأسماء بالذكاء الاصطناعي عند توفر مفتاح. */
    fun suggestAi() {
        if (files.isEmpty()) return
        // Runs under REGEX_AI, the id that init waits on before reloading the cache.
        graph.runBackground("اقتراح أسماء بالذكاء الاصطناعي", AppGraph.BackgroundNotifIds.REGEX_AI) {
        val provider = AiProvider.from(graph.settings.aiProvider.first())
        val key = graph.settings.apiKey.first()
        // Without a non-local provider and a key, only a message is set; loading stays unchanged and
        // nothing is cached.
        if (provider == AiProvider.LOCAL || key.isBlank()) {
            _ui.value = _ui.value.copy(message = "اختر مزوّد AI وأدخل المفتاح من الإعدادات أولاً.")
            return@runBackground
        }
        _ui.value = _ui.value.copy(loading = true, message = null)
        val result = graph.ai.suggestNames(provider, key, files.map { it.name }, _ui.value.prefix.trim().ifBlank { "الحلقة" })
        result.fold(
            onSuccess = { names ->
                val items = files.mapIndexed { i, f ->
                    RenameItem(f.uri, f.name, names.getOrNull(i)?.takeIf { it.isNotBlank() } ?: f.name)
                }
                _ui.value = _ui.value.copy(items = items, loading = false)
            },
            onFailure = { _ui.value = _ui.value.copy(loading = false, message = "فشل الاتصال: ${it.message}") },
        )
        saveCached()
        }
    }

    /** يُعيد تسمية الملفات فعليًا بحسب الاقتراح كمهمة خلفية،
     *  ويُعيد العدد الفعلي المُسمّى عبر onDone. */
    fun apply(onDone: (Int) -> Unit) {
        // Taken at call time, so edits made while the rename runs are not used.
        val snapshot = _ui.value.items
        graph.runBackground("إعادة تسمية الملفات", AppGraph.BackgroundNotifIds.REGEX_APPLY) {
            _ui.value = _ui.value.copy(loading = true)
            val renamed = withContext(Dispatchers.IO) {
                var ok = 0
                snapshot.forEach { item ->
                    if (item.selected && item.suggested.isNotBlank() && item.suggested != item.original &&
                        graph.saf.renameDocument(item.uri, item.suggested)
                    ) ok++
                }
                ok
            }
            _ui.value = _ui.value.copy(
                loading = false,
                message = "أُعيدت تسمية $renamed ملف",
            )
            // The cache keeps the suggested names, so reopening the screen shows the same rows
            // with the result message.
            saveCached()
            // onDone is called on the main thread with the number of successful renames.
            withContext(Dispatchers.Main) { onDone(renamed) }
        }
    }
}
