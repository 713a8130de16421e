/*
 * Shows a Compose screen that switches between a list of notes and an editor for one note. The
 * `adding` flag chooses which one is drawn. `optionsMenu` holds the menu resource that
 * onCreateOptionsMenu inflates, and navigateToAddScreen and navigateToNotesScreen change both
 * together and then invalidate the toolbar menu. Notes and the editor's text live in
 * NotesViewModel. Tapping a card copies the note into titleText, descText and editingCard, and the
 * save and delete menu items act on those values before returning to the list. `vm` is lateinit
 * and is assigned only inside setContent, so anything that reads it must run after the first
 * composition.
 */
package com.norvario.core.features.notes

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class NotesFragment : OCVFragment() {

    /**
     * Compose state, so assigning it recomposes the content and swaps between the editor and the
     * list.
     */
    private var adding by mutableStateOf(false)

    /**
     * Read only by onCreateOptionsMenu, so changing it does nothing visible until the menu is
     * invalidated and rebuilt.
     */
    private val optionsMenu: MutableState<Int> = mutableStateOf(R.menu.menu_notes_add)

    lateinit var vm: NotesViewModel

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            val fragment = NotesFragment()
            fragment.setCoordinatorAct(activity)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        // Without this the fragment never gets onCreateOptionsMenu, so the Add, Save and Delete
        // items would not appear.
        setHasOptionsMenu(true)

        val composeView = ComposeView(requireContext())
        // Loading starts before composition and is stopped inside setContent, once the view model
        // is available.
        mAct.startLoading()

        // Ties disposal of the composition to the lifecycle of the view tree, not to detachment
        // from the window.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            // Because of the fixed key and factory, later recompositions get the same
            // NotesViewModel back, so editor text and the editing card persist between the list
            // and the editor.
            vm = viewModel(
                key = "NotesFeature",
                factory = viewModelProviderFactoryOf { NotesViewModel() }
            )

            // Runs on every recomposition; repeated calls just stop an indicator that is already
            // stopped.
            mAct.stopLoading()
            // Collecting as state makes every new list from noteData recompose the screen.
            val notes = vm.noteData.collectAsState().value

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp)
                    // Only scroll when there are notes; the empty message stays centered
                    .then(
                        if (notes.isEmpty()) {
                            Modifier
                        } else {
                            Modifier.verticalScroll(rememberScrollState())
                        }
                    )
            ) {
                // Back handling is silenced each time the editor composes; onBackPressed lifts the
                // silence only once the user leaves from the list.
                if (adding) {
                    (mAct as ManifestActivity).setSilenceBack(true)

                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BasicSpacer(8)
                        TextField(
                            value = vm.titleText.value,
                            onValueChange = { vm.titleText.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Title") },
                            colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.White)
                        )
                        BasicSpacer()
                        // minLines of 35 keeps the description field tall even when it is empty,
                        // and the outer scroll handles overflow.
                        TextField(
                            value = vm.descText.value,
                            onValueChange = { vm.descText.value = it },
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(),
                            label = { Text("Description") },
                            minLines = 35,
                            colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.White)
                        )
                    }
                } else {
                    // The hint appears only in list mode with no notes, and the outer Column does
                    // not scroll in that case.
                    if (notes.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                modifier = Modifier,
                                text = "Tap \'Add\' to add a new Note",
                                fontSize = 20.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // Setting editingCard marks the editor as working on this saved note, so Save
                    // and Delete apply to it and not to a new one.
                    notes.forEach { item ->
                        NoteCardCompose(
                            title = item.title,
                            description = item.description,
                            lastEdited = item.editedTime,
                            onClick = {
                                vm.editingCard.value = item
                                vm.titleText.value = item.title
                                vm.descText.value = item.description
                                navigateToAddScreen()
                            }
                        )
                    }
                }
            }
        }

        return composeView
    }

    fun navigateToAddScreen() {
        adding = true
        optionsMenu.value = R.menu.menu_notes_save
        mAct.invalidateOptionsMenu()
    }

    private fun navigateToNotesScreen() {
        adding = false
        optionsMenu.value = R.menu.menu_notes_add
        mAct.invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Resolves the theme's foregroundColor attribute; the raw data is used as the icon tint,
        // so the attribute must resolve to a color value.
        val typedValue = TypedValue()
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data

        val materialMenuInflater = MaterialMenuInflater.with(
            context
        ).setDefaultColor(color)
        materialMenuInflater.inflate(optionsMenu.value, menu)
        // The ids looked up depend on which resource was inflated: menu_add exists only in the add
        // menu, while menu_delete and menu_save exist only in the save menu.
        if (optionsMenu.value == R.menu.menu_notes_add) {
            menu.findItem(R.id.menu_add).setOnMenuItemClickListener {
                navigateToAddScreen()
                true
            }
        } else {
            menu.findItem(R.id.menu_delete).setOnMenuItemClickListener {
                // Only a saved note is deleted; for a new draft, Delete just clears the fields and
                // returns to the list.
                if (vm.editingCard.value != null) {
                    vm.deleteNote()
                }
                vm.editingCard.value = null
                vm.titleText.value = ""
                vm.descText.value = ""
                navigateToNotesScreen()
                true
            }

            menu.findItem(R.id.menu_save).setOnMenuItemClickListener {
                // Saving is refused only when both fields are empty; a title alone or a
                // description alone is enough, for example a title "Groceries" with an empty
                // description is saved.
                if (vm.titleText.value.isEmpty() && vm.descText.value.isEmpty()) {
                    mAct.displayToast("Please add a title or a description to save the note")
                } else {
                    // editingCard is cleared after saving, so a later Add starts a new note
                    // instead of editing this one again.
                    vm.saveNote()
                    vm.editingCard.value = null
                    navigateToNotesScreen()
                }
                true
            }
        }
    }

    /**
     * Back while editing returns to the list and returns false, so the activity's silenced
     * back handling stays in place; the second back press leaves the fragment and lifts the
     * silence before passing back to the activity. Leaving the edit of a saved note drops that
     * note from the editor, so the next Add starts blank; a new note's draft stays.
     */
    override fun onBackPressed(): Boolean {
        return if (adding) {
            if (vm.editingCard.value != null) {
                vm.editingCard.value = null
                vm.titleText.value = ""
                vm.descText.value = ""
            }
            navigateToNotesScreen()
            false
        } else {
            (mAct as ManifestActivity).setSilenceBack(false)
            // Returns true after handing the press to the activity, once the silence has been
            // lifted, so the normal back behaviour runs.
            mAct.onBackPressed()
            true
        }
    }
}
