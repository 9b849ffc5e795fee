/*
 * Backs a three-tab pager. Tabs 0 and 1 each get a new LotListFragment with no arguments, tab 2
 * gets an AccountFragment, and titles come from tabTitles.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private String tabTitles[] = new String[] { "Физические", "Юридические", "Подписка" };

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return LotListFragment.newInstance();
        if (position == 1) {
            return LotListFragment.newInstance();
        }
        if (position == 2) {
            return AccountFragment.newInstance();
        }
        // Reached only for positions above 2, which the count of 3 from getCount keeps the pager
        // from requesting.
        return LotListFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return tabTitles[position];
    }
}
