/*
 * Orders triples with the given comparator and breaks only its ties by first component, ascending.
 * For example, wrapping a third-descending order gives (a,1,5), (b,2,5), (c,0,3).
 */
package com.dormerex.NewTuner.ui.settings

import kotlin.comparisons.compareValues

/** 组合比较：先用给定比较器，相等时再按第一维升序。 */
private class ThenByComparator<A : Comparable<A>, B, C>(
    private val first: Comparator<Triple<A, B, C>>
) : Comparator<Triple<A, B, C>> {
    override fun compare(a: Triple<A, B, C>, b: Triple<A, B, C>): Int {
        val r = first.compare(a, b)
        if (r != 0) return r
        return compareValues(a.first, b.first)
    }
}
