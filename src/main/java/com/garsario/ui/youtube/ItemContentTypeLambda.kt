package com.garsario.ui.youtube

/** Maps an index to the content type of the item at that position */
internal class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up items[index], so an index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
