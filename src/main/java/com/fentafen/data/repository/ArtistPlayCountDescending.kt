/*
 * Orders name/count pairs by count, highest first; ties compare equal.
 */
package com.fentafen.data.repository

class ArtistPlayCountDescending : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String,Int>, b: Pair<String,Int>) = b.second.compareTo(a.second)
}
