/*
 * Orders string-to-count entries by count, highest first, and equal counts compare as zero.
 */
package com.fentafen.presentation.home

class MixCountComparator<T> : Comparator<Map.Entry<String, Int>> {
            override fun compare(o1: Map.Entry<String, Int>, o2: Map.Entry<String, Int>): Int {
                return compareValues(o2.value, o1.value)
            }
        }
