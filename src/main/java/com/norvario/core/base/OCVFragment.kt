package com.norvario.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.io.Serializable

/**
 * A screen built from a layout resource: the subclass names it in setLayoutID and finds its views
 * in onViewInflated.
 */
abstract class OCVFragment : BaseFragment() {
    /** When true the screen shows its header in the toolbar as it opens. */
    var usesToolbar = true
    var layoutID = 0
    var savedInstanceState: Bundle? = null

    /** The "title" argument. */
    var header: String? = null

    /** The "extend" argument, handed on to the screens that this one opens. */
    var extend: Serializable? = null

    abstract fun setLayoutID()

    abstract fun onViewInflated()

    /**
     * Makes sure the activity and the arguments are at hand, then asks for the layout.
     */
    fun validate() {
        if (mAct == null) mAct = activity as CoordinatorActivity
        header = arguments?.getString("title")
        extend = arguments?.getSerializable("extend")
        setLayoutID()
    }

    /**
     * Ads would be placed here; no ad service is part of this app, so this does nothing.
     */
    fun setupAds() {}

    fun <T : View> findViewById(id: Int): T = view.findViewById<T>(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        validate()
        view = inflater.inflate(layoutID, container, false)
        this.savedInstanceState = savedInstanceState
        onViewInflated()
        return view
    }

    /** Shows the "title" argument in the toolbar as the screen opens, however its view was made. */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        if (usesToolbar) mAct.setToolbarWithRightIcon(arguments?.getString("title"), null)
    }
}
