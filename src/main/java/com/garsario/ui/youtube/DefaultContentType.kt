package com.garsario.ui.youtube

/** Default for LazyList item content type: always null */
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
