/*
 * Supplies the four pages of a ViewPager: home timeline, Morse tweet, mentions and help, each with
 * a title from string resources. Only the visible page is resumed. The position numbers in
 * getItem, getPageTitle and getCount must stay in step.
 */
package jp.gardera.takelab.twitmorus.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.fragment.BaseTimeLineFragment
import jp.gardera.takelab.twitmorus.fragment.HelpFragment
import jp.gardera.takelab.twitmorus.fragment.MentionsFragment
import jp.gardera.takelab.twitmorus.fragment.MorseTweetFragment

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter
(fm: FragmentManager, private val mContext: Context) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // FragmentPagerAdapter calls this only when no fragment exists yet for the position; any
    // unknown position falls back to the timeline.
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return BaseTimeLineFragment.newInstance()
            1 -> return MorseTweetFragment.newInstance()
            2 -> return MentionsFragment.newInstance()
            3 -> return HelpFragment.newInstance()
            else -> return BaseTimeLineFragment.newInstance()
        }
    }

    // Positions outside 0 to 3 get no title.
    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return mContext.getString(R.string.home)
            1 -> return mContext.getString(R.string.morse)
            2 -> return mContext.getString(R.string.mentions)
            3 -> return mContext.getString(R.string.help)
        }
        return null
    }

    // instantiateItem returns the fragment already attached for this position when there is one,
    // and only otherwise builds it through getItem.
    fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment {
        return instantiateItem(viewPager, position) as Fragment
    }

    // This count must match the branches above.
    override fun getCount(): Int {
        // Show 4 total pages.
        return 4
    }
}
