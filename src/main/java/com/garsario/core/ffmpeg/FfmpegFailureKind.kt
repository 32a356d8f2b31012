package com.garsario.core.ffmpeg

/**
 * فئات سبب فشل عملية FFmpeg.
 */
enum class FfmpegFailureKind {
    /** مساحة غير كافية على الجهاز */
    NO_SPACE,
    /** رُفضت الصلاحية */
    PERMISSION,
    /** ملف إدخال تالف أو بصيغة غير صالحة */
    CORRUPT_INPUT,
    /** أُلغيت */
    CANCELLED,
    /** أي فشل آخر غير مصنف */
    OTHER,
    /** لا فشل */
    NONE
}
