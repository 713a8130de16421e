/*
 * Shows one gallery item full size with its title, flanked by small previews of its neighbours,
 * and lets the user step through the list. onViewInflated reads the items, optional subtypes and
 * starting index from the arguments. It leaves the screen if the index is out of range, and
 * otherwise calls bind. bind redraws everything from currentIndex and re-attaches click handlers,
 * which move the index by one and call bind again. The share menu item acts on whichever item is
 * current.
 */
package com.norvario.core.features.gallery

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.models.GalleryItem
import com.norvario.core.utility.OCVArgs
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class GalleryDetailFragment : OCVFragment() {

    /**
     * Position in items that bind draws. It is set from the arguments, then moved by one by the
     * preview and arrow handlers.
     */
    var currentIndex: Int = 0

    lateinit var items: Vector<GalleryItem>
    lateinit var test:  TextView
    var subtypes: List<String>? = null

    /**
     * Each view is found on first use and that reference is reused after, so none may be read
     * before the layout exists.
     */
    val galleryImage by lazy { findViewById<AppCompatImageView>(R.id.gallery_detail_image) }
    val galleryTitle by lazy { findViewById<AppCompatTextView>(R.id.gallery_detail_title) }

    val galleryPreviewCenter: LinearLayout  by lazy { findViewById<LinearLayout>(R.id.gallery_preview_center) }
    val galleryPreviewLeft: LinearLayout    by lazy { findViewById<LinearLayout>(R.id.gallery_preview_left) }
    val galleryPreviewRight: LinearLayout   by lazy { findViewById<LinearLayout>(R.id.gallery_preview_right) }

    val galleryLeft: MaterialIconView       by lazy { findViewById<MaterialIconView>(R.id.gallery_detail_left) }
    val galleryRight: MaterialIconView      by lazy { findViewById<MaterialIconView>(R.id.gallery_detail_right) }

    val galleryEditText: EditText           by lazy { findViewById<EditText>(R.id.notes_edit_text) }

    /**
     * An arrow keeps its old listener after bind reaches an end of the list. These flags, cleared
     * at the ends, stop that stale listener from moving the index past the list.
     */
    var leftClickable = true
    var rightClickable = true

    override fun setLayoutID() {
        layoutID = R.layout.gallery_detail_frag
    }

    override fun onViewInflated() {
        // These casts check only the collection type, not the element type.
        items = arguments.get("items") as Vector<GalleryItem>
        subtypes = arguments.get("subtypes") as List<String>?

        (items).apply {
            // An empty list fails the range check below for every index, so the screen is popped.
            if(isEmpty()) {
                this.run {
                    items = Vector()
                }
            }
        }

        // A missing index makes this cast throw.
        currentIndex = arguments.get("index") as Int

        // Leave the screen when the requested index has no item to show
        if (items.size <= currentIndex || currentIndex < 0) {
            FragmentCoordinator.getInstance().popBackStack(this)
            return
        }

        // Reached only with a valid index, so the menu and bind never see an out-of-range item.
        setHasOptionsMenu(true)
        bind()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            // Resolves the theme's foregroundColor so the menu icons are tinted to match. Any
            // failure is only logged.
            val typedValue = TypedValue()
            val theme = mAct.theme
            theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
            val colorAttr = typedValue.data
            MaterialMenuInflater
                    .with(getContext())
                    .setDefaultColor(colorAttr)
                    .inflate(R.menu.menu_gallery, menu)

        } catch (ex: Exception) {
            Log.e("OCV - Layout Error", "Menu failed to inflate")
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item shares the current title and large image. The current item must have an
        // image or the !! throws.
        mAct.share(
            items[this.currentIndex].title,
            items[this.currentIndex].image!!.large
        )
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View) {

    }

    fun bind() {
        // The main view and the centre preview both show the current item. Every item drawn in
        // bind, neighbours included, needs a non-null image, because each load uses !!.
        Glide
            .with(this)
            .load(items[currentIndex].image!!.large)
            .into(galleryImage)

        galleryTitle.text = items[currentIndex].title

        val centerImage = galleryPreviewCenter.findViewById<AppCompatImageView>(R.id.gallery_image)
        val centerText = galleryPreviewCenter.findViewById<AppCompatTextView>(R.id.gallery_title)

        Glide
            .with(this)
            .load(items[currentIndex].image!!.large)
            .into(centerImage)

        centerText.text = items[currentIndex].title


        // With three items: at index 0 only the right preview shows, with item 1. At index 2 only
        // the left preview shows, with item 1. At index 1 both show.
        if (currentIndex != 0) {
            galleryPreviewLeft.visibility = View.VISIBLE
            leftClickable = true
            galleryLeft.alpha = 1.0f

            val leftImage = galleryPreviewLeft.findViewById<AppCompatImageView>(R.id.gallery_image)
            val leftText = galleryPreviewLeft.findViewById<AppCompatTextView>(R.id.gallery_title)

            // Previews are fixed at 65 dp square, converted to pixels by getDP.
            leftImage.layoutParams.width = mAct.getDP(65)
            leftImage.layoutParams.height = mAct.getDP(65)


            Glide
                .with(this)
                .load(items[currentIndex - 1].image!!.large)
                .into(leftImage)
            leftText.text = items[currentIndex - 1].title
            leftText.width = mAct.getDP(65)

            // Tapping a preview moves without clearing the notes, unlike the arrows.
            leftImage.setOnClickListener {
                currentIndex--
                bind()
            }

            galleryLeft.setOnClickListener {
                // The notes field is cleared even when the move is refused.
                galleryEditText.text.apply {
                    if (this.isNotEmpty()) {
                        galleryEditText.text.clear()
                    }
                }
                if (leftClickable) {
                    currentIndex--
                    bind()
                }
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the preview's space in the layout. The arrow is dimmed
            // to a quarter opacity.
            galleryPreviewLeft.visibility = View.INVISIBLE
            leftClickable = false
            galleryLeft.alpha = .25f
        }

        // True for every index except the last, so with a single item both sides hide.
        if (currentIndex < items.size - 1) {
            galleryPreviewRight.visibility = View.VISIBLE
            rightClickable = true
            galleryRight.alpha = 1.0f


            val rightImage = galleryPreviewRight.findViewById<AppCompatImageView>(R.id.gallery_image)
            val rightText = galleryPreviewRight.findViewById<AppCompatTextView>(R.id.gallery_title)

            rightImage.layoutParams.width = mAct.getDP(65)
            rightImage.layoutParams.height = mAct.getDP(65)

            Glide
                .with(this)
                .load(items[currentIndex + 1].image!!.large)
                .into(rightImage)
            rightText.text = items[currentIndex + 1].title
            rightText.width = mAct.getDP(65)

            rightImage.setOnClickListener {
                currentIndex++
                bind()
            }

            galleryRight.setOnClickListener {
                galleryEditText.text.apply {
                    if (this.isNotEmpty()) {
                        galleryEditText.text.clear()
                    }
                }
                if (rightClickable) {
                    currentIndex++
                    bind()
                }
            }
        } else {
            galleryPreviewRight.visibility = View.INVISIBLE
            rightClickable = false
            galleryRight.alpha = .25f
        }

        // The notes field is only ever made visible here; bind never hides it again.
        if (subtypes?.contains("notes") == true) {
            galleryEditText.visibility = View.VISIBLE
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            return GalleryDetailFragment().apply {
                coordinatorAct = activity
                val bundle = Bundle()
                // Arguments are stored under "args"; BaseFragment.onAttach puts each pair under its
                // own key, where onViewInflated reads "items", "subtypes" and "index".
                bundle.putSerializable("args", args)
                setArguments(bundle)
            }
        }
    }
}
