/*
 * Gates the app's entry screen on two checks, network connectivity and then a stored Twitter
 * access token, and sends the user to NoNetworkActivity or TwitterOAuthActivity when either fails.
 * When both pass, it builds a tabbed ViewPager of fragments, a navigation drawer with the
 * account's name and image, two banner ads, and analytics screen-view reporting.
 * setUpDefaultTwitterAccount must run before setUpNavigationDrawer, because the drawer uses
 * mTwitter and mViewPager, which it assigns. Tab indices 0 to 3 are shared by the drawer menu,
 * onActivityResult and onPageSelected.
 */
package jp.gardera.takelab.twitmorus.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.builders.Actions
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TwitMorseApplication
import jp.gardera.takelab.twitmorus.adapter.SectionsPagerAdapter
import jp.gardera.takelab.twitmorus.fragment.BaseTimeLineFragment
import jp.gardera.takelab.twitmorus.fragment.HelpFragment
import jp.gardera.takelab.twitmorus.fragment.MentionsFragment
import jp.gardera.takelab.twitmorus.fragment.MorseTweetFragment
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import twitter4j.Twitter
import twitter4j.TwitterException
import java.util.concurrent.TimeoutException

class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    /**
     * Assigned in onStart from the layout that setUpDefaultTwitterAccount inflates, so it exists
     * only on the authorized path.
     */
    private lateinit var mAdViewMain: AdView
    private lateinit var mAdViewNavigation: AdView

    /*
     * Current twitter screen name
     */
    var mScreenName = ""
    /*
     * Current twitter profile image
     */
    var mProfileImageUrl = ""
    /*
     * The pager adapter holding the main fragments
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * The [ViewPager] that will host the section contents.
     */
    private var mViewPager: ViewPager? = null

    /*
     * The id of app twitter account
     */
    var mId = Long.MIN_VALUE

    /*
     * The twitter instance of this app
     */
    lateinit var mTwitter: Twitter
    /*
     * The screen drawer layout
     */
    private lateinit var drawerLayout: DrawerLayout
    /*
     * The analytics tracker which will track screen views
     */
    private var mTracker: Tracker? = null

    /*
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checks connectivity before anything else, because every later step talks to Twitter or
        // the ad and analytics services.
        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected == true
        // mTracker is assigned only inside this branch, and onPageSelected dereferences it with
        // !!, so page callbacks depend on this path having run.
        if (isConnected) {
            val application = application as TwitMorseApplication
            mTracker = application.defaultTracker
            // Check activity whether authorized or not
            // If app not authorized yet
            if (!TwitterUtils(this.applicationContext).hasAccessToken()) {
                // With no stored token, OAuth runs first, and finish() removes this activity so
                // Back does not return to an empty screen.
                val intent = Intent(this, TwitterOAuthActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // Initialize ads and set up the main screen
                MobileAds.initialize(this)
                // Inflates the layout and wires the pager and drawer; the other methods that look
                // up views rely on this having run.
                setUpDefaultTwitterAccount()
            }
        } else {
            // With no network, NoNetworkActivity replaces this one and the Twitter setup is
            // skipped.
            val intent = Intent(this, NoNetworkActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Called on start.
     */
    override fun onStart() {
        super.onStart()
        // Registers the view action built by the action getter, so app indexing records this
        // screen each time it starts.
        FirebaseAppIndex.getInstance().update()
        FirebaseUserActions.getInstance().start(action)
        try {
            // Looks up the ad view in activity_main, which only setUpDefaultTwitterAccount sets as
            // the content view.
            mAdViewMain = findViewById<AdView>(R.id.ad_view_on_main)
            val adRequest = AdRequest.Builder()
                .build()

            mAdViewMain.loadAd(adRequest)
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the floating button starts TweetActivity for a result; the drawer's tweet item uses
        // plain startActivity, so a tweet sent from there triggers no refresh here.
        if (requestCode == TWEET_ACTIVITY && resultCode == RESULT_OK) {
            mViewPager!!.setCurrentItem(0)
            // Jumps to the first tab, then refreshes whichever fragment type sits at position 0,
            // using that type's own reload method.
            val page = mSectionsPagerAdapter!!.findFragmentByPosition(mViewPager!!, 0)
            if (page is BaseTimeLineFragment) {
                page.reloadTimeLine()
            } else if (page is MentionsFragment) {
                page.getMentionsTweet()
            } else if (page is MorseTweetFragment) {
                page.getMorseTweet()
            } else if (page is HelpFragment) {
                page.onAttach(applicationContext)
            }
        }
    }

    /**
     * Set up app.
     */
    private fun setUpDefaultTwitterAccount() {
        setContentView(R.layout.activity_main)
        // The client built here is shared with setUpNavigationDrawer's background lookup and is
        // publicly readable as mTwitter.
        mTwitter = TwitterUtils(this).getTwitterInstance()
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // Uses request code TWEET_ACTIVITY so onActivityResult can tell a finished tweet apart
        // from other results.
        fab.setOnClickListener {
            val intent = Intent(applicationContext, TweetActivity::class.java)
            startActivityForResult(intent, TWEET_ACTIVITY)
        }
        // Create the adapter that will return a fragment for each of the main
        // sections of the app.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container)
        mViewPager!!.adapter = mSectionsPagerAdapter
        mViewPager!!.addOnPageChangeListener(this)
        tabLayout.setupWithViewPager(mViewPager)
        // Tab indices 0 to 3 are used in this class, so a limit of 3 keeps every one of them alive
        // from any position and avoids recreating fragments on tab switches.
        mViewPager!!.offscreenPageLimit = OFF_SCREEN_PAGE_LIMIT
        setUpNavigationDrawer()
    }

    /**
     * Set up navigation drawer.
     */
    private fun setUpNavigationDrawer() {
        // Views are looked up once here and captured by the coroutine and listeners below.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val mainTwitterAccount = findViewById<TextView>(R.id.mainTwitterAccount)
        val accountProfileImageView =
            findViewById<SimpleDraweeView>(R.id.current_twitter_account_image_view)
        // admob
        try {
            mAdViewNavigation = findViewById<AdView>(R.id.ad_view_on_drawer)
            val adRequest = AdRequest.Builder()
                .build()
            mAdViewNavigation.loadAd(adRequest)
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }

        // Create drawer navigation
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The overridden callbacks only delegate to the superclass; the toggle syncs the toolbar's
        // hamburger icon with the drawer state.
        val drawerToggle: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
            ) {
                /** Called when a drawer has settled in a completely closed state.  */
                override fun onDrawerClosed(view: View) {
                    super.onDrawerClosed(view)
                }

                /** Called when a drawer has settled in a completely open state.  */
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                }
            }
        // Starts on the main thread so the views can be updated after the network work finishes.
        GlobalScope.launch(Dispatchers.Main) {
            // The Twitter calls block on the network, so they run on the Default dispatcher;
            // showUser needs mId, so the id is fetched before the user lookup.
            val function = async(Dispatchers.Default) {
                try {
                    mScreenName = mTwitter.screenName
                    mId = mTwitter.id
                    val userInfo = mTwitter.showUser(mId)
                    mProfileImageUrl = userInfo.profileImageURLHttps
                } catch (te: TwitterException) {
                    te.printStackTrace()
                }
            }
            // Suspends without blocking the UI. If a TwitterException was caught, the fields keep
            // their earlier values, and those values are what get displayed.
            function.await()
            mainTwitterAccount.text = mScreenName
            accountProfileImageView.setImageURI(mProfileImageUrl)
        }

        drawerToggle.isDrawerIndicatorEnabled = true
        drawerLayout.addDrawerListener(drawerToggle)
        // Must follow addDrawerListener so the indicator matches the drawer's current open or
        // closed state.
        drawerToggle.syncState()

        // Setup drawer view
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        navigationView.setNavigationItemSelectedListener(
            object : NavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                    // Marks the items that switch tabs; only those close the drawer, while the
                    // tweet, logout and unknown items do not.
                    var isViewPager = false
                    when (menuItem.itemId) {
                        R.id.menu_tweet -> {
                            val intent = Intent(this@MainActivity, TweetActivity::class.java)
                            startActivity(intent)
                        }
                        R.id.menu_help -> {
                            // Index 3 is reported as the help screen in onPageSelected, and
                            // indices 1 and 2 below map to morse and mentions the same way.
                            mViewPager!!.currentItem = 3
                            isViewPager = true
                        }
                        R.id.menu_morsetweet -> {
                            mViewPager!!.currentItem = 1
                            isViewPager = true
                        }
                        R.id.menu_mentions -> {
                            mViewPager!!.currentItem = 2
                            isViewPager = true
                        }
                        R.id.menu_logout -> {
                            // The token is reset before OAuth starts, so the next onCreate's
                            // hasAccessToken check routes through login again; finish() drops this
                            // activity from the back stack.
                            TwitterUtils(applicationContext).refreshAccessToken()
                            val intent =
                                Intent(this@MainActivity, TwitterOAuthActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else -> return false
                    }
                    // Returning false for unknown ids, as the else branch does, tells
                    // NavigationView the item was not handled.
                    if (isViewPager) {
                        drawerLayout.closeDrawers()
                    }
                    return true
                }
            })
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Each tab index sets a named screen on the tracker and then sends a screen-view hit; the name
     * must be set before send, or the hit reports the previous screen.
     */
    override fun onPageSelected(position: Int) {
        when(position) {
            0 -> {
                mTracker!!.setScreenName(application.applicationContext.getString(R.string.home))
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
            }
            1 -> {
                mTracker!!.setScreenName(application.applicationContext.getString(R.string.morse))
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
            }
            2 -> {
                mTracker!!.setScreenName(application.applicationContext.getString(R.string.mentions))
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
            }
            3 -> {
                mTracker!!.setScreenName(application.applicationContext.getString(R.string.help))
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
            }
            else -> {
                // Positions outside 0 to 3 still send a hit, under a fixed fallback name.
                mTracker!!.setScreenName("unknown screen")
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
    /**
     * Computed on each access; it describes a view of this screen keyed by package name and the
     * class's simple name, for example MainActivity.
     */
    private val action: Action
        get() {
            val context = applicationContext
            // View action describing this screen for app indexing
            return Actions.newView(context.packageName, javaClass.simpleName)
        }

    /**
     * TWEET_ACTIVITY links the floating button's request to onActivityResult, and
     * OFF_SCREEN_PAGE_LIMIT sizes the ViewPager's retained pages.
     */
    companion object {
        /** Number of pages kept alive on each side of the current page. */
        const val OFF_SCREEN_PAGE_LIMIT = 3
        /** Request code for a new tweet started from this activity. */
        const val TWEET_ACTIVITY = 101
    }
}
