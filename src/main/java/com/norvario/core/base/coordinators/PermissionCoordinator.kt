package com.norvario.core.base.coordinators

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvario.core.base.CoordinatorActivity

/**
 * Asks for the runtime permissions that the app uses. The request code of a permission is its
 * place in PERMISSIONS; the answer reaches the ExtraLifecycleDelegates through onPermissions.
 */
class PermissionCoordinator private constructor() {
    private val asked = HashSet<Int>()

    /** The activity that asks; a new one may ask again. */
    var activity: CoordinatorActivity? = null
        set(value) {
            field = value
            asked.clear()
        }

    companion object {
        private val PERMISSIONS = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
        )
        private val instance = PermissionCoordinator()

        @JvmStatic
        fun getInstance(): PermissionCoordinator = instance

        @JvmStatic
        fun getRequestCode(permission: String): Int = PERMISSIONS.indexOf(permission)
    }

    /**
     * @return true when the permission is held; otherwise asks for it, once per activity, and returns false
     */
    fun requestPermission(code: Int): Boolean {
        if (isGranted(code)) return true
        if (asked.add(code)) ask(code)
        return false
    }

    /**
     * Like requestPermission, but asks again each time the permission is not held.
     */
    fun requestPermissionWithForce(code: Int): Boolean {
        if (isGranted(code)) return true
        ask(code)
        return false
    }

    private fun isGranted(code: Int) =
        ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[code]) == PackageManager.PERMISSION_GRANTED

    private fun ask(code: Int) = ActivityCompat.requestPermissions(activity!!, arrayOf(PERMISSIONS[code]), code)
}
