/*
 * Puts longer list values first by comparing b's size to a's; equal sizes give zero.
 */
package com.garsario.ui.suggestions

import kotlin.comparisons.compareValues

internal class LoadSmartCountComparator2<T> : Comparator<Map.Entry<*, List<Any>>> {
    override fun compare(a: Map.Entry<*, List<Any>>, b: Map.Entry<*, List<Any>>) =
        compareValues(b.value.size, a.value.size)
}
