package com.example.viewmodel

/**
 * Groups pairs by the pair itself, so equal pairs fall into one group.
 */
class AvailabilityFromHoursGrouping(private val source: Iterable<Pair<String, String>>) :
    Grouping<Pair<String, String>, Pair<String, String>> {
    /**
     * Each Grouping operation calls this anew, so the source must allow repeated iteration.
     */
    override fun sourceIterator(): Iterator<Pair<String, String>> = source.iterator()
    override fun keyOf(element: Pair<String, String>): Pair<String, String> = element
}
