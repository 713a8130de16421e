package com.norvario.core.features.nex_bill_pay

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.util.Pair
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** LOADING while the accounts are fetched, BIOMETRIC until the biometric login succeeds, then LOADED. */
enum class NexBillPayState { LOADING, BIOMETRIC, LOADED }

fun createNexBillPayViewModel(frag: NexBillPayFragment) =
    NexBillPayViewModel(frag.coordinatorAct as ManifestActivity, frag.arguments.get("url") as String)

/**
 * The accounts that the user added for the bill-pay backend at url. Their numbers are kept per url;
 * the accounts themselves are fetched anew each time the screen opens.
 */
class NexBillPayViewModel(private val act: ManifestActivity, private val url: String) : ViewModel() {
    private val state = mutableStateOf(NexBillPayState.LOADING)
    val uiState: State<NexBillPayState> = state
    val accountsList = mutableStateListOf<NexBillPayAccount>()
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(NexBillPayAccount::class.java)

    init {
        // The stored "showBiometric" choice holds the accounts back until the platform prompt succeeds.
        if (TransactionCoordinator.getInstance().load("nexBillPay", "showBiometric") == true && checkSupportForBiometric(act)) {
            state.value = NexBillPayState.BIOMETRIC
            BiometricPrompt.Builder(act).setTitle("Biometric Login")
                .setNegativeButton("Cancel", act.mainExecutor) { _, _ -> }.build()
                .authenticate(CancellationSignal(), act.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = loadAccounts()
                })
        } else loadAccounts()
    }

    private fun loadAccounts() {
        state.value = NexBillPayState.LOADING
        viewModelScope.launch {
            @Suppress("UNCHECKED_CAST")
            val ids = TransactionCoordinator.getInstance().load("nexBillPay", url) as List<String>? ?: emptyList()
            ids.forEach { id -> fetch(id)?.let { accountsList.add(it) } }
            state.value = NexBillPayState.LOADED
        }
    }

    /** Fetches the account and, once it is found, adds and keeps it, then calls onDone. */
    fun addAccount(id: String, onDone: () -> Unit) {
        viewModelScope.launch {
            fetch(id)?.let { accountsList.add(it); save(); onDone() }
        }
    }

    fun removeAccount(account: NexBillPayAccount) {
        accountsList.remove(account)
        save()
    }

    fun checkSupportForBiometric(act: ManifestActivity): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        act.getSystemService(BiometricManager::class.java).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    private fun save() = TransactionCoordinator.getInstance().cache("nexBillPay", url, ArrayList(accountsList.map { it.accountID }))

    /** The account with this number from the backend, or null, told to the user, when it has none. */
    private suspend fun fetch(id: String): NexBillPayAccount? = suspendCoroutine { continuation ->
        APICoordinator.getInstance().GET(url, object : ReturnDelegate<String>() {
            override fun receive(value: String) = continuation.resume(adapter.fromJson(value))
            override fun error(error: String) = continuation.resume(null)
        }, Pair("x-api-key", act.getString(R.string.aws_api_key)), arrayListOf(Pair("accountID", id)), null)
    } ?: null.also { act.displayToast("Account #$id could not be found") }
}
