/*
 * Shows one calendar event in full: an image pager, title, subtitle, a tappable address, an HTML
 * description, a formatted date range and a list of contact and social rows. onViewInflated reads
 * the event and a "noTimes" flag from the fragment arguments, fills each view and hides those
 * whose data is empty. Taps go to the shared TransactionCoordinator for adding the event to a
 * calendar, getting directions, calling, emailing and opening links. The save menu item and the
 * date text both add the event, so onViewInflated must have set item and noTimes before either is
 * tapped.
 */
package com.norvario.core.features.calendar

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.DetailItem
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.utility.OCVArgs

import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class CalendarDetailFragment : OCVFragment() {

    /**
     * When true, the date line shows days only, and the same flag is passed along whenever the
     * event is added to a calendar.
     */
    var noTimes = false
    /**
     * Set only in onViewInflated, so reading it earlier, for example from a menu tap, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var item: OCVCalendarItem

    /**
     * Holds the shared coordinator instance that every tap handler in this fragment calls.
     */
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    override fun setLayoutID() {
        this.layoutID = R.layout.calendar_detail_frag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the save item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu (menu: Menu, inflater: MenuInflater) {
        val typedValue = TypedValue()
        // Reads the theme's foregroundColor so the save icon is tinted to match the theme, and
        // typedValue.data then holds the resolved color value.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data

        MaterialMenuInflater.with(context).setDefaultColor(color).inflate(R.menu.menu_save, menu)
        menu.findItem(R.id.menu_save).setOnMenuItemClickListener {
            transactionCoordinator.addCalendarEvent(item, noTimes)
            // Returning false leaves the click unconsumed, so normal menu handling still runs
            // after the event is added.
            false
        }
    }

    override fun onViewInflated () {

        // A missing or null "subtypes" entry leaves noTimes false, so times are shown.
        val subtypes = this.arguments.get("subtypes") as List<String>?
        noTimes = subtypes != null && subtypes.contains("noTimes")

        // The "item" argument must hold an OCVCalendarItem, because the cast throws on null or on
        // any other type.
        item = this.arguments.get("item") as OCVCalendarItem

        val title = findViewById<TextView>(R.id.calendar_detail_title)
        val subtitle = findViewById<TextView>(R.id.calendar_detail_subtitle)
        val address = findViewById<TextView>(R.id.calendar_detail_address)
        val date = findViewById<TextView>(R.id.calendar_detail_date)
        val description = findViewById<WebView>(R.id.calendar_detail_description)

        //region slider
        val vp = findViewById<ViewPager>(R.id.calendar_detail_view_pager)

        // With no images, the pager is hidden and gets no adapter.
        if (item.images.isEmpty()){
            vp.visibility = View.GONE
        } else {
            vp.adapter = object: PagerAdapter() {

                override fun getCount(): Int {
                    return item.images.size
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    // instantiateItem returns the page view itself, so the page key and the view
                    // are compared by equality.
                    return view == `object`
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // The view is inflated with attachToRoot false and added to the container
                    // further down, because the pager expects instantiateItem to do the adding.
                    val view = LayoutInflater.from(context).inflate(R.layout.image_container, container, false)
                    view.visibility = View.VISIBLE
                    val image = view.findViewById<ImageView>(R.id.image)
                    Glide.with(mAct)
                            .load(item.images[position].large)
                            .into(image)
                    // Each page opens the large version of its own image in a dialog, using the
                    // position captured when the page was made.
                    image.setOnClickListener {
                        OCVDialog.createImageDialog(mAct, item.images[position].large)
                    }
                    image.visibility = View.VISIBLE
                    container.addView(view)

                    return view
                }

                override fun destroyItem(container: ViewGroup, position: Int, mobject: Any) {
                    // The object is the page view returned by instantiateItem, and removing it
                    // lets the pager discard pages that are off screen.
                    container.removeView(mobject as FrameLayout?)
                }
            }
        }//endregion

        mAct.updateBGToAppColor(findViewById(R.id.calendar_detail_root))

        title.text = item.title

        // A subtitle that is null or empty hides the view rather than showing a blank line.
        if (mAct.isNullOrEmpty(item.subtitle)){
            subtitle.visibility = View.GONE
        } else {
            subtitle.text = item.subtitle
        }

        if (mAct.isNullOrEmpty(item.address)){
            // The whole address row is hidden, not just the text.
            findViewById<LinearLayout>(R.id.calendar_detail_linear_address).visibility = View.GONE
        } else {
            address.text = item.address
            address.setOnClickListener {
                transactionCoordinator.getDirections(item.address)
            }
        }

        if (item.description != null && item.description != ""){
            // The description is loaded as HTML with no base URL, and a null or empty description
            // hides the WebView.
            description.loadDataWithBaseURL(null, item.description!!, "text/html", "utf-8", null)
        } else {
            description.visibility = View.GONE
        }

        val startDate = item.startDateProcessed
        val endDate = item.endDateProcessed
        // Uses the short, non-daylight name of the device's default zone, so the label shows the
        // device zone rather than any zone carried by the event.
        val timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)

        var sameDay = false

        val dateFormatter = DateTimeFormatter.ofPattern("MMMM, dd, yyyy", Locale.US)
        val timeFormatter = DateTimeFormatter.ofPattern("h:mm, a", Locale.US)

        // Both processed dates must be non-null or these !! calls throw, and two times on the same
        // calendar day give the same formatted date, so sameDay is true.
        sameDay = startDate!!.format(dateFormatter) == endDate!!.format(dateFormatter)

        // With times on the same day, the output looks like "<date> @ 9:00, AM - 5:00, PM
        // (<zone>)", and across days the end date and " @ " come before the end time; with
        // noTimes, the output is one date, or "<start> - <end>" across days.
        date.text = if (noTimes) {
            startDate.format(dateFormatter) + if (!sameDay) " - " + endDate.format(dateFormatter) else ""
        } else {
            startDate.format(dateFormatter) + " @ " + startDate.format(timeFormatter) + " - " + (if (!sameDay) endDate.format(dateFormatter) + " @ " else "") + endDate.format(timeFormatter) + " (" + timeZone + ")"
        }
        date.setOnClickListener {
            transactionCoordinator.addCalendarEvent(item, noTimes)
        }

        // Turns the address into a map link and any link pattern found in the date text into a
        // tappable link.
        Linkify.addLinks(address, Linkify.MAP_ADDRESSES)
        Linkify.addLinks(date, Linkify.ALL)

        val details = item.details

        val list = findViewById<RecyclerView>(R.id.calendar_detail_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = object: RecyclerView.Adapter<DetailViewHolder>(){

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.calendar_detail_item, parent, false)
                return DetailViewHolder(view)
            }

            override fun onBindViewHolder(h: DetailViewHolder, position: Int) {
                // This local item shadows the fragment's event for the rest of the bind.
                val item = details[position]

                // Rows are recycled, so visibility, colors and tap listeners are reset on every
                // bind. The header branch hides these views and colors the card, and the Twitter
                // and Facebook branches recolor the icon.
                h.icon.visibility = View.VISIBLE
                h.icon.setColor(resources.getColor(R.color.almostblack))
                h.itemView.findViewById<View>(R.id.calendar_chevron).visibility = View.VISIBLE
                h.detail.setTextColor(Color.BLACK)
                (h.itemView as CardView).setCardBackgroundColor(Color.WHITE)
                h.detail.setOnClickListener(null)
                h.itemView.setOnClickListener(null)
                // PHONE, EMAIL and LINK rows use name.second as the target of the tap and, further
                // down, name.first as the label.
                when (item.type){
                    DetailItem.DetailType.PHONE -> {
                        h.icon.setIcon(MaterialDrawableBuilder.IconValue.PHONE)
                        h.detail.setOnClickListener {
                            // The tap does nothing when name is null, and name.second must be
                            // non-null or the !! throws.
                            if (item.name != null) transactionCoordinator.call(item.name.second!!)
                        }
                    }
                    DetailItem.DetailType.EMAIL -> {
                        h.icon.setIcon(MaterialDrawableBuilder.IconValue.EMAIL)
                        h.detail.setOnClickListener {
                            if (item.name != null) transactionCoordinator.email(item.name.second!!)
                        }
                    }
                    DetailItem.DetailType.LINK -> {
                        h.icon.setIcon(MaterialDrawableBuilder.IconValue.WEB)
                        h.detail.setOnClickListener {
                            if (item.name != null) transactionCoordinator.openLink(item.name.second!!)
                        }
                    }
                    DetailItem.DetailType.TWITTER -> {
                        h.icon.setColor(Color.parseColor("#38A1F3"))
                        h.icon.setIcon(MaterialDrawableBuilder.IconValue.TWITTER)
                        // This text and the Facebook label are replaced further down whenever name
                        // is non-null.
                        h.detail.text = "@" + item.value
                        h.detail.setTextColor(Color.BLACK)
                        h.detail.setOnClickListener {
                            try {
                                // If starting the app-scheme intent throws, for example because no
                                // app handles it, the same screen name is opened as a web URL
                                // instead.
                                mAct.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + item.value)))
                            } catch (e: Exception) {
                                mAct.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + item.value)))
                            }
                        }
                        (h.itemView as CardView).setCardBackgroundColor(Color.WHITE)
                    }
                    DetailItem.DetailType.FACEBOOK -> {
                        h.icon.setColor(Color.parseColor("#3b5998"))
                        h.icon.setIcon(MaterialDrawableBuilder.IconValue.FACEBOOK)
                        h.detail.text = "Facebook"
                        h.detail.setTextColor(Color.BLACK)
                        // Only the Facebook row puts its listener on the whole card rather than on
                        // the text.
                        h.itemView.setOnClickListener {
                            // value must be non-null here or the !! throws when the card is
                            // tapped.
                            transactionCoordinator.openLink(item.value!!)
                        }
                        (h.itemView as CardView).setCardBackgroundColor(Color.WHITE)
                    }
                    else -> {
                        h.icon.setColor(CoordinatorActivity.appColor)

                        val typedValue = TypedValue()
                        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
                        val foregroundColor = typedValue.data

                        h.icon.visibility = View.GONE
                        h.itemView.findViewById<View>(R.id.calendar_chevron).visibility = View.GONE
                        h.detail.text = item.value
                        h.detail.setTextColor(foregroundColor)
                        (h.itemView as CardView).setCardBackgroundColor(CoordinatorActivity.appColor)
                    }
                }
                // For every non-header row with a name, name.first replaces the text set above, so
                // a Twitter row with a name of ("Follow", x) shows "Follow" rather than "@value".
                if (item.type != DetailItem.DetailType.HEADER && item.name != null){
                    h.detail.text = item.name.first
                }
            }

            override fun getItemCount(): Int {
                return details.size
            }

        }

    }

    override fun onClick (v: View) {

    }

    /**
     * Looks up the icon and text views once per holder, so binding does not search the layout
     * again.
     */
    class DetailViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView){
        val icon: MaterialIconView = itemView.findViewById(R.id.calendar_detail_icon)
        val detail: TextView = itemView.findViewById(R.id.calendar_detail)
    }

    companion object {
        /**
         * The coordinator activity is set before the arguments, and OCVArgs is stored serialized
         * under "args".
         */
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = CalendarDetailFragment()
            fragment.setCoordinatorAct(activity)
            val arguments = Bundle()
            arguments.putSerializable("args", args)
            fragment.arguments = arguments
            return fragment
        }
    }

}
