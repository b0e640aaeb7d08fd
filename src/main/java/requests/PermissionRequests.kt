package requests

import android.app.Activity

/** Asks Android for runtime permissions; the answer comes to the activity's onRequestPermissionsResult. */
object PermissionRequests {
    fun request(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
