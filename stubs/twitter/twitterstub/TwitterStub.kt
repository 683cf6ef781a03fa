/*
 * Stand-in for the Twitter service (REST API v1.1 and its OAuth 1.0a sign-in), which can't be had here.
 * A small working replacement of the calls the app makes through twitter4j, on the JDK's HTTP server,
 * listening on 127.0.0.1 only, at the port of the twitter4j.restBaseURL setting. Its state lives in memory,
 * seeded from twitter-stub-seed.json (users with their icons and descriptions, follows, tweets), and every
 * answer is computed from that state; it also serves the users' icons, a solid square each. The sign-in
 * part is a plain stand-in: it issues tokens, and its authorize page approves the seed's sign-in account
 * and redirects to the callback URL with oauth_token and oauth_verifier. REST calls know their caller by
 * the oauth_token of the Authorization header.
 */
package twitterstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import twitter4j.JSONArray
import twitter4j.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Holds one in-memory set of accounts, follows, tweets and favourites that every request reads and
 * changes under the object's lock. start seeds that state through reset and then serves requests.
 * The three oauth paths turn a request token into an access token bound to the seed's sign-in
 * account. Every other path first looks up its caller by access token in route, and is then
 * answered with JSON built by userJson and statusJson.
 */
object TwitterStub {
    class User(val id: Long, val screenName: String, val name: String, val description: String, val icon: String)

    class Tweet(
        val id: Long, val user: User, val text: String, val createdAt: Date,
        val inReplyTo: Long?, val retweetOf: Tweet?
    )

    private class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

    private var server: HttpServer? = null
    private val users = mutableListOf<User>()
    private val follows = mutableSetOf<Pair<Long, Long>>()
    private val tweets = mutableListOf<Tweet>()
    private val favorites = mutableSetOf<Pair<Long, Long>>()
    /** Request token -> (callback URL, verifier once the authorize page approved it). */
    private val requestTokens = mutableMapOf<String, Pair<String, String?>>()
    private val accessTokens = mutableMapOf<String, User>()
    private lateinit var signInUser: User
    private var nextId = 0L

    /** The service's address, from the twitter4j.restBaseURL setting. */
    val baseUrl: String
        get() {
            val rest = URI(System.getProperty("twitter4j.restBaseURL"))
            return "http://127.0.0.1:${rest.port}"
        }

    /** Starts the server once, with the seed's state. */
    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", URI(baseUrl).port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "twitter-stub").apply { isDaemon = true } }
        http.start()
        server = http
    }

    /** Puts the state back to the seed's. */
    @Synchronized
    fun reset() {
        val seed = JSONObject(TwitterStub::class.java.getResource("/twitter-stub-seed.json")!!.readText())
        users.clear(); follows.clear(); tweets.clear(); favorites.clear()
        requestTokens.clear(); accessTokens.clear()
        val u = seed.getJSONArray("users")
        for (i in 0 until u.length()) {
            val o = u.getJSONObject(i)
            users += User(
                o.getLong("id"), o.getString("screen_name"), o.getString("name"), o.getString("description"), o.getString("icon")
            )
        }
        signInUser = user(seed.getString("sign_in_user"))
        val f = seed.getJSONArray("follows")
        for (i in 0 until f.length()) {
            val pair = f.getJSONArray(i)
            follows += user(pair.getString(0)).id to user(pair.getString(1)).id
        }
        val t = seed.getJSONArray("tweets")
        val now = System.currentTimeMillis()
        for (i in 0 until t.length()) {
            val o = t.getJSONObject(i)
            val created = Date(now - o.getLong("minutes_ago") * 60_000)
            val replyTo = if (o.has("in_reply_to")) o.getLong("in_reply_to") else null
            tweets += Tweet(o.getLong("id"), user(o.getString("user")), o.getString("text"), created, replyTo, null)
        }
        nextId = (tweets.maxOf { it.id }) + 1
    }

    /** An access token for a seeded account, as the sign-in would issue it: (token, secret). */
    @Synchronized
    fun issueAccessToken(screenName: String): Pair<String, String> {
        val token = "${user(screenName).id}-${UUID.randomUUID()}"
        accessTokens[token] = user(screenName)
        return token to "secret-$token"
    }

    /** Adds an account that follows the given one and is followed by it, for lists longer than a page. */
    @Synchronized
    fun addMutualFollower(screenName: String, of: String) {
        val added = User(users.maxOf { it.id } + 1, screenName, screenName, "", "/icons/$screenName.png")
        users += added
        follows += added.id to user(of).id
        follows += user(of).id to added.id
    }

    private fun user(screenName: String): User = users.firstOrNull { it.screenName.equals(screenName.removePrefix("@"), true) }
        ?: throw ApiError(404, 50, "User not found.")

    private fun user(id: Long): User = users.firstOrNull { it.id == id } ?: throw ApiError(404, 50, "User not found.")

    private fun tweet(id: Long): Tweet = tweets.firstOrNull { it.id == id } ?: throw ApiError(404, 144, "No status found with that ID.")

    private fun handle(exchange: HttpExchange) {
        val params = mutableMapOf<String, String>()
        parseForm(exchange.requestURI.rawQuery, params)
        parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8), params)
        val oauth = mutableMapOf<String, String>()
        // Only oauth_token and oauth_verifier are ever read from this header: the OAuth signature,
        // nonce and timestamp are never checked here, whereas Twitter rejects a request whose
        // signature does not verify.
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("OAuth ")?.split(",")?.forEach {
            val kv = it.trim().split("=", limit = 2)
            if (kv.size == 2) oauth[kv[0]] = URLDecoder.decode(kv[1].trim('"'), "UTF-8")
        }
        var status = 200
        val path = exchange.requestURI.path
        val body = try {
            synchronized(this) { route(path, params, oauth) }
        } catch (e: ApiError) {
            status = e.status
            JSONObject().put("errors", JSONArray().put(JSONObject().put("code", e.code).put("message", e.message))).toString()
        } catch (e: Redirect) {
            exchange.responseHeaders.add("Location", e.location)
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
            return
        }
        val bytes = if (path.startsWith("/icons/")) icon(path) else body.toByteArray(Charsets.UTF_8)
        // No x-rate-limit headers are sent and no rate limits are kept here, unlike Twitter, which
        // reports and enforces a limit per endpoint and time window.
        exchange.responseHeaders.add("Content-Type", when {
            path.startsWith("/icons/") -> "image/png"
            path.startsWith("/oauth/") && status == 200 -> "text/plain;charset=UTF-8"
            else -> "application/json;charset=UTF-8"
        })
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(form: String?, into: MutableMap<String, String>) {
        if (form.isNullOrEmpty()) return
        for (part in form.split("&")) {
            val kv = part.split("=", limit = 2)
            into[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun route(path: String, p: Map<String, String>, oauth: Map<String, String>): String {
        when {
            path.startsWith("/icons/") -> return ""
            path == "/oauth/request_token" -> {
                val token = "request-${UUID.randomUUID()}"
                requestTokens[token] = (oauth["oauth_callback"] ?: p["oauth_callback"] ?: "oob") to null
                return "oauth_token=$token&oauth_token_secret=secret-$token&oauth_callback_confirmed=true"
            }
            path == "/oauth/authorize" -> {
                val token = p["oauth_token"] ?: ""
                val callback = requestTokens[token]?.first ?: throw ApiError(401, 89, "Invalid or expired token.")
                val verifier = UUID.randomUUID().toString().take(8)
                requestTokens[token] = callback to verifier
                throw Redirect("$callback?oauth_token=$token&oauth_verifier=$verifier")
            }
            path == "/oauth/access_token" -> {
                val token = oauth["oauth_token"]
                val verifier = oauth["oauth_verifier"] ?: p["oauth_verifier"]
                if (token == null || verifier == null || requestTokens[token]?.second != verifier) {
                    throw ApiError(401, 89, "Invalid or expired token.")
                }
                requestTokens.remove(token)
                val (access, secret) = issueAccessToken(signInUser.screenName)
                return "oauth_token=$access&oauth_token_secret=$secret&user_id=${signInUser.id}&screen_name=${signInUser.screenName}"
            }
        }
        val me = accessTokens[oauth["oauth_token"]] ?: throw ApiError(401, 89, "Invalid or expired token.")
        // Count is not capped here, whereas Twitter limits it to 200 for timelines and 100 for
        // search; search also defaults to 20 here, not to Twitter's 15.
        val count = p["count"]?.toInt() ?: 20
        val api = path.removePrefix("/1.1/").removeSuffix(".json")
        return when {
            api == "account/verify_credentials" -> userJson(me).toString()
            api == "users/show" -> userJson(p["user_id"]?.let { user(it.toLong()) } ?: user(p["screen_name"] ?: "")).toString()
            api == "statuses/home_timeline" ->
                list(me, count) { it.user == me || (me.id to it.user.id) in follows }
            api == "statuses/mentions_timeline" ->
                list(me, count) { it.user != me && it.text.contains("@" + me.screenName, true) }
            api == "statuses/user_timeline" -> {
                // without a user, the caller's own
                val who = p["user_id"]?.let { user(it.toLong()) } ?: p["screen_name"]?.let { user(it) } ?: me
                list(me, count) { it.user == who }
            }
            api == "search/tweets" -> {
                // A missing or blank q gives an empty result here, while Twitter answers a missing
                // query with an error. Words match only as case-insensitive substrings that must
                // all appear, with no search operators.
                val words = (p["q"] ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                val found = tweets.filter { t -> words.isNotEmpty() && words.all { t.text.contains(it, true) } }
                    .sortedByDescending { it.id }.take(count)
                JSONObject()
                    .put("statuses", JSONArray(found.map { statusJson(me, it, false) }))
                    .put("search_metadata", JSONObject().put("max_id", found.firstOrNull()?.id ?: 0).put("since_id", 0)
                        .put("refresh_url", "").put("count", count).put("completed_in", 0.01).put("query", p["q"] ?: ""))
                    .toString()
            }
            api == "statuses/update" -> {
                val text = p["status"] ?: ""
                // Text length is not checked here, unlike Twitter, which rejects a status longer
                // than 280 characters.
                if (text.isEmpty()) throw ApiError(403, 170, "Missing required parameter: status.")
                if (tweets.any { it.user == me && it.text == text }) throw ApiError(403, 187, "Status is a duplicate.")
                val replyTo = p["in_reply_to_status_id"]?.toLong()?.let { tweet(it).id }
                val t = Tweet(nextId++, me, text, Date(), replyTo, null)
                tweets += t
                statusJson(me, t, false).toString()
            }
            api.startsWith("statuses/show") -> {
                statusJson(me, tweet(api.substringAfterLast('/').toLong()), true).toString()
            }
            api.startsWith("statuses/retweet/") -> {
                val original = tweet(api.substringAfterLast('/').toLong()).let { it.retweetOf ?: it }
                if (tweets.any { it.user == me && it.retweetOf == original }) {
                    throw ApiError(403, 327, "You have already retweeted this Tweet.")
                }
                val t = Tweet(nextId++, me, "RT @${original.user.screenName}: ${original.text}", Date(), null, original)
                tweets += t
                statusJson(me, t, false).toString()
            }
            api.startsWith("statuses/destroy/") -> {
                val t = tweet(api.substringAfterLast('/').toLong())
                if (t.user != me) throw ApiError(403, 183, "You may not delete another user's status.")
                tweets.remove(t)
                favorites.removeAll { it.second == t.id }
                statusJson(me, t, false).toString()
            }
            api == "favorites/create" -> {
                val t = tweet(p["id"]!!.toLong())
                if (!favorites.add(me.id to t.id)) throw ApiError(403, 139, "You have already favorited this status.")
                statusJson(me, t, false).toString()
            }
            api == "favorites/destroy" -> {
                val t = tweet(p["id"]!!.toLong())
                if (!favorites.remove(me.id to t.id)) throw ApiError(404, 144, "No status found with that ID.")
                statusJson(me, t, false).toString()
            }
            api == "friends/list" || api == "followers/list" -> {
                val who = p["user_id"]?.let { user(it.toLong()) } ?: user(p["screen_name"] ?: "")
                val all = if (api == "friends/list") users.filter { (who.id to it.id) in follows }
                else users.filter { (it.id to who.id) in follows }
                // Cursor -1 is the first page and n > 0 page n, each of 'count' users; 0 is past the end.
                val page = (p["cursor"]?.toLong() ?: -1L).let { if (it < 0) 0 else it }
                val slice = if (p["cursor"] == "0") emptyList() else all.drop((page * count).toInt()).take(count)
                val next = if ((page + 1) * count < all.size) page + 1 else 0
                JSONObject().put("users", JSONArray(slice.map { userJson(it) }))
                    .put("next_cursor", next).put("previous_cursor", if (page > 0) page - 1 else 0).toString()
            }
            api == "friendships/create" -> {
                val who = p["user_id"]?.let { user(it.toLong()) } ?: user(p["screen_name"] ?: "")
                if (who == me) throw ApiError(403, 158, "You can't follow yourself.")
                if (!follows.add(me.id to who.id)) throw ApiError(403, 160, "You are already following this user.")
                userJson(who).toString()
            }
            api == "friendships/destroy" -> {
                val who = p["user_id"]?.let { user(it.toLong()) } ?: user(p["screen_name"] ?: "")
                if (!follows.remove(me.id to who.id)) throw ApiError(403, 34, "You are not following this user.")
                userJson(who).toString()
            }
            else -> throw ApiError(404, 34, "Sorry, that page does not exist.")
        }
    }

    private class Redirect(val location: String) : Exception(location)

    /** A user's icon: a solid square in a colour of its own, as a PNG. */
    private fun icon(path: String): ByteArray {
        val rgb = path.hashCode() and 0x7f7f7f
        val size = 48
        val row = ByteArray(1 + size * 3) { i -> if (i == 0) 0 else (rgb shr (16 - 8 * ((i - 1) % 3)) and 0xff).toByte() }
        val raw = java.io.ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
        val out = java.io.ByteArrayOutputStream()
        val data = java.io.DataOutputStream(out)
        fun chunk(type: String, content: ByteArray) {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(content) }
            data.writeInt(content.size); data.write(type.toByteArray()); data.write(content); data.writeInt(crc.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        val deflater = java.util.zip.Deflater()
        deflater.setInput(raw); deflater.finish()
        val packed = ByteArray(raw.size + 64)
        chunk("IDAT", packed.copyOf(deflater.deflate(packed)))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun list(me: User, count: Int, filter: (Tweet) -> Boolean): String =
        JSONArray(tweets.filter(filter).sortedByDescending { it.id }.take(count).map { statusJson(me, it, false) }).toString()

    private fun date(d: Date): String = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)

    /**
     * created_at is the epoch for every user here rather than the account's creation time, and
     * fields of Twitter's user object such as protected or verified are left out.
     */
    private fun userJson(u: User): JSONObject = JSONObject()
        .put("id", u.id).put("id_str", u.id.toString())
        .put("screen_name", u.screenName).put("name", u.name).put("description", u.description)
        .put("profile_image_url_https", baseUrl + u.icon)
        .put("profile_image_url", baseUrl + u.icon)
        .put("friends_count", follows.count { it.first == u.id })
        .put("followers_count", follows.count { it.second == u.id })
        .put("created_at", date(Date(0)))

    private fun statusJson(me: User, t: Tweet, withMyRetweet: Boolean): JSONObject {
        val original = t.retweetOf ?: t
        val retweets = tweets.filter { it.retweetOf == original }
        val json = JSONObject()
            .put("id", t.id).put("id_str", t.id.toString())
            .put("text", t.text)
            .put("created_at", date(t.createdAt))
            .put("source", "<a href=\"$baseUrl\" rel=\"nofollow\">TwitMorse</a>")
            .put("user", userJson(t.user))
            .put("favorite_count", favorites.count { it.second == t.id })
            .put("retweet_count", retweets.size)
            .put("favorited", (me.id to t.id) in favorites)
            .put("retweeted", retweets.any { it.user == me })
        if (t.inReplyTo != null) {
            val replied = tweets.firstOrNull { it.id == t.inReplyTo }
            json.put("in_reply_to_status_id", t.inReplyTo)
            if (replied != null) {
                json.put("in_reply_to_user_id", replied.user.id).put("in_reply_to_screen_name", replied.user.screenName)
            }
        }
        if (t.retweetOf != null) json.put("retweeted_status", statusJson(me, t.retweetOf, false))
        val mine = retweets.firstOrNull { it.user == me }
        if (withMyRetweet && mine != null) json.put("current_user_retweet", JSONObject().put("id", mine.id))
        return json
    }
}
