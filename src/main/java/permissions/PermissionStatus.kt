package permissions

import android.content.Context

/** Runtime permission state, as [android.content.pm.PackageManager.PERMISSION_GRANTED] or PERMISSION_DENIED. */
object PermissionStatus {
    fun check(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
