package com.garsario.ui.admin

/**
 * Formats in UTC, so the same instant always yields the same string regardless of device zone.
 */
internal fun Long.toIso(): String =
    java.time.Instant.ofEpochMilli(this).atOffset(java.time.ZoneOffset.UTC).toString()

/** يحوّل ISO-8601 (مثل "2026-06-30T00:00:00+00:00") إلى ملي ثانية، أو null عند الفشل. */
internal fun String.toEpochMillis(): Long? =
    runCatching {
        java.time.OffsetDateTime.parse(this).toInstant().toEpochMilli()
    }.getOrNull()

/**
 * Date is taken in UTC, not local time; 0L gives "1970-01-01".
 */
internal fun Long.toShortDate(): String {
    val dt = java.time.Instant.ofEpochMilli(this).atOffset(java.time.ZoneOffset.UTC)
    return "%d-%02d-%02d".format(dt.year, dt.monthValue, dt.dayOfMonth)
}
