/*
 * The request starts as soon as the model is built: a GET with the API key header, no parameters
 * and no app ID, answered on a background thread. The body is parsed with Moshi on that thread,
 * and both HTTP failures and parse failures reach the FlashCardOptionsReturnDelegate as errors.
 */
package com.norvario.core.features.flash_card_game

import android.util.Pair
import androidx.lifecycle.ViewModel
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.ContactsFeed
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Loads the contacts feed that the flash cards are drawn from; FlashCardOptionsReturnDelegate
 * turns it into the lists to play, by section.
 */
class FlashCardOptionsViewModel(mAct: ManifestActivity, feedURL: String) : ViewModel() {
    /**
     * Starts empty, so readers see no sections until it is set.
     */
    val _flashcardFeed = MutableStateFlow<Map<String, List<ContactEntry>>>(emptyMap())

    init {
        val delegate = FlashCardOptionsReturnDelegate(feedURL, this, mAct)
        APICoordinator.getInstance().GET(feedURL, object : ReturnDelegate<String>() {
            override fun receive(value: String?) {
                val feed = try {
                    // A null body is parsed as an empty string, which Moshi rejects, so it ends in
                    // error.
                    Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ContactsFeed::class.java).fromJson(value ?: "")
                } catch (e: Exception) {
                    return error(e.message ?: e.toString())
                }
                delegate.receive(feed)
            }

            override fun error(error: String) = delegate.error(error)
        }, Pair("x-api-key", mAct.getString(R.string.aws_api_key)), ArrayList(), null)
    }
}
