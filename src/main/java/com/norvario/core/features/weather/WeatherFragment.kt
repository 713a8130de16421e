/*
 * Shows the weather screen's header and its city in the weather_frag layout. newInstance packs the
 * arguments under "args", and onViewInflated fills the two text views.
 */
package com.norvario.core.features.weather

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

/**
 * The weather screen in its plainest form: its title and the city it is for.
 */
class WeatherFragment : OCVFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WeatherFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.weather_frag
    }

    override fun onViewInflated() {
        findViewById<TextView>(R.id.weather_title).text = header
        // getString gives null when there is no "city" entry, and the text view then shows
        // nothing.
        findViewById<TextView>(R.id.weather_city).text = arguments.getString("city")
    }

    override fun onClick(v: View) {}
}
