/*
 * Lists audio, video and session operations, each with an isAudio flag, plus a set of those the
 * worker runs. Scan and duplicate sessions count as audio, the compare session does not.
 */
package com.garsario.core.model

/** كل العمليات: صوت، فيديو، وجلسات. */
enum class Operation(val isAudio: Boolean) {
    AUDIO_CONVERT_MP3(true),
    AUDIO_COMPRESS(true),
    AUDIO_COMPRESS_INPLACE(true),
    AUDIO_SPEED(true),
    AUDIO_SPLIT(true),
    AUDIO_CSV(true),
    AUDIO_SILENCE(true),
    AUDIO_LOUDNORM(true),
    AUDIO_MERGE(true),
    AUDIO_RENAME(true),
    AUDIO_SERIES(true),
    AUDIO_PIPELINE(true),
    AUDIO_BATCH_SPBT(true),
    AUDIO_JOC_SORT(true),

    VIDEO_COMPRESS(false),
    VIDEO_SPEED(false),
    VIDEO_TRIM(false),
    VIDEO_CONVERT(false),
    VIDEO_MERGE(false),
    VIDEO_EXTRACT_AUDIO(false),
    VIDEO_RENAME(false),
    VIDEO_CSV(false),

    /** جلسة فحص مكتبة */
    SCAN_SESSION(true),
    /** جلسة إزالة التكرار */
    DUP_SESSION(true),
    /** جلسة مطابقة نسخ */
    COMPARE_SESSION(false);

    /**
     * Eight members: the audio CSV, merge and rename entries have video twins here, while series
     * and AUDIO_JOC_SORT do not.
     */
    companion object {
        /** العمليات التي يُشغّلها العامل */
        val workerHandled = setOf(
            AUDIO_CSV, AUDIO_MERGE, AUDIO_SERIES, AUDIO_RENAME, AUDIO_JOC_SORT,
            VIDEO_CSV, VIDEO_MERGE, VIDEO_RENAME
        )
    }
}
