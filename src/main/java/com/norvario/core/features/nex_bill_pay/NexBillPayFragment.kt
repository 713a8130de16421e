/*
 * Shows a list of bill-pay accounts inside a Compose view hosted by a fragment. Depending on the
 * view model's state it shows a loading spinner, nothing while biometric login is pending, an
 * add-account form, or the account cards. The composition reads the view model's uiState and
 * accountsList along with the fragment's own navigation and editFlag states, so a change to any of
 * them recomposes the screen. The options-menu item flips editFlag, which reveals the add button
 * and the biometric card in the list, while the form, the add button and back handling move
 * between list and form through navigation.
 */
package com.norvario.core.features.nex_bill_pay

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.nex_bill_pay.components.NexCard
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import net.steamcrafted.materialiconlib.MaterialMenuInflater

/**
 * Build it through newInstance so the coordinator activity and the "args" bundle are set before
 * the view is created.
 */
class NexBillPayFragment(): OCVFragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Attaches the coordinator activity and stores the OCVArgs as a Serializable under
            // "args"; the composition later reads "url" from these arguments.
            val fragment = NexBillPayFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var optionsMenu: Menu

    /**
     * Held as Compose state so writes recompose the screen; only 0 and 1 are ever assigned, and
     * onBackPressed turns 1 back into 0.
     */
    private val navigation = mutableStateOf(0) // 0 -> list; 1 -> add

    /**
     * Shared by the list screen, the biometric card and every NexCard; only the menu item's
     * listener toggles it.
     */
    var editFlag: MutableState<Boolean> = mutableStateOf(false)

    override fun setLayoutID() {
        // Not Used
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {

        // The setSilenceBack(true) set here is reversed only in onBackPressed's leaving branch,
        // just before the activity handles back.
        setHasOptionsMenu(true)
        (mAct as ManifestActivity).setSilenceBack(true)

        return ComposeView(requireContext()).apply {

            // Disposes the composition when the view tree's lifecycle owner is destroyed, so it
            // follows the fragment's view lifecycle rather than window detachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {

                // Reads "url" from the fragment's arguments, where BaseFragment.onAttach puts each
                // pair of the OCVArgs that newInstance stores under "args"; the cast throws if "url"
                // is missing or not a String.
                val url = arguments.get("url") as String

                // Keyed by url, so each url gets its own view model in the store; the factory runs
                // only when no model exists yet for that key.
                val model: NexBillPayViewModel = viewModel(key = url, factory = viewModelProviderFactoryOf { createNexBillPayViewModel(this@NexBillPayFragment) })

                Column(modifier = Modifier.background(Color(0xFFEEEEEE))) { // Column

                    // The branches are checked in order: LOADING first, then BIOMETRIC, and any
                    // other state shows the account screens.
                    when {
                        model.uiState.value == NexBillPayState.LOADING -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally)
                                {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(150.dp),
                                        color = Color.Gray,
                                        strokeWidth = 6.dp
                                    )

                                    BasicSpacer(16)
                                    Text("Loading, please wait...", color = Color.Gray, fontSize = 20.sp)
                                }
                            }
                        }
                        model.uiState.value == NexBillPayState.BIOMETRIC -> {
                            // Nothing is shown while biometric login is pending
                        }
                        else -> {
                            when {
                                // The form wins whenever the list is empty, even with navigation
                                // at 0. Example: with no accounts the form shows; after adding
                                // one, its callback sets navigation to 0 and the list appears once
                                // accountsList is non-empty.
                                navigation.value == 1 || model.accountsList.isEmpty() -> NexAddScreen(model) { navigation.value = 0 }
                                else -> NexListScreen(model) { navigation.value = 1 }
                            }
                        }
                    }

                } // end Column

            }
        }
    }

    @Composable
    private fun NexAddScreen(model: NexBillPayViewModel, toggleNavigation: () -> Unit) {

        // Remembered only while the form is in the composition, so switching to the list and back
        // starts the field empty again.
        val acctText = remember { mutableStateOf("") }
        val focusManager = LocalFocusManager.current

        Column(
            modifier = Modifier
                .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
                .padding(horizontal = 24.dp)
            )
        { // Column

            BasicSpacer(32)

            Text(
                "Your Account #",
                fontSize = 20.sp,
                color = Color.Black,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(bottom = 4.dp)
            )

            // Pressing the keyboard's Done action only clears focus; submitting still requires the
            // Add Account button.
            val keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
            val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            val roundedShape = RoundedCornerShape(14.dp)
            TextField(
                value = acctText.value,
                onValueChange = remember(acctText) { { value -> acctText.value = value } },
                modifier = Modifier
                    .clip(roundedShape)
                    .background(Color.White)
                    .border(1.dp, Color.Black, roundedShape)
                    .fillMaxWidth(),
                label = { Text("Account Number") },
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions
            )

            BasicSpacer(40)

            Button(
                onClick = {
                    focusManager.clearFocus()
                    if (acctText.value.isNotEmpty()) {
                        // Reject account IDs that are already in the list
                        if (model.accountsList.firstOrNull { it.accountID == acctText.value } != null) {
                            mAct.displayToast("Account ID already added")
                        } else {
                            // Navigation back to the list happens only when addAccount invokes
                            // this callback, so its timing is up to the view model.
                            model.addAccount(acctText.value) { toggleNavigation() }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp),
                shape = roundedShape,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0xFF192F50)
                )
            ) {
                Text("Add Account", color = Color.White)
            }

        } // end Column

    } // end NexAddScreen()


    @Composable
    private fun NexListScreen(model: NexBillPayViewModel, toggleNavigation: () -> Unit) {

        // This screen is composed only from the branch where accountsList is non-empty, so vScroll
        // is true whenever it is reached from there.
        val vScroll = model.accountsList.isNotEmpty()

        Column(
            modifier = Modifier
                .padding(12.dp)
                .then(
                    if (vScroll) Modifier.verticalScroll(rememberScrollState())
                    else Modifier
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { // Column

            // The Add Account button appears only in edit mode; pressing it sets navigation to 1,
            // which shows the form.
            AnimatedVisibility(visible = editFlag.value) {
                Column {
                    val roundedShape = RoundedCornerShape(14.dp)
                    Button(
                        onClick = { toggleNavigation() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 48.dp),
                        shape = roundedShape,
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFF192F50)
                        )
                    ) {
                        Text("Add Account", color = Color.White)
                    }

                    BasicSpacer(12)
                }
            }

            // Draws one card per account in list order, each followed by a 12-unit spacer.
            for (acct in model.accountsList) {

                NexCard(
                    account = acct,
                    editFlag = editFlag,
                    openURL = { TransactionCoordinator.getInstance().openLink(it ?: "") },
                    delete = { model.removeAccount(acct) },
                )

                BasicSpacer(12)
            }

            // Reads the stored biometric preference once per composition of this screen; a missing
            // or null value is treated as false. The switch writes each change back.
            val showBiometric = remember { mutableStateOf(TransactionCoordinator.getInstance().load("nexBillPay", "showBiometric") as Boolean? ?: false) }
            // The card is composed only when checkSupportForBiometric returns true, and it then
            // stays hidden unless edit mode is on.
            if (model.checkSupportForBiometric(mAct as ManifestActivity)) NexBillBiometricCard(showBiometric)

            BasicSpacer(10)

        } // end Column

    } // end NexListScreen()


    @Composable
    private fun NexBillBiometricCard(state: MutableState<Boolean>) {
        // The entire card animates in and out with editFlag, so outside edit mode it takes up no
        // space.
        AnimatedVisibility(visible = editFlag.value) {

            val roundedShape = RoundedCornerShape(14.dp)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = roundedShape,
                backgroundColor = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Require Biometric Login to access your accounts?",
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.fingerprint),
                            contentDescription = "Biometric Login",
                            colorFilter = ColorFilter.tint(Color.Black),
                            modifier = Modifier.size(35.dp)
                        )
                        Switch(
                            checked = state.value,
                            onCheckedChange = remember(state) { { checked -> state.value = checked; TransactionCoordinator.getInstance().cache("nexBillPay", "showBiometric", checked) } }
                        )
                    }

                }
            }
        }
    }

    /**
     * From the form, navigation returns to the list and false is returned. Otherwise back is
     * unsilenced, delegated to the activity, and true is returned. When the form is shown only
     * because the list is empty, navigation is still 0, so back leaves the screen.
     */
    override fun onBackPressed(): Boolean {
        return when (navigation.value) {
            1 -> {
                navigation.value =  0
                false
            }
            else -> {
                (mAct as ManifestActivity).setSilenceBack(false)
                mAct.onBackPressed()
                true
            }
        }
    }

    override fun onViewInflated() {
        // No Action Taken
    }

    override fun onClick(view: View) {
        // No Action Taken
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Resolves the theme's foregroundColor attribute (following references) and uses its data
        // as the default tint for the inflated menu icons.
        val typedValue = TypedValue()
        val theme = mAct.theme
        theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data
        MaterialMenuInflater.with(context).setDefaultColor(color).inflate(R.menu.menu_dynamic_water_calc, menu);

        // Keeps the inflated menu so it can be used after this callback returns.
        optionsMenu = menu

        // Each click toggles edit mode and retitles the item, showing "Done" while editing and
        // "Edit" otherwise. Returning true marks the click as handled.
        menu.findItem(R.id.menu_dynamic_water_calc_edit).setOnMenuItemClickListener {
            editFlag.value = !editFlag.value
            if (editFlag.value) menu.findItem(R.id.menu_dynamic_water_calc_edit).title = "Done"
            else menu.findItem(R.id.menu_dynamic_water_calc_edit).title = "Edit"
            true
        }
    }

}
