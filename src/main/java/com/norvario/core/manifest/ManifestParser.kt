/*
 * Fetches an app manifest from the backend and stores it in the shared singleton's appManifest and
 * currentManifest. Each request is a POST through APICoordinator carrying the app ID and an
 * API-key header, plus version info, a manifest key or an all-in-one key. The response body is
 * parsed with getManifestFeed and usually handed to setAndConfigureManifest, which applies
 * colours, optionally caches the manifest and calls convertLanguage to switch the locale and copy
 * translated values into the features. setActivity must run before any method that reads the mAct
 * field, and convertLanguage needs that activity to be a ManifestActivity.
 */
package com.norvario.core.manifest

import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.util.Pair
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.getManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.AnalyticsManager
import cz.msebera.android.httpclient.StatusLine
import java.lang.reflect.Modifier
import java.util.Locale

class ManifestParser {

    /**
     * Assigned only by setActivity. The methods here that read this field throw
     * UninitializedPropertyAccessException until setActivity has run. parse reads only its own
     * parameter.
     */
    private lateinit var mAct: CoordinatorActivity

    /**
     * Holds the main manifest. setAndConfigureManifest sets it together with currentManifest, but
     * parseManifestMenuFeature replaces only currentManifest, so the two can differ. The field is
     * volatile so that a write from a response callback is visible on other threads.
     */
    @Volatile
    var appManifest: MainManifestFeed? = null
    @Volatile var currentManifest: MainManifestFeed? = null

    /**
     * Requests the default manifest for this app and build. The response, this parser and onParse
     * all go to ManifestParseReturnDelegate.
     */
    fun parse(mAct: CoordinatorActivity, onParse: Delegate) {
        Bugsnag.leaveBreadcrumb("ManifestParser parse()")
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("appID", mAct.resources.getString(R.string.app_id)))
        params.add(Pair("platform", "android"))

        // The version name is sent with dots swapped for underscores, so "3.1.4" is sent as
        // "3_1_4". The build is sent as the integer version code.
        try {
            val pInfo = mAct.packageManager.getPackageInfo(mAct.packageName, 0)
            params.add(
                Pair(
                    "version",
                    pInfo.versionName.toString().replace(".", "_", false)
                )
            )
            params.add(Pair("build", pInfo.versionCode.toString()))
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the version and build parameters are left out and the
            // request is still sent.
            e.printStackTrace()
        }

        APICoordinator.getInstance().POST(
            "https://app.api.backend.example/prod/manifest",
            ManifestParseReturnDelegate(mAct, this, onParse),
            Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)),
            params
        )
    }

    /**
     * Loads the manifest for a given key and makes it both the app and the current manifest
     * without caching it. The delegate receives "Success" on success and "No Manifest" on any
     * failure.
     */
    fun parseManifestByKey(key: String?, delegate: ReturnDelegate<String>) {
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("appID", mAct.resources.getString(R.string.app_id)))
        params.add(Pair<String, String>("manifestKey", key))
        APICoordinator.getInstance().POST(
            "https://app.api.backend.example/prod/manifest",
            object : ReturnDelegate<Pair<StatusLine, String>>() {
                override fun receive(value: Pair<StatusLine, String>?) {
                    if (value == null) {
                        // Inside this object, error resolves to the override below rather than
                        // Kotlin's stdlib error, so it reports the failure to the delegate instead
                        // of throwing.
                        error("No Response")
                    } else {
                        // Any exception here returns nothing and falls through to error("No
                        // Manifest"). That includes a null body hitting the !! operator, a parse
                        // failure, or a malformed colour in setAndConfigureManifest.
                        try {
                            // Save the manifest as current and override any other current or cached
                            val results = getManifestFeed(value.second!!).results
                            val mainManifest = results.manifest

                            setAndConfigureManifest(mainManifest, false)
                            // The key returned by the server is stored on the activity, not the
                            // key that was requested.
                            mAct.manifestKey = results.manifestKey
                            delegate.receive("Success")
                            return
                        } catch (e: Exception) {
                        }
                        error("No Manifest")
                    }
                }

                override fun error(error: String) {
                    OCVLog.e("OCV - Caching Error", "No cached manifest")
                    delegate.error("No Manifest")
                }
            },
            Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), params
        )
    }

    /**
     * Swaps only the current manifest for the one under key. On success it calls
     * delegate.execute(). On failure it shows a toast and logs, and the delegate is never called.
     */
    fun parseManifestMenuFeature(key: String?, delegate: Delegate) {
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("appID", mAct.resources.getString(R.string.app_id)))
        params.add(Pair<String, String>("manifestKey", key))
        APICoordinator.getInstance().POST(
            "https://app.api.backend.example/prod/manifest",
            object : ReturnDelegate<Pair<StatusLine, String>>() {
                override fun receive(value: Pair<StatusLine, String>?) {
                    if (value == null) {
                        error("No Response")
                    } else {
                        try {
                            // Only the current manifest is replaced; the app manifest and cache stay untouched
                            val results = getManifestFeed(value.second!!).results
                            currentManifest = results.manifest
                            mAct.manifestKey = results.manifestKey
                            // Called directly because setAndConfigureManifest is bypassed, so the
                            // app colour, the nav bar colour and the cache keep their earlier
                            // values.
                            convertLanguage(results.manifest)

                            delegate.execute()
                            return
                        } catch (e: Exception) {
                        }
                        error("No Manifest")
                    }
                }

                override fun error(error: String) {
                    mAct.displayToast(
                        "You are not connected to the internet. " +
                                "Please check your connection and try again."
                    )
                    OCVLog.e("OCV - Caching Error", "No cached manifest")
                }
            },
            Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), params
        )
    }

    /**
     * Loads an all-in-one manifest by key, applies it like parseManifestByKey, then records
     * analytics. Every failure reaches the delegate as "Could not parse manifest".
     */
    fun parseAllInOneLogin(
        key: String?,
        shouldTriggerLoginAnalytic: Boolean,
        delegate: ReturnDelegate<String>
    ) {
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("appID", mAct.resources.getString(R.string.app_id)))
        params.add(Pair<String, String>("key", key))
        params.add(Pair("platform", "android"))
        // The same version string is passed to initialAppOpenAIO below.
        params.add(Pair("featureSetVersion", "5.2.0"))
        APICoordinator.getInstance().POST(
            "https://app.api.backend.example/prod/allinone",
            object : ReturnDelegate<Pair<StatusLine, String>>() {
                override fun receive(value: Pair<StatusLine, String>?) {
                    if (value == null) {
                        error("No Response")
                    } else {
                        try {
                            // Save the manifest as current and override any other current or cached
                            val results = getManifestFeed(value.second!!).results
                            val mainManifest = results.manifest

                            setAndConfigureManifest(mainManifest, false)
                            mAct.manifestKey = results.manifestKey
                            // The menu-open event fires on every success, while the login event
                            // fires only when the caller asks for it. Both events are tagged with
                            // the key.
                            AnalyticsManager.openFeature("menuOpen|$key")
                            if (shouldTriggerLoginAnalytic) {
                                AnalyticsManager.openFeature("menuLogin|$key")
                            }

                            // A null or false cached flag counts as a first visit for this key.
                            // For example, load returns null, and true != null is true, so the
                            // first-open event fires with the cached favourites count, or 0 if
                            // there is no list.
                            if (true != TransactionCoordinator.getInstance()
                                    .load("AIOAnalytics", key) as Boolean?
                            ) {
                                //track the user as it is the first time we have seen them in the all in one
                                val list = TransactionCoordinator.getInstance()
                                    .load(
                                        "AllInOnePublic",
                                        "CachedFavorites"
                                    ) as MutableList<String>?
                                AnalyticsManager.initialAppOpenAIO(
                                    mAct,
                                    "5.2.0",
                                    key,
                                    list?.size ?: 0
                                )
                                // Storing true under the key makes later successful calls skip the
                                // first-open event.
                                TransactionCoordinator.getInstance()
                                    .cache("AIOAnalytics", key, true)
                            }
                            delegate.receive("Success")
                            return
                        } catch (e: Exception) {
                        }
                        error("No Manifest")
                    }
                }

                override fun error(error: String) {
                    delegate.error("Could not parse manifest")
                }
            },
            Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), params
        )
    }

    /**
     * A null manifest is ignored. Otherwise the manifest becomes both the app and the current
     * manifest, its colours are applied to the activity, and it is cached when cache is true.
     * Translation runs last.
     */
    fun setAndConfigureManifest(mainManifest: MainManifestFeed?, cache: Boolean) {
        if (mainManifest == null) return

        appManifest = mainManifest
        currentManifest = mainManifest
        // Color.parseColor throws IllegalArgumentException for a malformed primaryHex. That
        // happens after both fields are set but before caching and translation run.
        mAct.appColor = Color.parseColor(mainManifest.primaryHex)
        // The nav bar text colour changes only when the manifest supplies a non-empty value, so
        // otherwise the activity keeps its previous one.
        if (!mAct.isNullOrEmpty(mainManifest.navBarTextColor)) {
            mAct.navBarTextColor = mainManifest.navBarTextColor
        }
        if (cache) {
            // Save the manifest as cache
            TransactionCoordinator.getInstance().cache("manifest", "main", mainManifest)
        }
        convertLanguage(mainManifest)
    }


    internal fun loadManifestFromCache() {
        // This reads the entry that setAndConfigureManifest writes under "manifest"/"main" when
        // cache is true. Passing false re-applies it without writing it back.
        val cached = TransactionCoordinator.getInstance().load("manifest", "main")
        setAndConfigureManifest(cached as MainManifestFeed, false)
    }

    fun setActivity(mAct: CoordinatorActivity) {
        this.mAct = mAct
    }


    /**
     * Switches the activity's locale to its languageCode, then overlays that language's
     * translations onto the manifest in place, using reflection.
     */
    private fun convertLanguage(manifest: MainManifestFeed) {
        val languageToLoad = (mAct as ManifestActivity).languageCode
        val config = mAct.resources.configuration
        val locale = Locale(languageToLoad)
        // The default locale and the resources configuration are updated before any translation,
        // and this happens even for "en" or for a language the manifest does not list.
        Locale.setDefault(locale)
        config.setLocale(locale)
        mAct.createConfigurationContext(config)
        mAct.resources.updateConfiguration(config, mAct.resources.displayMetrics)

        // Copying runs only for a language other than "en" that appears in the manifest's
        // languages list.
        if (languageToLoad != "en" && manifest.languages?.contains(languageToLoad) == true) {
            try {
                manifest.features.values.forEach {
                    // A feature with no translation entry for this language gets null here and is
                    // left unchanged.
                    val translatedFeature = it.translation?.getOrElse(
                        languageToLoad
                    ) { null }
                    translatedFeature?.let { translatedFeat ->
                        translatedFeat.javaClass.declaredFields.forEach { field ->
                            field.isAccessible = true
                            field.get(translatedFeat)?.let { value ->
                                // copy every translated value except the nested translation map, empty strings and
                                // static fields (such as the Compose compiler's $stable), which can't be set
                                if (field.name != "translation" && (value !is String || value != "") && !Modifier.isStatic(field.modifiers)) {
                                    // For example, with languageToLoad "es", a translated title
                                    // "Inicio" replaces the feature's title. A translated
                                    // description of "" keeps the original, and a null field is
                                    // skipped too.
                                    field.set(it, value)
                                }
                            }
                        }
                    }
                }
                // Applies the same field-by-field overlay to featureTitlesOverride, using its
                // translation for this language.
                val manifestTitleOverrides =
                    manifest.featureTitlesOverride?.translation?.getOrElse(
                        languageToLoad
                    ) { null }
                manifestTitleOverrides?.let { translatedTitleObject ->
                    translatedTitleObject.javaClass.declaredFields.forEach { field ->
                        field.isAccessible = true
                        field.get(translatedTitleObject)?.let { value ->
                            if (field.name != "translation" && (value !is String || value != "") && !Modifier.isStatic(field.modifiers)) {
                                field.set(manifest.featureTitlesOverride, value)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The try wraps both loops, so one failing field stops all remaining copying while
                // earlier copies stay applied.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
    }

    companion object {
        private var instance: ManifestParser? = null

        /**
         * Creates the shared instance on the first call and returns the same one after that. The
         * manifests and the activity are held on this instance.
         */
        fun getInstance(): ManifestParser {
            if (instance == null) {
                instance = ManifestParser()
            }
            return instance!!
        }
    }
}
