/*
 * Shows a camera scanner and routes the first decoded text to another page. On inflation the
 * fragment registers itself as an extra lifecycle delegate, so permission results reach
 * onPermissions. Scanning starts at once if camera permission is already held, or later when it is
 * granted. A decode vibrates the device, stops scanning and pops this fragment. The text then
 * opens through TransactionCoordinator when the "external" subtype is set, or in a new
 * WebviewFragment otherwise.
 */
package com.norvario.core.features.qr_reader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import de.klimek.scanner.ScannerView

/*
 * This page is the qr reader. It uses the ScannerView as its code reader.
 */

class QRReaderFragment : OCVFragment(), ExtraLifecycleDelegate {
    companion object {
        /**
         * Binds the fragment to the coordinator activity and stores the arguments under the "args"
         * key before it is shown.
         */
        fun newInstance(activity: CoordinatorActivity, args: OCVArgs): QRReaderFragment {
            val fragment = QRReaderFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onViewInflated, so it stays null until then and every use is null-safe.
     */
    var scanner: ScannerView? = null

    override fun setLayoutID() {
        layoutID = R.layout.qr_frag
    }

    override fun onViewInflated() {
        // Null when no "subtypes" argument is present, which sends decoded results down the
        // webview branch.
        val subtypes: ArrayList<String>? = arguments.get("subtypes") as ArrayList<String>?
        mAct.addExtraLifecycleDelegate(this)

        scanner = findViewById(R.id.scanner)
        // When this returns false, only the toast is shown here, and scanning starts later from
        // onPermissions if the camera grant arrives.
        val hasPermission = PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))
        if (hasPermission) {
            scanner?.startScanning()
        } else {
            mAct.displayToast("Please enable Camera permission to scan barcodes.")
        }
        // The callback receives the decoded text as `it`, which may be null.
        scanner?.setOnDecodedCallback {
            val vibrator: Vibrator
            // API 31 and above obtain the default vibrator through VibratorManager, while older
            // versions use the deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager: VibratorManager =
                        mAct.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager

                 vibrator =
                        vibratorManager.defaultVibrator

            } else {
                @Suppress("DEPRECATION")
                 vibrator =
                        mAct.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            vibrator.vibrate(100)

            // Scanning stops before navigation so a later decode cannot open a second page, and
            // the pop runs before the result page is pushed so that page replaces the reader.
            mAct.runOnUiThread {
                scanner?.stopScanning()

                FragmentCoordinator.getInstance().popBackStack()

                if (subtypes != null && subtypes.contains("external")) {
                    // A null result opens nothing in the external branch, but the webview branch
                    // still receives it as its link.
                    if (it != null) {
                        TransactionCoordinator.getInstance().openLink(it)
                    }
                } else
                    FragmentCoordinator.getInstance().newFragment(WebviewFragment.newInstance(OCVArgs(
                            SerialPair("title", "QR Result"),
                            SerialPair("link", it),
                            SerialPair("ads", extend),
                            SerialPair("extend", extend)
                    ), mAct))
            }
        }
    }

    override fun onPermissions(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only the first grant result is checked, and only a camera grant restarts scanning.
        if (requestCode == PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA) && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanner?.startScanning()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the lifecycle delegate added in onViewInflated, so the activity does not
        // keep calling back into a destroyed fragment, and releases the camera.
        mAct.removeDelegate(this)
        scanner?.stopScanning()
    }

    override fun onClick(view: View) {

    }
}
