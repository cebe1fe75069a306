/*
 * Supplies place suggestions for an autocomplete text field from the Google Places autocomplete
 * API. The Filter built by getFilter calls fetchPredictions off the main thread. publishResults
 * then stores the list in results on the main thread and notifies the view. getCount, getItem and
 * getView all read that shared list, and getView replaces the two lines of each standard row with
 * the prediction's primary and secondary text. convertResultToString sets the text that goes into
 * the field when a suggestion is picked.
 */
package com.galranor.sclima.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * {@link android.widget.ArrayAdapter} that resolves {@link AutocompletePrediction}s
 * from the Places API for the entered text
 */
public class PlacesAutocompleteAdapter
        extends ArrayAdapter implements Filterable {
    private static final String TAG = PlacesAutocompleteAdapter.class.getSimpleName();
    /**
     * The filter, bounds and client are reused unchanged for every prediction request.
     */
    private final AutocompleteFilter autocompleteFilter;
    private final LatLngBounds bounds;
    private final GoogleApiClient apiClient;
    /**
     * publishResults replaces this list as a whole. It is null before the first results and after
     * a fetch that returned nothing, and getCount reports null as 0.
     */
    private ArrayList<AutocompletePrediction> results;
    /**
     * One shared span that marks the parts of each suggestion that match the typed text.
     */
    private static final CharacterStyle BOLD_STYLE = new StyleSpan(Typeface.BOLD);

    public PlacesAutocompleteAdapter(Context context, GoogleApiClient apiClient, LatLngBounds bounds, AutocompleteFilter autocompleteFilter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.apiClient = apiClient;
        this.bounds = bounds;
        this.autocompleteFilter = autocompleteFilter;
    }

    /**
     * Returns null when the client isn't connected or the request fails, so the caller can't tell
     * the two cases apart. await blocks for up to 60 seconds, which works only because
     * performFiltering runs on the Filter's worker thread.
     */
    private ArrayList<AutocompletePrediction> fetchPredictions(CharSequence constraint) {
        ArrayList<AutocompletePrediction> predictions = null;
        if (apiClient.isConnected()) {
            String constraintString = constraint.toString();
            AutocompletePredictionBuffer autocompletePredictions =
                    Places.GeoDataApi.getAutocompletePredictions(apiClient, constraintString, bounds,
                            autocompleteFilter).await(60, TimeUnit.SECONDS);
            if (!autocompletePredictions.getStatus().isSuccess()) {
                // The buffer is freed on both paths: release here on failure, and freezeAndClose
                // on success, which copies the predictions out first.
                autocompletePredictions.release();
                return null;
            }
            // Freeze the results immutable representation that can be stored safely.
            predictions = DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        return predictions;
    }

    public AutocompletePrediction getPrediction(int i) {
        // Throws when results is null or i is out of range, so callers rely on getCount to keep
        // positions in range.
        return results.get(i);
    }

    @Override
    public int getCount() {
        return (results != null) ? results.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // The plain full text, with no styling, is what the field shows once a
                    // suggestion is chosen.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                //Seccion de busqueda
                FilterResults filterResults = new FilterResults();
                // A null constraint returns count 0, and publishResults then invalidates the list.
                // The list itself is replaced in publishResults, on the main thread, and only for a
                // non-null constraint.
                if (constraint != null) {
                    // Query the autocomplete API for the entered constraint...
                    ArrayList<AutocompletePrediction> predictions = fetchPredictions(constraint);
                    if (predictions != null) {
                        // Results found.
                        filterResults.values = predictions;
                        filterResults.count = predictions.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null) {
                    // values is null when the fetch returned nothing, and in that case this
                    // empties the list.
                    PlacesAutocompleteAdapter.this.results = (ArrayList<AutocompletePrediction>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return getPrediction(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the two-line row and sets text1 from the item's
        // toString; both lines are then overwritten below.
        View rowView = super.getView(position, convertView, parent);
        AutocompletePrediction prediction = getPrediction(position);
        TextView textView1 = (TextView) rowView.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) rowView.findViewById(android.R.id.text2);
        textView1.setText(prediction.getPrimaryText(BOLD_STYLE));
        textView2.setText(prediction.getSecondaryText(BOLD_STYLE));
        return rowView;
    }
}
