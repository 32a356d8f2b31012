/*
 * Orders pairs by their numeric first element, largest first, ignoring the second element.
 */
package com.garsario.ui.library

class SortedByDescendingComparator<T> : Comparator<Pair<Number, *>> {
    override fun compare(a: Pair<Number, *>, b: Pair<Number, *>): Int {
        // Swapping the arguments reverses the order, so 5 sorts before 2.
        return compareValues(b.first.toDouble(), a.first.toDouble())
    }
}
