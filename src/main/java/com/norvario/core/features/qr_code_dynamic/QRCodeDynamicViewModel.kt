/*
 * Drives a dynamic QR form screen. It loads form fields from a remote feed, turns the user's
 * entries into a JSON list of title/value pairs, and draws that list as a QR bitmap. It also scans
 * such codes back into saved profiles and exports those profiles as a shared CSV file. The UI
 * observes the Compose state fields. qrString and profilesList are persisted through
 * TransactionCoordinator under keys scoped by feedURL, so they come back when the view model is
 * recreated for the same feed.
 */
package com.norvario.core.features.qr_code_dynamic

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import de.klimek.scanner.ScannerView
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileWriter
import java.io.Serializable

/**
 * arguments must contain a String under "url", or the init block throws; mAct supplies the context
 * for files, dialogs, toasts and intents.
 */
class QRCodeDynamicViewModel(var mAct: ManifestActivity, val arguments: Map<String, Serializable>?): ViewModel() {
    val feedURL: String

    /**
     * Holds one entry per supported feed field, in feed order; each stringValue starts as "" and
     * is edited by the UI.
     */
    val formValues = mutableStateListOf<QRCodeFormObject>()

    var loading: MutableState<Boolean> = mutableStateOf(true)
    var nav: MutableState<Int> = mutableStateOf(0)
    var manualEntryFlag: MutableState<Boolean> = mutableStateOf(false)
    var editFlag: MutableState<Boolean> = mutableStateOf(false)

    var qrBitmap: MutableState<Bitmap?> = mutableStateOf(null)
    var qrString: MutableState<String?> = mutableStateOf(null)

    /**
     * Each inner list is one scanned profile of key/value pairs, appended in scan order.
     */
    val profilesList = mutableStateListOf<List<QRCodeSavedFormItemValue>>()

    init {
        //Extract URL for loading form feed
        feedURL = arguments?.get("url") as String
        // parseFormFeed only launches a coroutine, so the two cache loads below run first and a
        // cached QR code can show before the fields arrive.
        parseFormFeed(feedURL)
        loadQRCode()
        loadProfilesCache()
    }

    private fun parseFormFeed(feedURL: String) {
        viewModelScope.launch {
            // A failed request, or a feed URL without "/public/", leaves the form without fields.
            try {
                val root = feedURL.substring(0, feedURL.indexOf("/public/"))
                val api = APICoordinator.createAPI(root + "/public/")
                val feedID = feedURL.split("/public/")[1]
                val configFeed = api.getForm(feedID)

                // A feed with null sections yields no fields rather than failing.
                val formItems = configFeed.sections?.flatMap { it.fields } ?: emptyList()

                for(item in formItems){
                    if(validQRFormType(item.type)) {
                        formValues.add(QRCodeFormObject(item, mutableStateOf("")))
                    }
                }
            } catch (e: Exception) {
            }
            //Mark Loading False
            loading.value = false
        }
    }

    /**
     * Builds a reflection-based Moshi adapter on each call; malformed JSON throws, so the scanner
     * wraps the call in runCatching.
     */
    fun getQRCode(json: String): List<QRCodeSavedFormItemValue>? {
        val type = Types.newParameterizedType(List::class.java, QRCodeSavedFormItemValue::class.java)
        val qrCodeAdapter = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter<List<QRCodeSavedFormItemValue>>(type)

        return qrCodeAdapter.fromJson(json)
    }

    /**
     * With fields Name="Ann" and Age="", this yields a list of two objects,
     * {"key":"Name","value":"Ann"} and {"key":"Age","value":""}. No fields gives "[]", which is
     * still encoded and cached.
     */
    fun generateJSONForQR() {
        var jsonToParse = "["
        var index = 0
        // Title and value are written as JSON strings, so a quote or backslash in either stays
        // readable by getQRCode.
        val stringAdapter = Moshi.Builder().build().adapter(String::class.java)
        for(item in formValues) {
            jsonToParse += """{
                    "key": ${stringAdapter.toJson(item.formItem.title)},
                    "value": ${stringAdapter.toJson(item.stringValue.value)}
                }""".trimIndent()

            // A comma is written after every item but the last, so the list stays valid JSON.
            if(index < formValues.size - 1)
                jsonToParse += ","

            index += 1
        }
        jsonToParse += "]"
        // Must be set before updateQRCode, because its cacheQRCode call stores qrString.value, not
        // the string passed in.
        qrString.value = jsonToParse
        updateQRCode(jsonToParse)
    }

    private fun updateQRCode(qrStr: String, qrCodeSize: Int = 512) {
        cacheQRCode() //Cache QRCode here regardless of purpose (saved or unsaved by user).
        val writer = QRCodeWriter()
        val matrix: BitMatrix = writer.encode(qrStr, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize)
        val width: Int = matrix.width
        val height: Int = matrix.height
        // RGB_565 is enough because only black and white pixels are written.
        val newQRBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                newQRBitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        qrBitmap.value = newQRBitmap
    }

    fun exportCSV() {
        //Collect column headers, ignoring case
        val columnHeaders = mutableListOf<String>()
        for(profile in profilesList) {
            for(item in profile) {
                // Headers are deduplicated ignoring case, and the first spelling seen is kept. For
                // example, profiles keyed "Name" and then "name" share one "Name" column.
                if(!columnHeaders.map { it.lowercase() }.contains(item.key.lowercase())) {
                    columnHeaders.add(item.key)
                }
            }
        }
        //Transcribe header
        var csvContents = ""
        for(item in columnHeaders) {
            // Each header is written as a cell, the same way as the values below it.
            csvContents += delimitForCSV(item)
        }
        csvContents += "\n"

        //Transcribe contents
        for(profile in profilesList) {
            for(header in columnHeaders) {
                // Each cell is matched to its column ignoring case. A missing key or a null value
                // becomes an empty cell, so every row has one cell per header.
                val index = profile.indexOfFirst { it.key.lowercase() == header.lowercase() }
                val value = if(index == -1) "" else profile[index].value ?: ""
                csvContents += delimitForCSV(value)
            }
            csvContents += "\n"
        }

        // The file is named after the "title" argument, or the default name when there is none, so
        // each export overwrites the previous file. The !! throws if external storage is
        // unavailable.
        val csvOutputFile = "${mAct.baseContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath}${File.separator}${arguments?.get("title") ?: "Exported_Dynamic_QR_Scan_Database"}.csv"
        val fileWriter = FileWriter(File(csvOutputFile))
        fileWriter.append(csvContents)
        fileWriter.flush()
        fileWriter.close()

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(mAct, mAct.packageName + ".provider", File(csvOutputFile)))
            putExtra(Intent.EXTRA_SUBJECT, "Sharing File...")
            putExtra(Intent.EXTRA_TEXT, "Sharing File...")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        mAct.startActivity(Intent.createChooser(shareIntent, "Share File"))
    }

    /**
     * For the text say "hi", ok the result is "say ""hi"", ok" followed by a comma. Because every
     * cell ends with a comma, each row ends with a comma before its newline.
     */
    private fun delimitForCSV(text: String): String {
        // Newlines become spaces so one profile always stays on one CSV row; a value with a comma
        // is wrapped in quotes, with its own quotes doubled, and each cell ends with a comma.
        var value = text.replace("\n", " ")
        if (value.contains(","))
            value = "\"${value.replace("\"", "\"\"")}\""
        return "$value,"
    }

    fun cacheQRCode() {
        // Stores the current qrString under the feed URL; a null string is cached as it is.
        TransactionCoordinator.getInstance().cache("QRDynamicDatabaseQRProfile", feedURL, qrString.value)
    }

    fun loadQRCode() {
        // A cached empty string is kept in qrString but draws no bitmap.
        qrString.value = TransactionCoordinator.getInstance().load("QRDynamicDatabaseQRProfile", feedURL) as String?
        qrString.value?.let {
            if(it.isNotEmpty()) {
                updateQRCode(it)
            }
        }
    }

    fun cacheProfiles() {
        // Copied into an ArrayList so the cache holds a plain list rather than the Compose state
        // list.
        TransactionCoordinator.getInstance().cache("QRDynamicDatabaseSavedProfiles", feedURL, ArrayList(profilesList))
    }

    private fun loadProfilesCache() {
        (TransactionCoordinator.getInstance().load("QRDynamicDatabaseSavedProfiles", feedURL) as List<List<QRCodeSavedFormItemValue>>?)?.let {
            if(it.isNotEmpty()) {
                profilesList.addAll(it)
            }
        }
    }

    fun openQRScanner() {
        // The camera dialog opens only when this call returns true; otherwise the user only gets a
        // toast.
        if(PermissionCoordinator.getInstance().requestPermissionWithForce(
                PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA)
            )
        ) {
            val dialog = Dialog(mAct, R.style.OCVAlertDialog)
            val scannerLayout = scannerView()
            scannerLayout.findViewById<View>(R.id.qr_scanner_dismiss).setOnClickListener { dialog.dismiss() }
            scannerLayout.findViewById<CardView>(R.id.qr_scanner_container).setCardBackgroundColor(mAct.appColor)
            scannerLayout.findViewById<TextView>(R.id.qr_scanner_header).setTextColor(Color.parseColor(mAct.contrastColorHex))
            val scannerSubview: ScannerView = scannerLayout.findViewById(R.id.qr_scanner_camera)
            dialog.setContentView(scannerLayout)
            dialog.show()
            // The dialog is dismissed on the first decode, so each dialog adds at most one
            // profile.
            scannerSubview.setOnDecodedCallback {
                mAct.displayToast("Scan Successful, Adding Profile to Database")
                dialog.dismiss()
                // Scanned text is parsed as the JSON list built by generateJSONForQR; text that is
                // not such a list counts as empty, and empty profiles are ignored so blank rows
                // are never stored or cached.
                val qrProfile: List<QRCodeSavedFormItemValue> = runCatching { getQRCode(it) }.getOrNull() ?: emptyList()
                if (qrProfile.isNotEmpty()) {
                    profilesList.add(qrProfile)
                    cacheProfiles()
                }

            }
            scannerSubview.startScanning()
        } else {
            mAct.displayToast("Please enable Camera permission to scan codes.")
        }
    }

    private fun scannerView(): View {
        val layoutInflater = LayoutInflater.from(mAct)
        return layoutInflater.inflate(R.layout.qr_code_scanner_no_code, null, false)
    }

    /**
     * A field counts as required unless optional is exactly 1. For example, empty required fields
     * "Name" and "Email" give the toast "Field(s) Name Email are required" and return true.
     */
    fun hasErrors(): Boolean {
        val missingFields = mutableListOf<String>()
        for(field in formValues) {
            if(field.formItem.optional != 1 && field.stringValue.value.isEmpty()) {
                missingFields.add(field.formItem.title)
            }
        }

        return if(missingFields.isNotEmpty()) {
            var errorMessage = "Field(s) "
            for(error in missingFields) {
                errorMessage += "$error "
            }
            errorMessage += "are required"
            // Posted to the UI thread so hasErrors can be called from a background thread.
            mAct.runOnUiThread { mAct.displayToast(errorMessage) }
            true
        } else {
            false
        }
    }

    /**
     * Decides which feed field types get an input in parseFormFeed; types 0–4, 7 and 8 are
     * accepted.
     */
    fun validQRFormType(formType: Int): Boolean {

        //Form item types that can be stored in a QR code
        return when(formType) {
            0, 1, 2, 3, 4,
            7, 8 -> true
            else -> false
        }
    }
}
