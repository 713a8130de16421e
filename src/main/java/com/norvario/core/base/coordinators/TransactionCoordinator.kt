package com.norvario.core.base.coordinators

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.norvario.core.R
import com.norvario.core.components.ImagePickerView
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.CalendarItem
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.transactions.ReturnDelegate
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLEncoder

/**
 * Process-wide singleton bound to one activity. A createInstance call with another activity, such
 * as one recreated after a rotation, binds a new instance to it.
 */
class TransactionCoordinator private constructor(val activity: ManifestActivity) :
    ExtraLifecycleDelegate {

    companion object {
        private var instance: TransactionCoordinator? = null
        fun createInstance(activity: ManifestActivity) {
            if (instance?.activity != activity) {
                instance = TransactionCoordinator(activity)
            }
        }

        fun getInstance(): TransactionCoordinator {
            // Throws NullPointerException if createInstance has not been called first.
            return instance!!
        }

        const val CAMERA_REQUEST = 1
        const val GALLERY_REQUEST = 20
    }

    /**
     * Requests camera and storage permissions, then shows a dialog
     * where the user can pick an image to upload.
     * @param delegate The callback delegate; receives OCVImage when an image is selected
     */
    @Suppress("unused")
    fun askForImageUploadTake(delegate: ReturnDelegate<OCVImage>) {
        // Both permission requests are fired without waiting for an answer. The picker dialog
        // opens whatever the user decides.
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.READ_EXTERNAL_STORAGE))
        val picker = ImagePickerView(
            activity,
            delegate
        )
        OCVDialog.createDialog(activity, "Upload an Image", picker)
    }

    /**
     * Requests camera and storage permissions, then shows a dialog
     * where the user can take or pick a picture.
     * @param delegate The callback delegate; receives OCVImage when an image is selected
     */
    @Suppress("unused")
    fun askForImageTake(delegate: ReturnDelegate<OCVImage>) {
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.READ_EXTERNAL_STORAGE))
        val picker = ImagePickerView(
            activity,
            delegate
        )
        OCVDialog.createDialog(activity, "Take a picture", picker)
    }

    /**
     * The lifecycle hooks are no-ops. The boolean hooks return false, which reports the event as
     * not consumed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onNewIntent(intent: Intent) {}
    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    // MARK: - Caching

    /**
     * Caches data for later
     * @param header The data type ("WebPage", "Events", etc.)
     * @param name The data name ("HomePage", "EventList", etc.)
     * @param data The data itself
     * @return True if the data was saved
     */
    @Suppress("unused")
    fun cache(header: String?, name: String?, data: Any?): Boolean {
        // Get the package name
        val packageName: String = this.activity.getPackageName()

        // URL Encode both params, using "null" for missing ones
        var encodedHeader: String = header?.let { URLEncoder.encode(it) } ?: "null"

        // The filename joins the package and both encoded parts with "_". For example, package
        // "com.x", header "Events" and name "Event List" give "com.x_Events_Event+List". Encoding
        // turns a "/" into "%2F", so a part can never add a path segment.
        var encodedName: String = name?.let { URLEncoder.encode(it) } ?: "null"

        // Get the full filename
        @SuppressLint("DefaultLocale") val filename: String =
            packageName + "_" + encodedHeader + "_" + encodedName

        // Write the object
        try {
            // MODE_PRIVATE replaces any file already cached under the same header and name. If
            // data is not Serializable, writeObject throws, the exception is logged, and the
            // method returns false.
            activity.openFileOutput(filename, MODE_PRIVATE).use { fileOutputStream ->
                ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
                    objectOutputStream.writeObject(data)
                    // Returning from inside use still closes both streams before the method exits.
                    return true
                }
            }
        } catch (e: java.lang.Exception) {
            OCVLog.d(
                "OCV - Caching Error",
                "Caching error for $header $name"
            )
        }

        return false
    }

    /**
     * Retrieves the cache stored under the header and name provided
     * @param header The data type ("WebPage", "Events", etc.)
     * @param name The data name ("HomePage", "EventList", etc.)
     * @return The cached data, if it exists
     */
    @Suppress("unused")
    fun load(header: String?, name: String?): Any? {
        // Get the package name
        val packageName: String = this.activity.getPackageName()

        // URL Encode both params, using "null" for missing ones, as cache does
        val encodedHeader: String = header?.let { URLEncoder.encode(it) } ?: "null"
        val encodedName: String = name?.let { URLEncoder.encode(it) } ?: "null"

        // Get the full filename
        @SuppressLint("DefaultLocale") val filename: String =
            packageName + "_" + encodedHeader + "_" + encodedName

        // Load the object
        try {
            // A missing file throws FileNotFoundException, which is logged, and the method falls
            // through to null. So null means either nothing was cached or a null was cached.
            activity.openFileInput(filename).use { fileInputStream ->
                ObjectInputStream(fileInputStream).use { objectInputStream -> return objectInputStream.readObject() }
            }
        } catch (e: java.lang.Exception) {
            OCVLog.d(
                "OCV - Caching Error",
                "Couldn't read cache for " + encodedHeader + "_" + encodedName
            )
        }

        return null
    }

    // MARK: - Links

    /**
     * Sends a text message
     * @param message The message you would like to start your text with
     * @param numbers The phone numbers for the desired recipients
     */
    @Suppress("unused")
    fun sendTextMessage(message: String?, numbers: ArrayList<String>) {
        // Builds one "sms: " URI with recipients separated by ", ". For example, ["(555)
        // 123-4567", "555 987 6543"] gives "sms: 5551234567, 5559876543". An empty list leaves
        // just "sms: ".
        val phone = StringBuilder("sms: ")

        for (i in numbers.indices) {
            val cleanPhone: String = numbers[i]
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "")
            phone.append(cleanPhone)
            // The separator goes only between numbers, never after the last one.
            if (i != numbers.size - 1) {
                // not last element
                phone.append(", ")
            }
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(phone.toString()))
        // The "sms_body" extra pre-fills the message. A null message leaves the body empty.
        intent.putExtra("sms_body", message)
        activity.startActivity(intent)
    }

    /**
     * Calls the phone number passed in
     * Does not require Context
     * @param phoneNumber The phone number
     */
    fun call(phoneNumber: String) {
        val builder = AlertDialog.Builder(activity, R.style.OCVAlertDialog)
        builder.setTitle("Call $phoneNumber?")

        // The dialog is dismissed before dialing, so it does not stay on screen behind the call.
        builder.setPositiveButton("Call") { dialog: DialogInterface, _ ->
            dialog.dismiss()

            try {
                // The call is placed only if requestPermission reports the permission as granted.
                // Otherwise this tap does nothing.
                if (PermissionCoordinator.getInstance().requestPermission(
                        PermissionCoordinator.getRequestCode(Manifest.permission.CALL_PHONE)
                    )
                ) {
                    // Drops a leading "+1" and then removes parentheses and hyphens. For example,
                    // "+1(555)123-4567" becomes "5551234567". Spaces are kept.
                    val sanitizedPhoneNumber = if (phoneNumber.startsWith("+1"))
                        phoneNumber.substring(2) else
                        phoneNumber

                    val sanitized =
                        sanitizedPhoneNumber.replace("[()-]".toRegex(), "")

                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:$sanitized")
                    activity.startActivity(intent)
                }
            } catch (e: Exception) {
                OCVLog.d("OCV - Error", e.message)
            }
        }

        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _ -> dialog.cancel() }

        builder.show()
    }

    /**
     * Emails the address passed in
     * Does not require Context
     * @param email The email address
     */
    fun email(email: String) {
        try {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:$email")
            activity.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Send Email"
                )
            )
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    /**
     * Emails the address passed in with subject and body
     * Does not require Context
     * @param email The email address
     * @param subject Subject of the email message
     * @param message Body of the email message
     * @param cc Email addresses to CC the email to
     * @param emailBCC Email addresses to BCC the email to
     */
    @Suppress("unused")
    fun emailMessage(
        email: String,
        subject: String?,
        message: String?,
        cc: List<String?>?,
        emailBCC: List<String?>?
    ) {
        try {
            val uriText = ("mailto:$email" +
                    (cc?.let {
                        if (cc.size >= 2) "?cc=" + TextUtils.join(
                            ",",
                            cc
                        ) else "?cc=" + (it.firstOrNull() ?: "")
                    } ?: "?cc=") +
                    (emailBCC?.let {
                        if (emailBCC.size >= 2) "&bcc=" + TextUtils.join(
                            ",",
                            emailBCC
                        )
                        else "&bcc=" + (it.firstOrNull() ?: "")
                    } ?: "&bcc=") +
                    if (subject != null) "&subject=${Uri.encode(subject)}"
                    else "&subject=") +
                    if (message != null) "&body=${Uri.encode(message)}"
                    else "&body="

            val emailIntent: Intent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse(uriText)
            this.activity.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Send Email"
                )
            )
        } catch (e: java.lang.Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    /**
     * Shares the content passed in through a chooser
     * Does not require Context
     * @param content The Uri or content to share
     */
    fun share(content: String?) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, content)

            // The chooser is titled "Send Email" even though any app that accepts plain text can
            // receive the content.
            activity.startActivity(
                Intent.createChooser(
                    sharingIntent,
                    "Send Email"
                )
            )
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    /**
     * Opens the url passed in
     * @param url The url
     */
    fun openLink(url: String) {
        try {
            val completedURL =
                if (url.startsWith("http://") || url.startsWith("https://")) url else "http://" + url

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(completedURL))
            activity.startActivity(intent)
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    /**
     * Opens the address passed in
     * @param address The address
     */
    @Suppress("unused")
    fun getDirections(address: String?) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(address))
            )
            activity.startActivity(intent)
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    // MARK: - Calendar

    /**
     * Opens the calendar app to insert the event passed in
     * Does not require Context
     * @param item CalendarItem object to add to calendar
     */
    fun addCalendarEvent(item: CalendarItem) {
        val calIntent: Intent = Intent(Intent.ACTION_INSERT)
        calIntent.type = "vnd.android.cursor.item/event"
        calIntent.putExtra(CalendarContract.Events.TITLE, item.title)
        calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.address)
        calIntent.putExtra(
            CalendarContract.Events.DESCRIPTION,
            activity.escapeHtml(item.description)
        )

        // CalendarItem times are passed unchanged, with no seconds-to-milliseconds conversion.
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.startTime)
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endTime)

        activity.startActivity(calIntent)
    }

    /**
     * Opens the calendar app to insert the event passed in
     * Does not require Context
     * @param item OCVCalendarItem object to add to calendar
     * @param noTimes If true, no begin and end times are passed
     */
    fun addCalendarEvent(item: OCVCalendarItem, noTimes: Boolean) {
        val calIntent: Intent = Intent(Intent.ACTION_INSERT)
        calIntent.type = "vnd.android.cursor.item/event"

        calIntent.putExtra(CalendarContract.Events.TITLE, item.title)

        calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.address)
        calIntent.putExtra(
            CalendarContract.Events.DESCRIPTION,
            activity.escapeHtml(item.description)
        )

        // When noTimes is true, the calendar app chooses the times itself. Otherwise both raw
        // dates must be non-null or "!!" throws. For example, 1700000000 seconds becomes
        // 1700000000000 milliseconds.
        if (!noTimes) {
            // Raw dates are in seconds; the calendar expects milliseconds
            calIntent.putExtra(
                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                item.startDateRaw!! * 1000L
            )
            calIntent.putExtra(
                CalendarContract.EXTRA_EVENT_END_TIME,
                item.endDateRaw!! * 1000L
            )
        }

        activity.startActivity(calIntent)
    }

    // MARK: - Sharing

    /**
     * Shares the app link using an implicit sharing activity intent
     * Does not require Context
     */
    fun shareApp() {
        val shareIntent = Intent();
        shareIntent.action = Intent.ACTION_SEND;

        val name: String = activity.resources.getString(
            R.string.app_name
        )
        // The share link is built from the app_id string resource, so each build shares its own
        // page.
        val urlString = "https://apps.vendor.example/share/${activity.getString(
            R.string.app_id)}"

        val completion = String.format(
            "Check out the app, %s, on the Google Play Store or the App Store at %s",
            name,
            urlString
        )

        shareIntent.putExtra( Intent.EXTRA_TEXT, completion);
        shareIntent.type = "text/plain";
        activity.startActivity(shareIntent)
    }

    /**
     * Share a contact page
     * @param item The contact information to share
     */
    @Suppress("unused")
    fun shareContact(item: ContactEntry) {
        // Optional lines are skipped when their field is null or empty. The text always ends with
        // two newlines.
        var completion: String = "Contact Information for ${item.title}: \n"
        completion += if (!item.phone.isNullOrEmpty()) "\nMain Number: ${item.phone}"
        else ""
        completion += if (!item.secondary.isNullOrEmpty()) "\nSecondary Number: ${item.secondary}"
        else ""
        completion += if (!item.email.isNullOrEmpty()) "\nEmail: ${item.email}"
        else ""
        completion += if (!item.address.isNullOrEmpty()) "\nAddress: ${item.address}"
        else ""
        completion += if (!item.website.isNullOrEmpty()) "\nWebsite: ${item.website}"
        else ""
        completion += "\n\n"

        activity.share("Someone has sent you a contact!\n",completion)
    }

    /**
     * Add a contact to the phone
     * Does not require Context
     * @param item The contact information to add to the phone
     */
    fun addContact(item: ContactEntry) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, item.title)

        // Each optional field is added only if it is non-null and non-empty, so blank values never
        // reach the contacts editor.
        if (!item.jobTitle.isNullOrEmpty()) item.jobTitle?.let {
            intent.putExtra(
                ContactsContract.Intents.Insert.JOB_TITLE,
                it
            )
        }

        if (!item.phone.isNullOrEmpty()) item.phone?.let {
            intent.putExtra(
                ContactsContract.Intents.Insert.PHONE,
                it
            )
        }

        if (!item.secondary.isNullOrEmpty()) item.secondary?.let {
            intent.putExtra(
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                it
            )
        }

        if (!item.email.isNullOrEmpty()) item.email?.let {
            intent.putExtra(
                ContactsContract.Intents.Insert.EMAIL,
                it
            )
        }

        if (!item.address.isNullOrEmpty()) item.address?.let {
            intent.putExtra(
                ContactsContract.Intents.Insert.POSTAL,
                it
            )
        }

        // Request code 1 matches CAMERA_REQUEST. onActivityResult here ignores all results, so the
        // outcome of the insert is not read back.
        activity.startActivityForResult(intent, 1)
    }

    override fun onPermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
