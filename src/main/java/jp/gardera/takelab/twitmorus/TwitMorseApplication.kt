/*
 * Sets up app-wide services when the process starts. It initializes Fresco and asks Firebase for
 * the instance ID token in the background, then logs the token or a warning if the request fails.
 * It also keeps one analytics Tracker, which is created on first access and reused after that.
 */
package jp.gardera.takelab.twitmorus

import android.app.Application
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.iid.FirebaseInstanceId

class TwitMorseApplication : Application() {
    private var mTracker: Tracker? = null

    /**
     * The getter is synchronized, so concurrent first calls create only one Tracker. Every later
     * call returns the cached instance.
     */
    val defaultTracker: Tracker?
        @Synchronized get() {
        if (mTracker == null) {
            val analytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker("google-service.json")
        }
        return mTracker
    }

    override fun onCreate() {
        super.onCreate()
        // This runs before any activity is created, so views that load images through Fresco can
        // be used anywhere in the app.
        Fresco.initialize(this)

        // FCM token
        getFirebaseInstanceId()
    }

    private fun getFirebaseInstanceId() {
        val instance = FirebaseInstanceId.getInstance()
        // The listener runs once the token request finishes. On failure it logs a warning with the
        // exception and returns without reading a result.
        instance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(FIREBASE_TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new Instance ID token
            val token = task.result?.token
            // If the result is null, the token is null and the format argument is printed as
            // "null".
            val msg = getString(R.string.msg_token_fmt, token)
            Log.d(FIREBASE_TAG, msg)
        }
    }

    companion object {
        private const val FIREBASE_TAG = "FirebaseInstanceId"
    }
}
