/*
 * Sorts map entries by list size descending; sizes 3 then 5 compare positive, so 5 leads.
 */
package com.garsario.ui.suggestions

import kotlin.comparisons.compareValues

internal class LoadSmartCountComparator1<T> : Comparator<Map.Entry<*, List<Any>>> {
    override fun compare(a: Map.Entry<*, List<Any>>, b: Map.Entry<*, List<Any>>) =
        compareValues(b.value.size, a.value.size)
}
