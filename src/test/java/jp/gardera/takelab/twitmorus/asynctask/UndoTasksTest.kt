/*
 * Tests the two undo tasks directly, without an activity. Each test first sets up a favourite or
 * retweet through `TestSupport.client()`, then runs a task with a Twitter instance from
 * `TwitterUtils` and one shared callback object. That object appends every reported `Boolean` to
 * `results`, and the test waits on the list before checking the service.
 */
package jp.gardera.takelab.twitmorus.asynctask

import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UndoTasksTest {
    private val results = mutableListOf<Boolean>()
    /**
     * One object serves both callback interfaces, so both tasks in the failure test report into
     * the same list. A size of 2 means both have finished.
     */
    private val callbacks = object : DestroyRetweetCallback, DestroyFavoriteCallback {
        override fun onDestroyRetweetCompleted(result: Boolean) {
            results += result
        }

        override fun onDestroyFavoriteCompleted(result: Boolean) {
            results += result
        }
    }

    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.signIn()
    }

    private fun twitter() = TwitterUtils(TestSupport.context).getTwitterInstance()

    @Test
    fun destroyFavoriteUndoesAFavourite() {
        TestSupport.client().createFavorite(2002)
        DestroyFavoriteAsyncTask(twitter(), 2002, callbacks).execute()
        TestSupport.waitUntil { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        assertFalse(TestSupport.client().showStatus(2002).isFavorited)
    }

    @Test
    fun destroyRetweetDeletesTheCallersOwnRetweet() {
        TestSupport.client().retweetStatus(2002)
        DestroyRetweetAsyncTask(twitter(), 2002, callbacks).execute()
        TestSupport.waitUntil { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        val original = TestSupport.client().showStatus(2002)
        assertFalse(original.isRetweetedByMe)
        // Undoing the retweet must also bring the original's retweet count back to 0.
        assertEquals(0, original.retweetCount)
    }

    @Test
    fun anUnknownTweetReportsFailure() {
        DestroyFavoriteAsyncTask(twitter(), 9999, callbacks).execute()
        DestroyRetweetAsyncTask(twitter(), 9999, callbacks).execute()
        TestSupport.waitUntil { results.size == 2 }
        assertEquals(listOf(false, false), results)
    }
}
