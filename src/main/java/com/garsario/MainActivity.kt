package com.garsario

import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import com.garsario.core.AppLocale
import com.garsario.ui.navigation.AppNav
import com.garsario.ui.promo.PromoLayer
import com.garsario.ui.theme.GarsaRioTheme
import kotlinx.coroutines.flow.update

/**
 * The app's single activity. Hands what it was opened with to the graph: a route from a notification,
 * YouTube and Facebook links shared as text, and a YouTube link found on the clipboard.
 */
class MainActivity : ComponentActivity() {

    private val graph get() = (application as GarsaRioApp).graph

    /** The clipboard link offered last, so one copied link is offered once. */
    private var lastClipboardUrl: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handleIntent(intent)
        // The promo layer lies over every screen.
        setContent { GarsaRioTheme { Box { AppNav(); PromoLayer() } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Android 10+ lets only the focused app read the clipboard.
        if (hasFocus) checkClipboard()
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(EXTRA_ROUTE)?.let { graph.pendingDeepLinkRoute.value = it }
        if (intent.action == Intent.ACTION_SEND) {
            val urls = URL_RE.findAll(intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()).map { it.value }.toList()
            val yt = urls.filter { YOUTUBE_RE.containsMatchIn(it) }
            val fb = urls.filter { FACEBOOK_RE.containsMatchIn(it) }
            if (yt.isNotEmpty()) graph.pendingYoutubeUrl.update { it + yt }
            if (fb.isNotEmpty()) graph.pendingFacebookUrl.update { it + fb }
        }
    }

    private fun checkClipboard() {
        val text = runCatching {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
        }.getOrNull() ?: return
        val url = Regex("https?://\\S*(youtube\\.com|youtu\\.be)\\S*").find(text)?.value ?: return
        if (url == lastClipboardUrl || url in graph.pendingYoutubeUrl.value) return
        lastClipboardUrl = url
        graph.clipboardSuggestion.value = url
    }

    companion object {
        const val EXTRA_ROUTE = "route"
        private val URL_RE = Regex("https?://\\S+")
        private val YOUTUBE_RE = Regex("(youtube\\.com|youtu\\.be)/", RegexOption.IGNORE_CASE)
        private val FACEBOOK_RE = Regex("(facebook\\.com|fb\\.watch)/", RegexOption.IGNORE_CASE)

        /** Opens the app, then [route] when given; the request code [notifId] keeps each notification's intent apart. */
        fun openIntent(context: Context, route: String? = null, notifId: Int = 0): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (route != null) intent.putExtra(EXTRA_ROUTE, route)
            return PendingIntent.getActivity(
                context, notifId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
