/*
 * Runs the Twitter OAuth sign-in with Twitter4J. A button click first checks that a network is
 * connected, then startAuthorize fetches a request token in the background and opens its
 * authorization URL in a browser. When Twitter redirects to the callback URL, that intent arrives
 * in onNewIntent. The verifier from that intent is exchanged for an access token in a second
 * background task. On success the token is stored, MainActivity starts and this screen closes, so
 * the request token kept by the first step must still be held when the callback arrives.
 */
package jp.gardera.takelab.twitmorus.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TwitMorseApplication
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.auth.AccessToken
import twitter4j.auth.RequestToken

/**
 * Twitterの認証フロー（OAuth）を実装しているActivity
 */
class TwitterOAuthActivity : Activity() {

    /**
     * Created once in onCreate and shared by both background tasks, so the request token and the
     * access token come from the same Twitter4J instance.
     */
    private var mTwitter: Twitter? = null
    /**
     * Used twice: passed when requesting the token, and used as the prefix that marks an incoming
     * intent as the OAuth redirect.
     */
    private var mCallbackURL: String? = null
    /**
     * Written by the authorize task and read by the access-token task, so the exchange in
     * onNewIntent needs a request token fetched earlier by this same instance.
     */
    private var mRequestToken: RequestToken? = null

    // Google Analytics Tracker
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twitter_oauth)

        // The cast throws ClassCastException unless the manifest's application class is
        // TwitMorseApplication.
        val application = application as TwitMorseApplication
        mTracker = application.defaultTracker

        // init
        mCallbackURL = getString(R.string.twitter_callback_url)
        mTwitter = TwitterUtils(this).twitterInstance

        findViewById<View>(R.id.action_start_oauth).setOnClickListener {
            //check network status
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeInfo = cm.activeNetworkInfo
            // A null activeNetworkInfo means no default network, and that is treated the same as a
            // network that is not connected.
            if (activeInfo == null || !activeInfo.isConnected) {
                // no network
                val message = getString(R.string.no_network_message)
                showToast(message)
                return@setOnClickListener
            }

            // OAuthの処理を開始
            startAuthorize()
        }
    }

    override fun onResume() {
        super.onResume()
        // mTracker is assigned in onCreate, which always runs before onResume, so the non-null
        // assertion holds.
        mTracker!!.setScreenName("OAuthActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    private fun startAuthorize() {

        // Fetches the request token off the main thread and opens its authorization URL in a
        // browser. On TwitterException the result is null, so nothing opens and the failure
        // message is shown.
        object : AsyncTask<Void, Void, String?>() {

            override fun doInBackground(vararg params: Void?): String? {
                try {
                    // Runs on a worker thread because it is a network call.
                    mRequestToken = mTwitter!!.getOAuthRequestToken(mCallbackURL)
                    return mRequestToken!!.authorizationURL
                } catch (e: TwitterException) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(url: String?) {
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } else {
                    showToast("認証失敗。。。")
                }
            }
        }.execute()

    }

    override fun onNewIntent(intent: Intent?) {
        if (intent == null || intent.data == null) {
            return
        }
        if (intent.data.toString().startsWith(mCallbackURL!!)) {
            // This is null if the redirect has no oauth_verifier parameter, and it is handed to
            // the task as params[0].
            val verifier = intent.data!!.getQueryParameter("oauth_verifier")

            object : AsyncTask<String?, Void, AccessToken?>() {

                override fun doInBackground(vararg params: String?): AccessToken? {
                    try {
                        return mTwitter!!.getOAuthAccessToken(mRequestToken,
                            params[0])
                    } catch (e: TwitterException) {
                        e.printStackTrace()
                    }
                    return null
                }

                override fun onPostExecute(accessToken: AccessToken?) {
                    accessToken?.let {
                        showToast("認証成功！")
                        // google analytics
                        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Login")
                            .setAction("Login").build())
                        successOAuth(it)
                    } ?: let {
                        showToast("認証失敗。。。")
                        // google analytics
                        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Login")
                            .setAction("Failed").build())
                    }

                }
            }.execute(verifier)
        }
    }

    /**
     * 認証成功し、AccessTokenを保存してActivityを起動する。
     */
    private fun successOAuth(accessToken: AccessToken) {
        // The token is saved before MainActivity starts. finish removes this screen, so Back does
        // not return to sign-in.
        TwitterUtils(this).storeAccessToken(accessToken)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

}
