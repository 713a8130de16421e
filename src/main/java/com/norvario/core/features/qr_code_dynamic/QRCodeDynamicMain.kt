/*
 * Fragment that shows a two-page Compose screen. The first page is a profile form that produces a
 * QR image from the user's entries. The second page lists stored profiles and offers export, edit,
 * manual entry and scan actions. onCreateView builds a ComposeView, gets a view model keyed by the
 * url argument and picks a page from vm.nav. All screen state lives in that view model and is read
 * during composition, so changing a flag there redraws the screen. Manual entry reuses the form
 * page to append a profile to profilesList and then returns to the list, and onBackPressed leaves
 * that mode before handing back to the activity.
 */
package com.norvario.core.features.qr_code_dynamic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.HPager
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

class QRCodeDynamicMain : OCVFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag: BaseFragment = QRCodeDynamicMain()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(v: View?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        // The loading indicator started here is stopped from QRProfileForm, so it stays up until
        // the form page is first composed.
        mAct.startLoading()

        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the lifecycle of the fragment's view tree, so it
            // survives the view being detached but not the view being destroyed.
            this.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            this.setContent {
                // The cast throws if the "url" entry is missing or is not a String.
                val url = arguments["url"] as String

                // The feature URL is used as the view model key
                vm = viewModel(
                    key = url,
                    factory = viewModelProviderFactoryOf { qrCodeDynamicViewModelFactory(this@QRCodeDynamicMain) })

                // vm is assigned here on each composition, and viewModel returns the same instance
                // for the same key, so state survives recomposition.
                Column(modifier = Modifier.fillMaxSize()) {
                    // The page tabs are hidden while loading and during manual entry, so the user
                    // cannot switch to the list halfway through an entry.
                    if (!vm.loading.value) {
                        if (!vm.manualEntryFlag.value) {
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp)) {
                                HPager(pagerState = vm.nav,
                                    pages = listOf(
                                        "QR Profile",
                                        "Scan"
                                    ))
                            }
                        }
                    }

                    var modifier = Modifier.fillMaxSize()

                    // Only the form page scrolls the outer column. The list page scrolls its own
                    // inner column and uses weight, which needs a bounded height.
                    if (vm.nav.value == 0)
                        modifier = modifier.verticalScroll(rememberScrollState())

                    Column(modifier = modifier) {
                        if (!vm.loading.value)
                            // A nav value other than 0 or 1 renders an empty body.
                            when (vm.nav.value) {
                                0 -> QRProfileForm()
                                1 -> ScanQRScreen()
                            }
                    }
                }
            }
        }
    }

    /**
     * Runs its side effects on every recomposition: it stops loading and turns off list edit mode
     * whenever the form is shown.
     */
    @Composable
    fun QRProfileForm() {
        mAct.stopLoading()
        vm.editFlag.value = false

        // In manual entry mode every field is set to an empty string, so the form starts blank
        // instead of showing the user's own saved values.
        if (vm.manualEntryFlag.value) {
            vm.formValues.forEach {
                it.stringValue.value = ""
            }

            BasicSpacer(25)
            Text(
                text = "Fill out a profile to be added to this Device.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                textAlign = TextAlign.Center
            )
            BasicSpacer(25)
        } else {
            // A null bitmap means no QR code exists yet, so a prompt is shown in place of the
            // image.
            if (vm.qrBitmap.value == null) {
                BasicSpacer(25)
                Text(
                    text = "Fill out your profile below to show your Profile QR code.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    textAlign = TextAlign.Center
                )
                BasicSpacer(25)
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Parses the saved QR string back into key/value pairs and fills each field
                    // whose title matches a key. For example, saved pairs [Name=A] and fields Name
                    // and Email give Name="A" and Email="". A null parse result also empties every
                    // field.
                    if (!vm.qrString.value.isNullOrEmpty()) {
                        val savedQR = vm.getQRCode(vm.qrString.value!!)

                        vm.formValues.forEach {
                            val value = savedQR?.firstOrNull { n -> n.key == it.formItem.title }?.value
                            it.stringValue.value = value ?: ""
                        }
                    }

                    // The non-null assertion holds because this branch runs only when qrBitmap is
                    // not null.
                    Image(
                        painter = BitmapPainter(vm.qrBitmap.value!!.asImageBitmap()),
                        contentDescription = "QR Code",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }

        // Only fields whose type passes validQRFormType are drawn, but manual entry below still
        // saves every entry in formValues.
        vm.formValues.forEach {
            if (vm.validQRFormType(formType = it.formItem.type))
                QRDynamicFormItem(formItem = it.formItem, response = it.stringValue)
        }

        ComposeButton(
            mAct = mAct as ManifestActivity,
            text =
            if (vm.manualEntryFlag.value)
                "Submit Manually Entered Card"
            else {
                // The label follows the mode: manual entry submits, a missing bitmap means
                // Generate, and an existing one means Update.
                if (vm.qrBitmap.value == null)
                    "Generate"
                else
                    "Update"
            },
            onClick = {
                if (!vm.hasErrors()) {
                    // Nothing happens while hasErrors is true. The toast is posted through
                    // runOnUiThread after generateJSONForQR returns.
                    if (!vm.manualEntryFlag.value) {
                        vm.generateJSONForQR()

                        mAct.runOnUiThread {
                            mAct.displayToast("QR Code Updated")
                        }
                    } else {
                        // Builds the profile as title/value pairs, the same key shape that
                        // getQRCode yields for the user's own profile.
                        val profile = mutableListOf<QRCodeSavedFormItemValue>()
                        vm.formValues.forEach {
                            profile.add(
                                QRCodeSavedFormItemValue(
                                    key = it.formItem.title,
                                    value = it.stringValue.value
                                )
                            )
                        }

                        // toList stores a separate read-only list, so later changes to this
                        // builder do not reach the stored profile.
                        vm.profilesList.add(profile.toList())

                        mAct.runOnUiThread {
                            mAct.displayToast("Manual Entry Successful")
                        }

                        // The profiles are cached after the append. Manual mode then ends and nav
                        // moves to the list page, where the tabs show again.
                        vm.cacheProfiles()
                        vm.manualEntryFlag.value = false
                        vm.nav.value = 1
                    }
                }
            }
        )
    }

    /**
     * Splits the page into a weighted, scrolling list of profile cards above a fixed column of
     * action buttons.
     */
    @Composable
    fun ScanQRScreen() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Offscreen compositing renders this column into its own layer, so whatever
            // scanQRScreenDrawContent draws with the content blends only within the list.
            Column(
                modifier = Modifier
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                    .drawWithContent(scanQRScreenDrawContent)
                    .verticalScroll(state = rememberScrollState())
                    .weight(1f)
            ) {
                // The index i is passed to the red circle's click handler so it can tell which
                // profile the circle belongs to.
                vm.profilesList.forEachIndexed { i, profile ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // In edit mode the card takes 90% of the row width, which leaves room for
                        // the red circle beside it.
                        val cardModifier = Modifier
                            .fillMaxWidth(if (vm.editFlag.value) 0.9f else 1f)
                            .padding(10.dp)

                        Card(
                            modifier = cardModifier,
                            backgroundColor = Color.LightGray
                        ) {
                            scanQRCardContent(profile)
                        }

                        // The red circle with a white bar appears, animated, only while editFlag
                        // is true.
                        AnimatedVisibility(visible = vm.editFlag.value) {
                            Box(
                                modifier = Modifier
                                    .clip(shape = CircleShape)
                                    .background(Color.Red)
                                    .size(20.dp)
                                    .clickable(onClick = scanQRCardClick(fragment = this@QRCodeDynamicMain, index = i)),
                                contentAlignment = Alignment.Center
                            ) {
                                Divider(
                                    modifier = Modifier.fillMaxWidth(0.6f),
                                    color = Color.White,
                                    thickness = 5.dp
                                )
                            }
                        }
                    }

                    BasicSpacer()
                }
            }

            Column(
                modifier = Modifier
                    .background(Color.LightGray)
            ) {
                ComposeButton(
                    mAct = mAct as ManifestActivity,
                    background = Color(0xFFEEEEEE),
                    text = "Export",
                    onClick = {
                        vm.exportCSV()
                    }
                )
                ComposeButton(
                    mAct = mAct as ManifestActivity,
                    background = Color(0xFFEEEEEE),
                    text = "Edit",
                    onClick = {
                        vm.editFlag.value = !vm.editFlag.value
                    }
                )
                // Flips manual mode, sets the activity's back-silence flag and jumps to the form
                // page. That flag is set back to false in onBackPressed.
                ComposeButton(
                    mAct = mAct as ManifestActivity,
                    background = Color(0xFFEEEEEE),
                    text = "Manual Entry",
                    onClick = {
                        vm.manualEntryFlag.value = !vm.manualEntryFlag.value
                        (mAct as ManifestActivity).setSilenceBack(true)
                        vm.nav.value = 0
                    }
                )
                ComposeButton(
                    mAct = mAct as ManifestActivity,
                    background = Color(0xFFEEEEEE),
                    text = "Scan",
                    onClick = {
                        vm.openQRScanner()
                    }
                )
            }
        }
    }

    /**
     * Assigned during the first composition, so reading it earlier, for example in onBackPressed,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var vm: QRCodeDynamicViewModel

    /**
     * In manual mode, back returns to the list page, ends manual mode and returns false without
     * reaching the activity. Otherwise it clears the silence flag, calls the activity's
     * onBackPressed and returns true.
     */
    override fun onBackPressed(): Boolean {
        return if (vm.manualEntryFlag.value) {
            vm.nav.value = 1
            vm.manualEntryFlag.value = false
            false
        } else {(mAct as ManifestActivity).setSilenceBack(false); mAct.onBackPressed()
            true}
    }
}
