package mx.lanrilix.training.data

import android.content.Context
import java.util.UUID

/** A key made once per install and kept, which VN Admin binds an activation to. */
class InstallIdentity(context: Context) {
    private val preferences = context.getSharedPreferences("training_install", Context.MODE_PRIVATE)

    val value: String by lazy {
        synchronized(this) {
            preferences.getString("device_key", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("device_key", it).commit()
            }
        }
    }
}
