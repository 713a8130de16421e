/*
 * Shows one OCVItem's title and description in the two text views of the page_frag layout.
 * newInstance stores the arguments and the activity on a new fragment, setLayoutID names the
 * layout, and onViewInflated fills the views from the fragment's arguments.
 */
package com.norvario.core.features.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.OCVItem
import com.norvario.core.utility.OCVArgs

/**
 * An item's page in its plainest form: its title and description.
 */
class PageFragment : OCVFragment() {
    /**
     * The OCVArgs travel under the single "args" key, and the activity is set on the fragment
     * before it is returned.
     */
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = PageFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.page_frag
    }

    override fun onViewInflated() {
        // Requires an OCVItem under "item" in the arguments; the cast throws when that entry is
        // absent or of another type.
        val item = arguments.getSerializable("item") as OCVItem
        findViewById<TextView>(R.id.page_title).text = item.title
        findViewById<TextView>(R.id.page_description).text = item.description
    }

    override fun onClick(v: View) {}
}
