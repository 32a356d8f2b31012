/*
 * Adapts a per-item key function into a lookup by index; the index must lie within items.
 */
package com.garsario.ui.youtube

internal class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
