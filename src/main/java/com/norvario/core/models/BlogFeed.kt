package com.norvario.core.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** A page of a blog feed from the blog backend. */
data class BlogFeed(val entries: List<BlogEntry> = emptyList())

/** One blog entry; its extra holds the data that the control panel sets, as JSON text. */
data class BlogEntry(@AnyBlogExtra val extra: String? = null)

/** The extra of a control-panel entry: the ID of the app feature to show. */
data class BlogExtra(val featureID: String? = null)

fun parseExtra(json: String): BlogExtra? =
    Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(BlogExtra::class.java).fromJson(json)

/** Marks a value that AnyBlogExtraMoshiAdapter reads. */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class AnyBlogExtra

/**
 * Reads an entry's extra whatever JSON shape it has: an object or array as its JSON text, a string
 * (JSON sent as text) as it is.
 */
class AnyBlogExtraMoshiAdapter {
    private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java)

    @FromJson
    @AnyBlogExtra
    fun fromJson(reader: JsonReader): String? =
        reader.readJsonValue().let { if (it == null || it is String) it as String? else anyAdapter.toJson(it) }

    @ToJson
    fun toJson(@AnyBlogExtra extra: String?): String? = extra
}
