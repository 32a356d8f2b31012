package com.garsario.ui.youtube

/** Maps an index to the key of the item at that position */
internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Looks up items[index], so an index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
