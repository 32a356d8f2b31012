package com.garsario.ui.youtube

import kotlin.comparisons.compareValues

/** يرتّب أزواجاً (عنصر، نقاط) تنازلياً حسب النقاط */
class SearchScoreComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so higher scores sort first; elements must be pairs with Double
     * scores.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
}
