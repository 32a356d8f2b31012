/*
 * Sorts entry and position pairs in ascending order by the position alone; the entry is ignored.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry

class PositionComparator : Comparator<Pair<HistoryEntry, Int>> {
    override fun compare(a: Pair<HistoryEntry, Int>, b: Pair<HistoryEntry, Int>) =
        compareValues(a.second, b.second)
}
