/*
 * Builds and shows a menu screen from an app manifest. When its view is created, it inflates the
 * layout (inside an ad container if the arguments ask for one). On each resume, it decides whether
 * to run the shared ManifestBuilder into the manifest_root layout, may redirect once to a weather
 * screen, and then may show a launch popup. The builder, parser and transaction coordinator are
 * process-wide singletons. This fragment sets their activity, toolbar mode and current manifest,
 * and resets them on stop and destroy. Flags cached under "Login", "Weather" and "manifest" keys
 * link this screen with other code that reads or sets them.
 */
package com.norvario.core.manifest

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.DialogItem
import com.norvario.core.error.OCVLog
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.transactions.Delegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.util.ArrayList

open class ManifestFragment : OCVFragment()
{
    /**
     * Shared singletons, so any state set here is seen by every other user of the builder and
     * parser.
     */
    protected val builder : ManifestBuilder = ManifestBuilder.getInstance()
    protected val parser : ManifestParser = ManifestParser.getInstance()
    private val transactionCoordinator : TransactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Per-instance guard, so the sub-menu manifest is parsed at most once for the life of this
     * fragment object.
     */
    private var menuLoaded = false

    init
    {
        // When true, the toolbar is set in onCreateView, a rebuild is forced on every resume, and
        // the flag is passed on to the builder.
        usesToolbar = false
    }

    companion object
    {
        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters.
         *
         * @return A new instance of fragment ManifestFragment.
         */
        @JvmStatic fun newInstance(args : OCVArgs, activity : CoordinatorActivity) : BaseFragment
        {
            val fragment = ManifestFragment()
            // The activity is set directly on the new fragment, not restored from the bundle.
            fragment.coordinatorAct = activity

            val bundle = Bundle()
            // The bundle holds only the key "args" here, while onCreateView and onResume look up
            // "adFeed" and "manifestKey" directly in the same bundle.
            bundle.putSerializable("args", args)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        validate()

        // These must be set before onResume calls build or parse, which both rely on the activity.
        this.builder.activity = mAct
        this.parser.setActivity(mAct)

        // Both storage permissions are requested each time the view is created, not only the first
        // time.
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.READ_EXTERNAL_STORAGE))

        if (usesToolbar) mAct.setToolbarWithRightIcon(header, null)

        // Each view creation replaces the shared coordinator's fragment manager with this
        // fragment's child manager.
        FragmentCoordinator.getInstance().childFragmentManager = childFragmentManager

        // A view that has already been inflated is returned as it is, so the layout is not
        // inflated twice.
        if(view == null)
        {
            try
            {
                if (arguments!!.get("adFeed") != null)
                {
                    // With "adFeed", the ad_root layout is the view and the menu layout goes into
                    // its frag_container.
                    view = inflater.inflate(R.layout.ad_root, null)
                    ManifestActionRunner.getInstance()
                    setupAds()

                    findViewById<FrameLayout>(R.id.frag_container).addView(inflater.inflate(layoutID, null))
                }
                else
                {
                    view = inflater.inflate(layoutID, null)
                }

                this.savedInstanceState = savedInstanceState

                onViewInflated()
                OCVLog.i("OCV - Information", "[${javaClass.simpleName} opened]")
            }
            catch (e : Exception)
            {
                Log.e("OCV - Critical Error", e.message ?: "")
                e.printStackTrace()

                // Any failure while inflating leaves a blank View, so the method still returns a
                // non-null view.
                view = View(mAct)
            }
        }

        return view
    }

    public override fun onResume()
    {
        Log.d("OCV - Information", "${javaClass.simpleName}onResume")

        if(arguments!!.get("manifestKey") != null)
        {
            // The manifest menu is parsed only on the first resume. Later resumes restore the
            // toolbar mode and title from the manifest parsed then and evaluate the build again.
            if(!menuLoaded) {
                menuLoaded = true
                builder.setManifestMenuToolbar(true)

                // Work that needs currentManifest waits for this callback, which moves to the UI
                // thread before it sets the title and evaluates the build.
                parser.parseManifestMenuFeature(arguments!!.get("manifestKey") as String)
                {
                    mAct.runOnUiThread()
                    {
                        mAct.setToolbarWithRightIcon(parser.currentManifest!!.title, null)

                        evaluateBuildStatus()

                        super.onResume()
                    }
                }
            }
            else {
                builder.setManifestMenuToolbar(true)
                mAct.setToolbarWithRightIcon(parser.currentManifest!!.title, null)

                evaluateBuildStatus()
            }
        }
        else
        {
            // Without a manifest key, the screen uses the toolbar mode for the top-level menu.
            builder.setManifestMenuToolbar(false)

            evaluateBuildStatus()
        }

        super.onResume()
    }

    private fun evaluateBuildStatus()
    {
        // A rebuild is needed if the toolbar is used, there is no manifest, the manifest is not
        // yet built, or a forced reload is cached. For example, a built manifest with
        // ForceLoadManifest missing (null) is not rebuilt, because null compared with true is
        // false.
        if(usesToolbar || parser.currentManifest == null || !parser.currentManifest!!.built || transactionCoordinator.load("Login", "ForceLoadManifest") as Boolean? == true)
        {
            activateManifestBuilder()

        }
        
        if(transactionCoordinator.load("Weather", "InitialRedirect") as Boolean? == true)
        {
            // The flag is cleared before the redirect is posted, so later resumes do not open the
            // weather screen again.
            transactionCoordinator.cache("Weather", "InitialRedirect", false)
            
            mAct.runOnUiThread()
            {
                // This needs mAct to be a ManifestActivity. Missing overrides fall back to
                // "Weather" and "weather".
                val weatherTitle = (mAct as ManifestActivity).manifest?.featureTitlesOverride?.weather
                        ?: "Weather"
                val weatherAnalyticsID = (mAct as ManifestActivity).manifest?.analyticsOverride?.weather
                        ?: "weather"
                
                // Latitude, longitude and city are null when there is no current manifest.
                val weatherArgs = OCVArgs(SerialPair("title", weatherTitle), SerialPair("lat", parser.currentManifest?.defaultLat), SerialPair("lon", parser.currentManifest?.defaultLong), SerialPair("city", parser.currentManifest?.defaultCity), SerialPair("analyticsID", weatherAnalyticsID))
                
                val newFragment = WeatherFragment.newInstance(weatherArgs, mAct)
                
                FragmentCoordinator.getInstance().newFragment(newFragment)
            }
        }

        // The popup check runs on every evaluation, whether or not a build happened.
        launchPopup()
    }

    open fun activateManifestBuilder()
    {
        // The force flag is cleared before the build, so a forced reload happens only once.
        transactionCoordinator.cache("Login", "ForceLoadManifest", false)

        // afterBuild is passed as the callback for when the builder finishes.
        builder.build(mAct, findViewById<ConstraintLayout>(R.id.manifest_root), ::afterBuild, usesToolbar)

        // Marking the manifest as built makes later resumes skip the rebuild unless another
        // condition forces it.
        parser.currentManifest!!.built = true
    }

    open fun afterBuild()
    {
        // The layout is reported complete before loading is unblocked and stopped.
        mAct.onLayoutCompleted()

        mAct.unblockLoadingChanges()

        mAct.stopLoading()
    }

    override fun onStop()
    {
        super.onStop()

        // Toolbar mode is switched off while the screen is stopped. onResume sets it again.
        builder.setManifestMenuToolbar(false)
    }

    override fun onDestroy()
    {
        // This keeps a sub-menu's manifest from staying current after the sub-menu is gone.
        parser.currentManifest = parser.appManifest

        super.onDestroy()
    }

    override fun setLayoutID()
    {
        // onCreateView inflates this layout either directly or inside the ad container.
        layoutID = R.layout.main_menu
    }

    /**
     * Empty hook that subclasses can override. onCreateView calls it after inflating.
     */
    override fun onViewInflated()
    {}

    private fun launchPopup()
    {
        val appManifest = parser.appManifest!!
        if(appManifest.launchPopups == null) return

        val persistenceObject = transactionCoordinator.load("manifest", "launchPopupShown")
        if(persistenceObject == null)
        {
            // Seeds the flag with false, so the Boolean cast further down finds a value on first
            // launch.
            transactionCoordinator.cache("manifest", "launchPopupShown", false)
        }

        // Only the first launch popup in the list is used.
        val launchPopupObject = appManifest.launchPopups!![0]
        val launchPopupOptions = launchPopupObject.options
        val launchPopupDescription = launchPopupObject.description
        val launchPopupShowOnce = launchPopupObject.showOnce
        val launchPopupType = launchPopupObject.type
        val launchPopupActionText = launchPopupObject.actionText
        val launchPopupTitle = launchPopupObject.title

        // A popup of type "onboarding" is not shown as a launch dialog here.
        if(launchPopupType == "onboarding") return

        // This flag is set just before the dialog is built and cleared on each dismissal path, so
        // a second copy cannot open while one is showing.
        if(builder.isLaunchPopupCurrent) return

        // Reached only if either flag is set. If the manifest marks the popup to show once, it
        // is skipped once the cached "launchPopupShown" flag is true. If only the builder flag is
        // set, it is skipped outright.
        if(launchPopupShowOnce || builder.isLaunchPopupShown)
        {
            if(!launchPopupShowOnce) return
            if(transactionCoordinator.load("manifest", "launchPopupShown") as Boolean) return
        }

        builder.setLaunchPopupCurrent(true)

        // Launch a popup with all of the launchPopupOptions presented as buttons.
        val dialog = Dialog(mAct)
        val dialogView = LayoutInflater.from(mAct).inflate(R.layout.dialog_launch, null, false)
        dialog.setContentView(dialogView)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // Set up title, description and action text.
        if(launchPopupTitle.isNotEmpty())
        {
            val titleText = dialog.findViewById<TextView>(R.id.launch_popup_title)
            titleText.text = launchPopupTitle
            titleText.visibility = View.VISIBLE
        }

        val descText: TextView = dialog.findViewById(R.id.launch_popup_description)
        if(launchPopupDescription.isNotEmpty())
        {
            descText.text = launchPopupDescription
        }
        else
        {
            descText.visibility = View.GONE
        }

        // This view shows the action text and also acts as the accept button.
        val actionText: TextView = dialog.findViewById(R.id.launch_popup_accept)
        if(launchPopupActionText.isNotEmpty())
        {
            actionText.text = launchPopupActionText
        }
        else
        {
            actionText.visibility = View.GONE
        }

        var options = ArrayList<DialogItem>()
        val dividerView = View(mAct)
        dividerView.setBackgroundColor(Color.GRAY)
        dividerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mAct.getDP(1))

        val optionsContainer = dialog.findViewById<LinearLayout>(R.id.launch_popup_container)
        optionsContainer.addView(dividerView)

        if(launchPopupOptions != null)
        {
            for(key in launchPopupOptions)
            {
                // Every option key must name an entry in features, or this line throws.
                val featureObject = appManifest.features[key]!!
                val dialogTitle = featureObject.title
                // Runs the chosen feature against the app manifest, then closes the dialog.
                val delegate = Delegate()
                {
                    // Execute the feature that's expected based on the key.
                    ManifestActionRunner.getInstance().runFeature(parser.appManifest, featureObject)

                    dialog.dismiss()
                    builder.isLaunchPopupCurrent = false
                }

                options.add(DialogItem(dialogTitle, delegate))
            }
        }

        // Dividers go between and around the buttons. For example, two options give divider,
        // button, divider, button, divider: five views.
        for(item in options)
        {
            val button = Button(mAct, null, 0, R.style.OCVOption)
            button.text = item.text
            button.foreground = mAct.resources.getDrawable(R.drawable.ripple_bg_rounded,null)
            button.textSize = 20f
            button.textAlignment = View.TEXT_ALIGNMENT_CENTER
            button.setPadding(mAct.getDP(10), mAct.getDP(10), mAct.getDP(10), mAct.getDP(10))
            button.setOnClickListener()
            {
                // Choosing an option does not set the shown flags, so the popup can appear again
                // on a later resume.
                item.delegate.execute()

                dialog.dismiss()
                builder.isLaunchPopupCurrent = false
            }
            optionsContainer.addView(button)

            val dividerView = View(mAct)
            dividerView.setBackgroundColor(Color.GRAY)
            dividerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mAct.getDP(1))

            optionsContainer.addView(dividerView)
        }
        val acceptButton : View = dialog.findViewById(R.id.launch_popup_accept)
        acceptButton.setOnClickListener()
        {
            // Accepting records the popup as shown. With showOnce, the cached flag stops it from
            // showing again. Without showOnce, the builder flag makes the check further up return
            // early.
            transactionCoordinator.cache("manifest", "launchPopupShown", true)
            builder.isLaunchPopupShown = true

            dialog.dismiss()
            builder.isLaunchPopupCurrent = false
        }

        dialog.show()
    }

    /**
     * Clicks are not handled by this fragment.
     */
    override fun onClick(v: View) { }
}
