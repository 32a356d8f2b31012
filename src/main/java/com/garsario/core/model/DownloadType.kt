/*
 * Two download kinds, VIDEO and AUDIO, each carrying an Arabic label.
 */
package com.garsario.core.model

enum class DownloadType(val arabicLabel: String) {
    VIDEO("فيديو"),
    AUDIO("صوت فقط"),
}
