/*
 * Fetches a blog feed whose single entry names a manifest feature, and embeds that feature's
 * fragment in this fragment's container. onViewInflated reads the feed path and app ID from the
 * arguments. parseBlogFeed derives a blog key and sends a GET through APICoordinator. Its callback
 * parses the body with Moshi, looks the feature ID up in the activity's manifest and adds the
 * built fragment as a child. The shown feature is cached in TransactionCoordinator under
 * "feature_toggle"/"feature", and an empty or failed response falls back to that cached feature;
 * errorHandling turns numeric codes into log lines and, for some codes, toasts.
 */
package com.norvario.core.features.feature_toggle

import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View

import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogExtra
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.parseExtra
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.Vector

import kotlin.jvm.JvmStatic

import org.json.JSONObject

class FeatureToggleFragment : OCVFragment() {

    private val TAG = "FeatureToggleFragment - "

    override fun setLayoutID() {
        layoutID = R.layout.feature_toggle_frag
    }

    override fun onViewInflated() {
        // The response callback stops this loading on both of its paths; the catch below stops it
        // if anything throws first.
        mAct.startLoading()
        try {
            // A missing "feed" argument fails the cast to String and lands in the catch; appID may
            // be null.
            parseBlogFeed(arguments?.get("feed") as String, arguments?.get("appID") as String?)
        } catch (e: Exception) {
            Log.e(TAG, "Failed parsing/processing")
            Bugsnag.notify(e)
            mAct.stopLoading()
        }
    }

    private fun parseBlogFeed(unformattedFeed: String, appID: String?) {
        val blogKey = when {
            // A "blog_" key runs from that marker up to ".json" or the end, e.g. "x/blog_42.json"
            // gives "blog_42"; otherwise the key is the last path segment with ".json" removed.
            unformattedFeed.contains("blog_") -> unformattedFeed.substring(unformattedFeed.indexOf("blog_")).substringBefore(".json")
            // For example, "a/b/feed.json" gives "feed"; the branch below turns "a/b/feed" into
            // "feed", and a value with no "/" is kept whole because lastIndexOf returns -1.
            unformattedFeed.contains(".json") -> unformattedFeed.substring(unformattedFeed.lastIndexOf("/") + 1, unformattedFeed.indexOf(".json"))
            else -> unformattedFeed.substring(unformattedFeed.lastIndexOf("/") + 1)
        }

        // Asks for the first page of up to 250 entries, sorted by date ascending.
        val parameters = ArrayList<Pair<String, String>>().apply {
            add(Pair("blogKey", blogKey))
            add(Pair("limit", "250")) // feed limit
            add(Pair("sort", "dateAsc")) // feed sort
            add(Pair("type", "normal")) // feed type
            add(Pair("page", "1")) // feed page
        }

        // The request carries an x-api-key header read from resources, the query parameters above
        // and the optional appID.
        APICoordinator.instance.GET(paginatedBlogRoute, object : ReturnDelegate<String>() {
            override fun receive(value: String?) {
                if (!value.isNullOrEmpty()) {
                    // The `!!` throws if the body parses to null.
                    val blogFeed = Moshi.Builder()
                        .add(AnyBlogExtraMoshiAdapter())
                        .add(StringArrayListMoshiAdapter())
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(BlogFeed::class.java).fromJson(value)!!
                    // Toasts and child fragment transactions are done on the UI thread.
                    mAct.runOnUiThread {
                        val entryList = Vector(blogFeed.entries)
                        mAct.stopLoading()
                        // No entries gives code 4 and stops here; more than one only logs code 0,
                        // and the first entry is still used.
                        if (entryList.isEmpty()) {
                            errorHandling(4)
                            return@runOnUiThread
                        } else if (entryList.size > 1) errorHandling(0)

                        val entryObj = entryList[0]
                        // Code 1 only logs; with a null extra, toString gives "null", JSONObject
                        // then throws, and the flow ends at code 4 below.
                        if (entryObj.extra == null) {
                            errorHandling(1)
                        }

                        // Any parse exception, or a null result from parseExtra, yields a null
                        // featureId.
                        val featureId = try {
                            val dataElement: BlogExtra = parseExtra(JSONObject(entryObj.extra.toString()).toString())!!
                            dataElement.featureID
                        } catch (e: Exception) {
                            null
                        }

                        if (featureId == null) {
                            errorHandling(4)
                            return@runOnUiThread
                        }

                        // Code 3 when the ID is not a key in the manifest's features.
                        if (!(mAct as ManifestActivity).parser.appManifest!!.features.containsKey(featureId)) {
                            errorHandling(3)
                            return@runOnUiThread
                        }

                        val feature =
                            (mAct as ManifestActivity).parser.appManifest!!.features[featureId]
                        val frag = ManifestActionRunner.instance.getFragmentFromFeature(
                            feature,
                            (mAct as ManifestActivity).parser.appManifest!!,
                            usesToolbar
                        )

                        // When savedInstanceState is not null, no child is added, and no code is
                        // logged even if frag is null.
                        if (savedInstanceState == null && frag != null) {
                            frag.analyticsId = ""
                            childFragmentManager
                                .beginTransaction()
                                .add(R.id.fraggy_container, frag)
                                .commit()

                            // The feature is cached only after its fragment was added.
                            TransactionCoordinator.getInstance().cache("feature_toggle", "feature", feature) // cache for when an empty response is returned
                        } else if (frag == null) {
                            errorHandling(2)
                        }
                    }
                } else {
                    // Handles a null or empty body: code 5 is logged, then the last cached
                    // feature, if any, is shown.
                    mAct.runOnUiThread {
                        mAct.stopLoading()
                        errorHandling(5)

                        // The cache key is fixed, so the feature cached by any successful load is
                        // reused regardless of blog key or appID.
                        val cachedFeature = TransactionCoordinator.getInstance().load("feature_toggle", "feature") ?: return@runOnUiThread // getting cached feature
                        val frag = ManifestActionRunner.instance.getFragmentFromFeature((cachedFeature as FeatureObject),
                                (mAct as ManifestActivity).parser.appManifest!!, usesToolbar)

                        if (savedInstanceState == null && frag != null) {
                            childFragmentManager
                                .beginTransaction()
                                .add(R.id.fraggy_container, frag)
                                .commit()
                        }
                    }
                }
            }

            // A failed request is answered like an empty one: loading stops and the last feature
            // shown is used.
            override fun error(error: String) {
                Log.e(TAG, "parseBlogFeed() - error: $error")
                receive(null)
            }

        }, Pair<String, String>("x-api-key", resources.getString(R.string.aws_api_key)), parameters, appID)
    }

    /**
     * Codes 0, 1 and 5 only log; codes 2, 3 and 4 also show a toast; any other code does nothing.
     */
    private fun errorHandling(errorCode: Int) {
        when (errorCode) {
            0 -> Log.e(TAG, "parseBlogFeed() - receive: More than one visible feature in Control Panel")
            1 -> Log.e(TAG, "parseBlogFeed() - receive: Feature Toggle is not set up correctly. No features in extras")
            2 -> {
                mAct.displayToast("Feature Toggle cannot find feature within the FeatureSet")
                Log.e(TAG, "parseBlogFeed() - beginTransaction: frag is null (feature exists in Control Panel but not in ManifestActionRunner)")
            }
            3 -> {
                mAct.displayToast("Feature Toggle is not set up correctly")
                Log.e(TAG, "parseBlogFeed() - receive: Feature Toggle cannot find this feature within data received from Control Panel")
            }
            4 -> {
                mAct.displayToast("Nothing is being displayed at this time")
                Log.e(TAG, "parseBlogFeed() - receive: ReturnDelegate value is null")
            }
            5 -> Log.e(TAG, "parseBlogFeed() - receive: ReturnDelegate value is null")
        }
    }

    override fun onClick(view: View?) {}

    val paginatedBlogRoute = "https://blogapi.example/prod/paginatedBlog/"

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The coordinator activity is attached before the fragment is returned, and args are
            // stored in the bundle under "args".
            val fragment = FeatureToggleFragment()
            fragment.setCoordinatorAct(activity)
            val arguments = Bundle()
            arguments.putSerializable("args", args)
            fragment.arguments = arguments
            return fragment
        }
    }
}
