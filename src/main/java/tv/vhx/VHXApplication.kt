/*
 * Keeps the application as a static Context, set in onCreate, for reading string resources.
 */
package tv.vhx

import android.app.Application
import android.content.Context

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * The application context, set once the app is created.
         */
        lateinit var context: Context
            private set

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has set context.
         */
        fun getString(resId: Int): String = context.getString(resId)
    }
}
