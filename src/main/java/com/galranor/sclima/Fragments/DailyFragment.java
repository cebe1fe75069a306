/*
 * Lists daily forecast rows in a vertical RecyclerView, through a DailyAdapter built on the cursor
 * given to newInstance. onStart builds the list and then a receiver, onResume registers the
 * receiver for local "daily" broadcasts, and onPause unregisters it. On each broadcast the old
 * cursor is closed, and a new one is queried for the current id kept in preferences and swapped
 * into the adapter. The lifecycle methods and the receiver share the cursor and adapter fields.
 */
package com.galranor.sclima.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.R;
import com.galranor.sclima.adapter.DailyAdapter;
import com.galranor.sclima.database.WeatherDbHelper;

public class DailyFragment extends Fragment {
    private Unbinder unbinder;
    /**
     * Set by newInstance and later replaced by each "daily" broadcast. A new adapter built in
     * onStart wraps whichever cursor is here at that time.
     */
    private Cursor cursor;
    /**
     * Created in setupRecyclerView. The receiver calls swapCursor on it, so onStart sets up the
     * list before it creates the receiver.
     */
    private DailyAdapter adapter;
    private BroadcastReceiver receiver;

    @BindView(R.id.daily_recyler_view)
    RecyclerView mRecyclerView;

    /**
     * The cursor goes into a field, not into arguments. setRetainInstance in onCreate keeps it
     * when the activity is recreated.
     */
    public static DailyFragment newInstance(Cursor cursor) {
        final DailyFragment mDailyFragment = new DailyFragment();
        mDailyFragment.setCursor(cursor);
        return mDailyFragment;
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching on a null action would throw; the filter from onResume lets only
                // "daily" through.
                switch (intent.getAction()) {
                    case "daily":
                        Log.e("DailyFragment", "" + MyApplication.getInstance()
                                .getPreferences().getCurrentId());
                        // Selects rows by the current id stored in preferences, not by the "_id"
                        // of the estado-1 row used when the adapter was built. The replaced cursor
                        // is closed.
                        cursor.close();
                        cursor = WeatherDbHelper.getInstance(context)
                                .queryDailyByCurrentId(MyApplication.getInstance().getPreferences()
                                        .getCurrentId());
                        // The adapter now reads the new cursor. The old cursor was closed just
                        // above.
                        adapter.swapCursor(cursor);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs on every onStart, so each start builds a new layout manager and adapter around the
     * current cursor field.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The application context is passed, so the adapter holds no reference to the activity.
        adapter = new DailyAdapter(getActivity().getApplicationContext(), cursor);
        mRecyclerView.setAdapter(adapter);
    }

    private void setCursor(Cursor cursorUpdate) {
        cursor = cursorUpdate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its cursor and adapter fields, when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_daily, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    // Sets up the list and prepares the receiver
    @Override
    public void onStart() {
        super.onStart();
        setupRecyclerView();
        createReceiver();
    }

    // Releases the bound views
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls mRecyclerView; the next onCreateView binds it again before onStart uses it.
        unbinder.unbind();
    }

    // Starts listening for "daily" updates
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("daily");
        // Uses a new filter on each resume. The receiver comes from onStart, which runs before
        // onResume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    // Stops listening for updates
    @Override
    public void onPause() {
        super.onPause();
        // Skips unregistering when no receiver has been created.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

}
