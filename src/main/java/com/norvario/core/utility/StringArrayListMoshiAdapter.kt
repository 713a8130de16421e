package com.norvario.core.utility

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** Reads and writes ArrayList<String>, which Moshi has no adapter for of its own. */
class StringArrayListMoshiAdapter {
    @FromJson
    fun fromJson(list: List<String>): ArrayList<String> = ArrayList(list)

    @ToJson
    fun toJson(list: ArrayList<String>): List<String> = list
}
