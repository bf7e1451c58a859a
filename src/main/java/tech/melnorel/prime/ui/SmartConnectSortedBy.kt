/*
 * Orders items by pingMs in ascending order after casting each one to Profile, whatever T is.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.model.Profile

class SmartConnectSortedBy<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val pa = (a as Profile).pingMs
        val pb = (b as Profile).pingMs
        return compareValues(pa, pb)
    }
}
