/*
 * Runs the bill pay screens against the stub backend: adding, paying, editing and removing
 * accounts, accounts kept apart per bill URL, and a biometric lock on the list. add() types an
 * account number and taps Add Account; toggleEdit() taps the Edit or Done menu item and returns
 * its new title. Accounts outlive relaunches, so each test re-opens the app to check what was
 * stored.
 */
package com.norvario.core.features.nex_bill_pay

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.net.Socket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class NexBillPayTest {
    private fun launch(): ManifestActivity = TestApp.launch().get()

    private fun add(activity: ManifestActivity, number: String) {
        TestApp.type(activity, "Account Number", number)
        TestApp.click(activity, "Add Account")
    }

    /** Taps Edit or Done in the menu; returns the item's new title. */
    private fun toggleEdit(): String {
        // The cast assumes bill pay is the current screen.
        val menu = (FragmentCoordinator.getInstance().currentFragment() as NexBillPayFragment).optionsMenu
        menu.performIdentifierAction(R.id.menu_dynamic_water_calc_edit, 0)
        TestApp.idle()
        return menu.findItem(R.id.menu_dynamic_water_calc_edit).title.toString()
    }

    @Test
    fun addsAnAccountKeepsItPerUrlAndPaysIt() {
        var activity = launch()
        TestApp.click(activity, "Water Bill")
        add(activity, "")
        // An empty number is ignored with no toast at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        add(activity, "999")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == "Account #999 could not be found" }
        add(activity, "100200")
        TestApp.waitFor { "Account #: 100200" in TestApp.texts(activity) }
        // A found account shows its holder, amounts and dates.
        assertTrue(TestApp.texts(activity).containsAll(listOf("Jordan Lee", "$42.50 on 11/14/2026", "$38.20", "12/20/2026")))
        TestApp.click(activity, "Pay Now")
        // Pay Now opens a pay page whose path ends in the account number.
        assertEquals("https://billpay.norvario.example/pay/water/100200", shadowOf(activity).nextStartedActivity.dataString)

        activity = launch()
        // A request left unfinished holds the stub backend, which answers one at a time, while the
        // accounts load; the spinner's frames then wait for the clock.
        ShadowChoreographer.setPaused(true)
        val backend = URI(activity.getString(R.string.backend_url))
        Socket(backend.host, backend.port).use { stall ->
            stall.getOutputStream().write("GET / HTTP/1.1\r\n".toByteArray())
            // The pause gives the backend time to take the stalled request before the screen asks
            // for accounts.
            Thread.sleep(200)
            TestApp.click(activity, "Water Bill")
            assertTrue("Loading, please wait..." in TestApp.texts(activity))
        }
        TestApp.waitFor { "Account #: 100200" in TestApp.texts(activity) }
        activity.onBackPressed()
        TestApp.idle()
        TestApp.click(activity, "Electric Bill")
        // Electric Bill asks for an account number instead of showing the water account, so
        // accounts are kept per URL.
        TestApp.waitFor { "Your Account #" in TestApp.texts(activity) }
    }

    @Test
    fun editModeAddsAndRemovesAccounts() {
        var activity = launch()
        // Biometrics are made unavailable, which is why the biometric switch never shows in this
        // test.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        TestApp.click(activity, "Water Bill")
        add(activity, "100200")
        TestApp.waitFor { "Account #: 100200" in TestApp.texts(activity) }
        // With an account on hand Add Account is hidden until edit mode.
        assertFalse("Add Account" in TestApp.texts(activity))
        assertEquals("Done", toggleEdit())
        TestApp.click(activity, "Add Account")
        add(activity, "100200")
        // Adding the same number twice is refused.
        assertEquals("Account ID already added", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        TestApp.idle()
        assertTrue("Account #: 100200" in TestApp.texts(activity))
        assertFalse("Require Biometric Login to access your accounts?" in TestApp.texts(activity))
        // The first clickable node with no text of its own is taken as the remove control.
        TestApp.nodes(activity).first { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        TestApp.idle()
        // With its only account removed, the screen asks for an account number again.
        assertTrue("Your Account #" in TestApp.texts(activity))
        activity = launch()
        TestApp.click(activity, "Water Bill")
        // After a relaunch the list is still empty, so the removal was stored.
        TestApp.waitFor { "Your Account #" in TestApp.texts(activity) }
    }

    @Test
    fun biometricLoginHoldsTheAccountsBackUntilItSucceeds() {
        var activity = launch()
        TestApp.click(activity, "Water Bill")
        add(activity, "100200")
        TestApp.waitFor { "Account #: 100200" in TestApp.texts(activity) }
        assertFalse("Require Biometric Login to access your accounts?" in TestApp.texts(activity))
        toggleEdit()
        // The biometric switch shows only in edit mode.
        assertTrue("Require Biometric Login to access your accounts?" in TestApp.texts(activity))

        TestApp.nodes(activity).first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        TestApp.idle()
        activity = launch()
        TestApp.click(activity, "Water Bill")
        // With the lock on, a relaunch shows nothing until the prompt succeeds.
        assertTrue(TestApp.texts(activity).isEmpty())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestApp.waitFor { "Account #: 100200" in TestApp.texts(activity) }
    }
}
