/*
 * Builds the three forecast pages once, in the constructor: an hourly, a current and a daily
 * fragment, each with its own cursor from WeatherDbHelper, and titles from string resources. The
 * current cursor is queried for estado 1, and its _id selects the hourly and daily rows, so all
 * three pages start from the same current record. getItem, getCount and getPageTitle index two
 * parallel lists.
 */
package com.galranor.sclima.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galranor.sclima.R;
import com.galranor.sclima.database.WeatherDbHelper;

import java.util.ArrayList;
import java.util.List;

public class ForecastPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public ForecastPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        final Cursor currentCursor = WeatherDbHelper.getInstance(context)
                .queryCurrentlyByEstado(1);
        // The cursor must land on a row, because the getInt calls below read _id from it; the
        // query needs at least one estado-1 row.
        currentCursor.moveToFirst();
        final Cursor hourlyCursor = WeatherDbHelper.getInstance(context)
                .queryHourlyByCurrentId(currentCursor.getInt(currentCursor
                        .getColumnIndex("_id")));
        hourlyCursor.moveToFirst();
        final Cursor dailyCursor = WeatherDbHelper.getInstance(context)
                .queryDailyByCurrentId(currentCursor.getInt(currentCursor
                        .getColumnIndex("_id")));
        dailyCursor.moveToFirst();

        // Page order is index 0 hourly, 1 current, 2 daily. The titles below are added in the same
        // order, so index i matches in both lists.
        fragments.add(HourFragment.newInstance(hourlyCursor));
        fragments.add(CurrentFragment.newInstance(currentCursor));
        fragments.add(DailyFragment.newInstance(dailyCursor));

        titles.add(context.getResources().getString(R.string.hour));
        titles.add(context.getResources().getString(R.string.current));
        titles.add(context.getResources().getString(R.string.daily));
    }

    // Fragment for the given page
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // Number of pages
    @Override
    public int getCount() {
        return fragments.size();
    }

    // Title of the given page
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
