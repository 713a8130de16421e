/*
 * Loads the address in the "link" argument into the WebView that makes up this fragment's view.
 * newInstance stores the arguments under "args".
 */
package com.norvario.core.features.webview

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

/**
 * A web page in its plainest form: the "link" argument, shown under the "title".
 */
class WebviewFragment : OCVFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WebviewFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.webview_frag
    }

    /**
     * The cast requires the root view of webview_frag to be a WebView; the page loads only once
     * the view has been inflated.
     */
    override fun onViewInflated() {
        (view as WebView).loadUrl(arguments.getString("link"))
    }

    override fun onClick(v: View) {}
}
