/*
 * Shows the saved locations from a database cursor as a RecyclerView list and removes them with an
 * undo Snackbar. The cursor is the one shared data source: getItemCount, getItemId and bindRow
 * each read it, and bindRow and getItemId move its position. swapCursor replaces the cursor and
 * redraws the list. Every inflated row sends its clicks through the adapter to the listener set
 * with setOnItemClickListener. removeLocation hides a row at once by swapping in a cursor that
 * leaves it out, and deletes the row from the database only when the Snackbar closes without undo;
 * removedId links removals that happen close together.
 */
package com.galranor.sclima.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.R;
import com.galranor.sclima.database.WeatherDbHelper;

/**
 * {@link RecyclerView.Adapter} that shows saved locations
 */
public class LocationRecyclerAdapter extends RecyclerView.Adapter<LocationRecyclerAdapter.LocationViewHolder>
        implements View.OnClickListener {

    private final Context context;
    /**
     * Every binding call moves this cursor's position. getItemCount treats null as an empty list,
     * but the other methods expect it to be non-null.
     */
    private Cursor cursor;
    private View.OnClickListener itemClickListener;
    // The row removed under the Snackbar still shown, not yet deleted; -1 when there is none.
    private long removedId = -1;

    /**
     * Holds the views of one row. bind reads the cursor's current row, so the cursor must already
     * be positioned on it.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        final TextView addressView;
        final TextView summaryView;
        final TextView temperatureView;
        final TextView weatherDataView;
        final View primaryLayout;
        final View secondaryLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressView = (TextView) itemView.findViewById(R.id.address);
            summaryView = (TextView) itemView.findViewById(R.id.sumary);
            temperatureView = (TextView) itemView.findViewById(R.id.temperature);
            weatherDataView = (TextView) itemView.findViewById(R.id.weather_data);
            primaryLayout = itemView.findViewById(R.id.linear1);
            secondaryLayout = itemView.findViewById(R.id.linear2);
        }

        /**
         * estado chooses which of the two layouts is shown: 1 shows primaryLayout and hides
         * secondaryLayout, and any other value does the reverse. The temperature unit is read from
         * the preferences at bind time, so a unit change appears once the rows are rebound.
         */
        public void bind(Cursor cursor) {
            addressView.setText(cursor.getString(cursor.getColumnIndex("localization")));
            summaryView.setText(cursor.getString(cursor.getColumnIndex("sumary")));
            temperatureView.setText(WeatherFormatter.formatTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")), MyApplication.getInstance().getPreferences().getTemperatureUnit()));
            // The row's _id is stored as an Integer tag on the temperature view, so code that
            // holds only the view can tell which row it belongs to.
            temperatureView.setTag(cursor.getInt(cursor.getColumnIndex("_id")));

            weatherDataView.setText(cursor.getString(cursor.getColumnIndex("weatherdata")));

            if (cursor.getInt(cursor.getColumnIndex("estado")) == 1){
                primaryLayout.setVisibility(View.VISIBLE);
                secondaryLayout.setVisibility(View.GONE);
            } else {
                primaryLayout.setVisibility(View.GONE);
                secondaryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public LocationRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return (cursor.moveToPosition(position)) ? cursor.getLong(cursor.getColumnIndex("_ID")) : 0;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The previous cursor is not closed here. removeLocation relies on that to restore it on undo;
     * otherwise the caller must close it.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Each item view gets the adapter itself as its click listener, and onClick forwards the click
     * to itemClickListener, or drops it when that is null.
     */
    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.locationrecycler_item, parent, false);
        itemView.setOnClickListener(this);
        return new LocationViewHolder(itemView);
    }

    /**
     * A position the cursor can't reach, for example one left over after the data shrank without a
     * notify call, throws instead of binding the wrong row.
     */
    public void bindRow(LocationViewHolder holder, int position) {
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        holder.bind(cursor);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null)
            itemClickListener.onClick(v);
    }

    /**
     * Rows with first or estado equal to 1 are kept: notifyItemChanged rebinds the item so its
     * view returns to normal, and the list scrolls back to it. Any other row leaves the list at
     * once, and it is deleted only when the Snackbar closes without undo.
     */
    public void removeLocation(final int position, final RecyclerView recyclerView) {
        cursor.moveToPosition(position);
        // row keeps the cursor from before the removal, still positioned on the removed row. It
        // restores the list on undo and supplies the id on dismissal.
        final Cursor row = cursor;
        // A one-element array, so that both anonymous classes can share a flag they can change:
        // undo sets it and dismissal checks it.
        final boolean[] removed = {false};

        if (cursor.getInt(cursor.getColumnIndex("first")) == 1 ||
                cursor.getInt(cursor.getColumnIndex("estado")) == 1){

            notifyItemChanged(position);
            recyclerView.scrollToPosition(position);
        } else {

            //Notificar al usuario que la localización a sido borrada
            Snackbar.make(recyclerView,
                    context.getResources().getString(R.string.location_removed),
                    Snackbar.LENGTH_LONG)
                    .setAction(context.getResources().getString(R.string.undo),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removed[0] = true;
                            removedId = -1;
                            // Here cursor is the one swapped in by the removal, which leaves the
                            // row out. That cursor is closed, and the earlier cursor, which still
                            // has the row, becomes current again.
                            cursor.close();
                            swapCursor(row);
                            notifyItemInserted(position); //Notificar a recyclerview que se deshace el borrado
                            recyclerView.scrollToPosition(position); //Regresar a la posición anterior
                        }
                    })
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            if (!removed[0]) {
                                int id = row.getInt(row.getColumnIndex("_id"));
                                row.close();
                                WeatherDbHelper.getInstance(context).deleteHourlyByCurrentId(id);
                                WeatherDbHelper.getInstance(context).deleteDailyByCurrentId(id);
                                WeatherDbHelper.getInstance(context).deleteCurrently(id);
                                // removedId is cleared only while it still names this row.
                                // Example: removing id 5 sets removedId to 5. Removing id 7 before
                                // 5's Snackbar closes queries without 7 and 5 and sets removedId
                                // to 7. When 5's Snackbar is later dismissed, removedId stays 7.
                                if (removedId == id) removedId = -1;
                            }
                        }
                    }).show();

            // The row is still in the table until dismissal, so the new cursor has to exclude it
            // by id, and the row of a Snackbar this one dismisses too. The id is read from the old
            // cursor before the swap replaces it.
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            swapCursor(WeatherDbHelper.getInstance(context).queryCurrentlyExcept(id, removedId));
            removedId = id;

            notifyItemRemoved(position); //Notificar a recyclerview que una celda ha sido eliminada

        }
    }

}
