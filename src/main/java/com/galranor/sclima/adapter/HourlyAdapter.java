/*
 * Feeds a RecyclerView from a Cursor of hourly forecast rows, with a native-ad item at position 0
 * ahead of the data. Item count is the row count plus one, and adapter position n binds cursor row
 * n-1. createItemViewHolder picks the ad layout or the hour item layout by view type, and
 * HourlyViewHolder fills an item from the current row using WeatherFormatter and the stored unit
 * preferences. The set of expanded data positions lives in the adapter, so holders reused while
 * scrolling restore each row's expanded state.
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

public class HourlyAdapter extends RecyclerView.Adapter {

    private static final String TAG = HourlyAdapter.class.getSimpleName();
    private final Context context;
    /**
     * When null the list has no items at all, the ad slot included.
     */
    private Cursor cursor;
    /**
     * Keys are cursor row indices; entries are only added or removed through the holders' expand
     * listener and survive swapCursor.
     */
    private HashSet<Integer> expandedPositions;

    public HourlyAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        expandedPositions = new HashSet<>();
    }

    @Override
    public int getItemCount() {
        // The extra item is the ad: 24 hourly rows give 25 items.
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
     * Swapping to null empties the list; any non-null cursor is shown from row 0 after the full
     * redraw.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The ad item is also an HourlyViewHolder, so the cast never fails on position 0.
        bindViewHolder((HourlyAdapter.HourlyViewHolder) holder, position);
    }
    public void bindViewHolder(HourlyViewHolder viewHolder, int position) {
        // The ad slot is skipped; otherwise adapter position 5, for example, binds cursor row 4.
        if(position>0){
            int dataPosition = position-1;
            // A cursor shorter than the item count ends here with an exception instead of a silent
            // wrong bind.
            if (!this.cursor.moveToPosition(dataPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + dataPosition);
            }
            viewHolder.bindData(context, cursor, dataPosition);
        }
    }
    @Override
    public long getItemId(int position) {
        // Position 0 asks for row -1, which moveToPosition rejects, so the ad's id is 0; data rows
        // use their _id column.
        if (cursor != null && cursor.moveToPosition(position - 1)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return 0;
    }
    public HourlyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Only view type 1 gets the hour row layout; type 0 for the first slot gets the ad layout.
        if (viewType == 1) {
             itemView =LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_hour_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_hour, parent, false);
            NativeExpressAdView mAdView = (NativeExpressAdView) itemView.findViewById(R.id.adView);//colocar el adview correspondiente
            // Built and loaded once per ad holder creation, listing several test devices.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("1A2106799E74CF7DD814B7F4AFF7F267")
                    .addTestDevice("F2909B456B60D33CE284B4DA0F8BB066")
                    .addTestDevice("E66F683F7B5BF0B06C9997525A08D457")
                    .addTestDevice("F7A12B31BB83E87D5ECB1270E6283271")
                    .addTestDevice("8FF79C05C6B6DEFA0B784738758E79D9")
                    .build();
            mAdView.loadAd(request);
        }
        return new HourlyViewHolder(itemView);
    }
    /**
     * Holds the views of one hour row; the ad holder has the same fields but is never bound.
     */
    class HourlyViewHolder extends RecyclerView.ViewHolder {
        final TextView hourText;
        final ImageView iconView;
        final TextView temperatureView;
        final TextView summaryView;
        final TextView windSpeedView;
        final TextView humidityView;
        final TextView pressureView;
        final TextView cloudinessView;

        final ImageView expandButton;
        private ExpandableLayout expandableLayout;

        HourlyViewHolder(View view) {
            super(view);

            hourText = (TextView) view.findViewById(R.id.hour);
            iconView = (ImageView) view.findViewById(R.id.icon);
            temperatureView = (TextView) view.findViewById(R.id.temperature);
            summaryView = (TextView) view.findViewById(R.id.sumary);
            windSpeedView = (TextView) view.findViewById(R.id.windSpeed);
            humidityView = (TextView) view.findViewById(R.id.humidity);
            pressureView = (TextView) view.findViewById(R.id.pressure);
            cloudinessView = (TextView) view.findViewById(R.id.cloudiness);
            expandButton = (ImageView) view.findViewById(R.id.btnExpand);
            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_layout);
        }
        /**
         * Update the set owned by the adapter, which is what makes expansion persist across
         * recycling.
         */
        private void removeExpandedPosition(int position) {
            expandedPositions.remove(position);
        }
        private void addExpandedPosition(int position) {
            expandedPositions.add(position);
        }

        /**
         * position is the cursor row index, passed from bindViewHolder after the cursor was moved
         * there.
         */
        void bindData(final Context context, Cursor cursor, final int position) {
            // The icon code becomes a drawable name via WeatherFormatter, resolved by name in this
            // package; an unknown name resolves to 0.
            int weatherIconId = context.getResources().getIdentifier(WeatherFormatter.getWeatherIconVector(
                    cursor.getString(cursor.getColumnIndex("icon"))), "drawable", context.getPackageName());
            iconView.setImageResource(weatherIconId);
            summaryView.setText(cursor.getString(cursor.getColumnIndex("sumary")));
            // Reads the "hora" column and formats it in the language of the lenguaje resource.
            hourText.setText(WeatherFormatter.getDayName(cursor.getLong(cursor.getColumnIndex("hora")), context.getResources().getString(R.string.lenguaje)));
            // A single temperature per hour, in the unit stored in preferences at bind time.
            temperatureView.setText(WeatherFormatter.formatTemperatureValue(
                    cursor.getDouble(cursor.getColumnIndex("temperature")),
                    MyApplication.getInstance().getPreferences().getTemperatureUnit()));
            windSpeedView.setText(WeatherFormatter.formatWindSpeed(cursor.getString(cursor.getColumnIndex("windspeed")), MyApplication.getInstance().getPreferences().getWindSpeedUnit()));
            humidityView.setText(WeatherFormatter.formatHumidity(cursor.getString(cursor.getColumnIndex("humidity"))));
            pressureView.setText(WeatherFormatter.formatPressure(cursor.getString(cursor.getColumnIndex("pressure"))));
            // The percent sign is a separate argument, so it is printed as is after the cloudiness
            // value.
            cloudinessView.setText(String.format(Locale.getDefault(), "%s%s", cursor.getString(cursor.getColumnIndex("cloudiness")), "%"));


            // Set again on each bind because a holder may have shown another row before.
            expandableLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
                @Override
                public void onExpandChanged(boolean expanded) {
                    // The stored set decides the direction, not the listener argument: present
                    // means collapse and arrow to 0 degrees, absent means expand and arrow to 180.
                    if (expandedPositions.contains(position)) {
                        removeExpandedPosition(position);
                        expandButton.animate().rotation(0).setDuration(200).start();
                    } else {
                        addExpandedPosition(position);
                        expandButton.animate().rotation(180).setDuration(200).start();
                    }
                }
            });
            // Applies the stored state so a reused holder does not keep the previous row's
            // expansion or arrow.
            expandableLayout.setExpand(expandedPositions.contains(position));
            expandButton.setRotation(expandedPositions.contains(position) ? 180 : 0);
        }

    }
}
