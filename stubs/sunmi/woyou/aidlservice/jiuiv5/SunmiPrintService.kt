// Stand-in for a Sunmi terminal's print service (a device that is not here): a Binder that answers the two
// transactions the plugin sends, 12 (print a bitmap) and 13 (feed lines), and records what it was given.
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.Parcel

class SunmiPrintService : Binder() {
    val log = mutableListOf<String>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(DESCRIPTOR)
        when (code) {
            12 -> {
                val bitmap = if (data.readInt() != 0) Bitmap.CREATOR.createFromParcel(data) else null
                log += "bitmap ${bitmap?.width}x${bitmap?.height}"
            }
            13 -> log += "feed ${data.readInt()}"
            else -> return super.onTransact(code, data, reply, flags)
        }
        data.readStrongBinder()
        reply?.writeNoException()
        return true
    }

    companion object {
        const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"
    }
}
