/*
 * The host's part under Robolectric: Android creates the content providers of the manifest, among them
 * Firebase's FirebaseInitProvider, before Application.onCreate; Robolectric does not, so this shadow
 * initialises Firebase as that provider would and then runs the app's own onCreate.
 */
package jp.gardera.takelab.twitmorus

import com.google.firebase.FirebaseApp
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TwitMorseApplication::class)
class ShadowTwitMorseApplication : ShadowApplication() {
    @RealObject
    private lateinit var application: TwitMorseApplication

    @Implementation
    protected fun onCreate() {
        FirebaseApp.initializeApp(application)
        reflector(ApplicationReflector::class.java, application).onCreate()
    }

    @ForType(TwitMorseApplication::class)
    interface ApplicationReflector {
        @Direct
        fun onCreate()
    }
}
