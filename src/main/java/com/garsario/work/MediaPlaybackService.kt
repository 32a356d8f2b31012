/*
 * Builds one ExoPlayer and one MediaSession in onCreate and gives that same session to every
 * controller that connects.
 */
package com.garsario.work

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** خدمة تشغيل بالواجهة الأمامية → تستمر بالعمل خارج الشاشة. */
class MediaPlaybackService : MediaSessionService() {
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val p = ExoPlayer.Builder(this).build()
        player = p
        session = MediaSession.Builder(this, p).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Inside run, player means the session's own player, so the ExoPlayer is released before
        // the session.
        session?.run { player.release(); release() }
        player = null; session = null
        super.onDestroy()
    }
}
