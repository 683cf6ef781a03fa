/*
 * Shows a help screen with two texts that open external web pages when tapped, and a banner ad.
 * The ads SDK is started in onCreate, which the fragment lifecycle runs before onCreateView, where
 * the banner is looked up and its ad requested.
 */
package jp.gardera.takelab.twitmorus.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.concurrent.TimeoutException

import jp.gardera.takelab.twitmorus.R

class HelpFragment : Fragment() {
    companion object {
        fun newInstance() : HelpFragment {
            return HelpFragment()
        }
    }

    private val twitterUrl = "https://twitter.com/example_account"
    private val webUrl = "https://developer.example/my-apps/twitmorse/"
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the SDK is started by the time the banner requests an ad.
        MobileAds.initialize(context, "{ADMOB_APP_ID_PLACEHOLDER}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_help, container, false)
        val twitterAccountText = root.findViewById<TextView>(R.id.twitterAccountText)
        val webUrlText = root.findViewById<TextView>(R.id.webUrl)

        twitterAccountText.setOnClickListener {
            val uri:Uri = Uri.parse(twitterUrl)
            // ACTION_VIEW with a web URI lets the system pick an app that can show the page.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        webUrlText.setOnClickListener {
            val uri:Uri = Uri.parse(webUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // If a TimeoutException is caught, the trace is printed and the same inflated view is
        // still returned, just without a loaded ad.
        try {
            mAdView = root.findViewById(R.id.adMobBannerView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } catch (e: TimeoutException) {
            e.printStackTrace()
            return root
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

    }
}
