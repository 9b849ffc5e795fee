/*
 * Supplies a pager with three tabs that use the titles in tabTitles. Each tab is a
 * BidDealNextFragment created with the numbers 1, 2 and 3 in page order.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class DealFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private String tabTitles[] = new String[] { "Новые", "Оплаченные", "Оформленные" };

    public DealFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return BidDealNextFragment.newInstance(1);
        } else if (position == 1) {
            return BidDealNextFragment.newInstance(2);
        } else if (position == 2) {
            return BidDealNextFragment.newInstance(3);
        } else
            return LotListFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
