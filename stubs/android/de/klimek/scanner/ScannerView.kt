// Stand-in for de.klimek.scanner's ScannerView, a camera code reader that no registry here serves.
// It stands for the camera device: a plain frame that shows whether it is scanning, and hands the
// decoded-text callback whatever text the device reads (a test gives it through decoded).
package de.klimek.scanner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class ScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun interface OnDecodedCallback {
        fun onDecoded(decodedData: String)
    }

    var isScanning = false
        private set

    private var callback: OnDecodedCallback? = null

    fun setOnDecodedCallback(callback: OnDecodedCallback) {
        this.callback = callback
    }

    fun startScanning() {
        isScanning = true
        setBackgroundColor(Color.DKGRAY)
    }

    fun stopScanning() {
        isScanning = false
        setBackgroundColor(Color.BLACK)
    }

    /** What the camera does on reading a code: hands its text on while scanning. */
    fun decoded(text: String) {
        if (isScanning) callback?.onDecoded(text)
    }
}
