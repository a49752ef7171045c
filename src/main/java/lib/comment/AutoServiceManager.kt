package lib.comment

import android.content.Context
import java.util.ServiceLoader

/** A device identifier (OAID) provider that a channel build may ship. */
interface Identification {
    fun loadLibrary()
    fun getOaid(context: Context): String?
}

object AutoServiceManager {
    /** The provider registered under META-INF/services, or null when this build ships none. */
    fun getXinTongIdentification(): Identification? =
        ServiceLoader.load(Identification::class.java).firstOrNull()
}
