/*
 * Sorts triples by third component, largest first, by swapping the arguments to compareValues;
 * equal values compare as 0.
 */
package com.dormerex.NewTuner.ui.settings

import kotlin.comparisons.compareValues

/** 降序（第三维）。 */
private class ThirdDescending<A, B, C : Comparable<C>> : Comparator<Triple<A, B, C>> {
    override fun compare(a: Triple<A, B, C>, b: Triple<A, B, C>): Int {
        return compareValues(b.third, a.third)
    }
}
