package jp.gardera.takelab.twitmorus.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.gardera.takelab.twitmorus.R;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitterのインスタンスとアクセストークンを扱うクラス。
 * The endpoints come from twitter4j's own settings (twitter4j.properties or system properties), so the app
 * keeps twitter4j's defaults; the access token lives in the app's preferences.
 */
public class TwitterUtils {
    private static final String PREF_NAME = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    private final Context context;

    public TwitterUtils(Context context) {
        this.context = context;
    }

    /**
     * A new Twitter instance with the app's consumer key, and the stored access token when there is one.
     */
    public Twitter getTwitterInstance() {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
        if (hasAccessToken()) {
            twitter.setOAuthAccessToken(loadAccessToken());
        }
        return twitter;
    }

    public void storeAccessToken(AccessToken accessToken) {
        preferences().edit()
                .putString(TOKEN, accessToken.getToken())
                .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                .apply();
    }

    private AccessToken loadAccessToken() {
        SharedPreferences preferences = preferences();
        return new AccessToken(preferences.getString(TOKEN, null), preferences.getString(TOKEN_SECRET, null));
    }

    public boolean hasAccessToken() {
        return preferences().getString(TOKEN, null) != null;
    }

    /**
     * Clears the stored token (logout), so that the next start asks to sign in again.
     */
    public void refreshAccessToken() {
        preferences().edit().clear().apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
