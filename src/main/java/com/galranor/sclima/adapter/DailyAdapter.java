/*
 * Feeds a RecyclerView from a Cursor of daily forecast rows and puts one native-ad item at adapter
 * position 0, so each data row sits one slot later in the list. getItemViewType marks position 0
 * as type 0. createItemViewHolder inflates either the ad layout, loading an ad request, or the
 * daily item layout. bindViewHolder moves the cursor to position minus one before the holder
 * copies that row's columns into its views, formatted through WeatherFormatter and the app
 * preferences. Expanded rows are tracked in one set of data positions shared by all holders, so
 * that state survives view recycling, and swapCursor replaces the data and redraws every item.
 */
package com.galranor.sclima.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.sclima.Helpers.ExpandableLayout;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.HashSet;
import java.util.Locale;

public class DailyAdapter extends RecyclerView.Adapter {
    private static final String TAG = DailyAdapter.class.getSimpleName();
    private final Context context;
    /**
     * May be null; getItemCount then reports zero items, so neither the ad nor any row is shown
     * and binding is never reached.
     */
    private Cursor cursor;
    /**
     * Holds data positions (adapter position minus one) of expanded rows; the holders add and
     * remove entries, and swapCursor does not clear it, so stored indices carry over to a new
     * cursor.
     */
    private HashSet<Integer> expandedPositions;

    public DailyAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        expandedPositions = new HashSet<>();
    }

    @Override
    public int getItemCount() {
        // Adds one item for the ad: a cursor of 7 rows gives 8 items, positions 0 to 7.
        return (null == cursor ? 0 : cursor.getCount()+1);
    }

    // Position 0 holds the native ad, the rest are cursor rows
    @Override
    public int getItemViewType(int position) {
        if(position==0) return 0;
        else  return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Accepts a null cursor as well, which empties the list, then asks the RecyclerView to rebind
     * every visible item.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both view types are created as DailyViewHolder, so this cast holds for the ad item too.
        bindViewHolder((DailyAdapter.DailyViewHolder) holder, position);
    }
    public void bindViewHolder(DailyViewHolder viewHolder, int position) {
        // Position 0 is the ad and has no row to bind; later positions map to row position-1, e.g.
        // adapter position 3 reads cursor row 2.
        if(position>0){
            int dataPosition = position-1;
            // Throws instead of binding stale values when the cursor has fewer rows than the list
            // expects.
            if (!this.cursor.moveToPosition(dataPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + dataPosition);
            }
            viewHolder.bindData(context, cursor, dataPosition);
        }
    }
    @Override
    public long getItemId(int position) {
        // For position 0 moveToPosition(-1) returns false, so the ad gets id 0; other positions
        // return that row's _id column, moving the shared cursor as a side effect.
        if (cursor != null && cursor.moveToPosition(position - 1)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return 0;
    }
    public DailyAdapter.DailyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 is a data row; any other type, which getItemViewType only gives for position 0,
        // gets the ad layout.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_daily_item, parent, false);
        } else {
             itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_hour, parent, false);
            NativeExpressAdView mAdView = (NativeExpressAdView) itemView.findViewById(R.id.adView);//colocar el adview correspondiente
            // The ad is requested once, when its holder is created, not on each bind; the listed
            // identifiers are registered as test devices on the request.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("1A2106799E74CF7DD814B7F4AFF7F267")
                    .addTestDevice("F2909B456B60D33CE284B4DA0F8BB066")
                     .addTestDevice("E66F683F7B5BF0B06C9997525A08D457")
                    .addTestDevice("F7A12B31BB83E87D5ECB1270E6283271")
                    .addTestDevice("8FF79C05C6B6DEFA0B784738758E79D9")
                    .build();
            mAdView.loadAd(request);
        }
        return new DailyAdapter.DailyViewHolder(itemView);
    }
    /**
     * Serves both item kinds; only data rows reach bindData, so the ad holder's view fields are
     * not read.
     */
    class DailyViewHolder extends RecyclerView.ViewHolder {
        final TextView hourText;
        final ImageView iconView;
        final TextView temperatureMinView;
        final TextView temperatureMaxView;
        final TextView summaryView;
        final TextView windSpeedView;
        final TextView humidityView;
        final TextView pressureView;
        final TextView cloudinessView;
        final TextView sunriseView;
        final TextView sunsetView;
        final ImageView expandButton;
        private ExpandableLayout expandableLayout;

        DailyViewHolder(View view) {
            super(view);

            hourText = (TextView) view.findViewById(R.id.hour);
            iconView = (ImageView) view.findViewById(R.id.icon);
            temperatureMinView = (TextView) view.findViewById(R.id.temperatureMin);
            temperatureMaxView = (TextView) view.findViewById(R.id.temperatureMax);
            summaryView = (TextView) view.findViewById(R.id.sumary);
            windSpeedView = (TextView) view.findViewById(R.id.windSpeed);
            humidityView = (TextView) view.findViewById(R.id.humidity);
            pressureView = (TextView) view.findViewById(R.id.pressure);
            cloudinessView = (TextView) view.findViewById(R.id.cloudiness);
            sunriseView = (TextView) view.findViewById(R.id.sunrise);
            sunsetView = (TextView) view.findViewById(R.id.sunset);
            expandButton = (ImageView) view.findViewById(R.id.btnExpand);
            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_layout);
        }
        /**
         * These helpers edit the adapter-wide set rather than holder state, so a row's expansion
         * outlives the holder that showed it.
         */
        private void removeExpandedPosition(int position) {
            expandedPositions.remove(position);
        }
        private void addExpandedPosition(int position) {
            expandedPositions.add(position);
        }

        /**
         * position is the cursor row, not the adapter position, and is captured for the listener;
         * the caller must already have moved the cursor to that row.
         */
        void bindData(final Context context, Cursor cursor, final int position) {
            // Turns the row's icon code into a drawable name through WeatherFormatter and resolves
            // it by name in this package; getIdentifier gives 0 when no drawable has that name.
            int weatherIconId = context.getResources().getIdentifier(WeatherFormatter.getWeatherIconVector(cursor.getString(cursor.getColumnIndex("icon"))), "drawable", context.getPackageName());
            iconView.setImageResource(weatherIconId);
            summaryView.setText(cursor.getString(cursor.getColumnIndex("sumary")));
            hourText.setText(WeatherFormatter.getDayName(cursor.getLong(cursor.getColumnIndex("time")), context.getResources().getString(R.string.lenguaje)));
            // Both temperatures use the unit currently held in preferences, read again on every
            // bind.
            temperatureMinView.setText(WeatherFormatter.formatTemperatureValue(
                    cursor.getDouble(cursor.getColumnIndex("temperaturemin")),
                    MyApplication.getInstance().getPreferences().getTemperatureUnit()));
            temperatureMaxView.setText(WeatherFormatter.formatTemperatureValue(
                    cursor.getDouble(cursor.getColumnIndex("temperaturemax")),
                    MyApplication.getInstance().getPreferences().getTemperatureUnit()));

            windSpeedView.setText(WeatherFormatter.formatWindSpeed(cursor.getString(cursor.getColumnIndex("windspeed")), MyApplication.getInstance().getPreferences().getWindSpeedUnit()));
            humidityView.setText(WeatherFormatter.formatHumidity(cursor.getString(cursor.getColumnIndex("humidity"))));
            pressureView.setText(WeatherFormatter.formatPressure(cursor.getString(cursor.getColumnIndex("pressure"))));
            sunriseView.setText(WeatherFormatter.formatTime(cursor.getLong(cursor.getColumnIndex("sunrise")), MyApplication.getInstance().getPreferences().getTimeFormat()));
            sunsetView.setText(WeatherFormatter.formatTime(cursor.getLong(cursor.getColumnIndex("sunset")), MyApplication.getInstance().getPreferences().getTimeFormat()));
            // Appends a literal percent sign to the cloudiness text; passing it as an argument
            // keeps it out of the format pattern.
            cloudinessView.setText(String.format(Locale.getDefault(), "%s%s", cursor.getString(cursor.getColumnIndex("cloudiness")), "%"));

            // Replaced on each bind so a recycled holder's listener refers to the row it now
            // shows.
            expandableLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
                @Override
                public void onExpandChanged(boolean expanded) {
                    // Flips set membership without looking at the expanded flag: a stored position
                    // is removed and the arrow turns back to 0 degrees, otherwise it is added and
                    // the arrow turns to 180, each over 200 ms.
                    if (expandedPositions.contains(position)) {
                        removeExpandedPosition(position);
                        expandButton.animate().rotation(0).setDuration(200).start();
                    } else {
                        addExpandedPosition(position);
                        expandButton.animate().rotation(180).setDuration(200).start();
                    }
                }
            });
            // Restores this row's state on a recycled holder that may still show another row's
            // expansion or arrow.
            expandableLayout.setExpand(expandedPositions.contains(position));
            expandButton.setRotation(expandedPositions.contains(position) ? 180 : 0);
        }

    }
}
