/*
 * Lists hourly forecast rows in a RecyclerView, through an HourlyAdapter built on the cursor given
 * to newInstance. onCreateView binds the list. onStart builds its layout manager and adapter and
 * then the receiver, onResume registers the receiver for local "hourly" broadcasts, and onPause
 * unregisters it. Each broadcast closes the old cursor, queries hourly rows for the current id in
 * preferences and swaps the result into the adapter, so the lifecycle methods and the receiver
 * share the cursor and adapter fields.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.R;
import com.galranor.sclima.adapter.HourlyAdapter;
import com.galranor.sclima.database.WeatherDbHelper;

public class HourFragment extends Fragment{
    private Unbinder unbinder;
    /**
     * Comes from newInstance at first, then from each "hourly" broadcast. Whatever cursor is here
     * when onStart runs is wrapped by the new adapter.
     */
    private Cursor cursor;
    private HourlyAdapter adapter;
    /**
     * Null until the first onStart, and rebuilt on every onStart.
     */
    private BroadcastReceiver receiver;

    @BindView(R.id.hourly_recyler_view)
    RecyclerView mRecyclerView;

    /**
     * The cursor goes into a field, not into arguments. setRetainInstance in onCreate keeps it
     * when the activity is recreated.
     */
    public static HourFragment newInstance(Cursor cursor) {
        final HourFragment mHourFragment = new HourFragment();
        mHourFragment.setCursor(cursor);
        return mHourFragment;
    }

    private void createReceiver(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching on a null action would throw; only "hourly" can pass the filter.
                switch (intent.getAction()){
                    case "hourly" :
                        // Selects rows by the current id stored in preferences, not by the "_id"
                        // the pager adapter used at construction. The replaced cursor is closed.
                        cursor.close();
                        cursor = WeatherDbHelper.getInstance(context)
                                .queryHourlyByCurrentId(MyApplication.getInstance().getPreferences()
                                        .getCurrentId());
                        // The adapter exists here because onStart sets up the list before it creates the
                        // receiver.
                        adapter.swapCursor(cursor);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * No orientation is set here. LinearLayoutManager lays items out vertically by default, which
     * matches DailyFragment's explicit VERTICAL.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager
                (getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The application context is passed, so the adapter holds no reference to the activity.
        adapter = new HourlyAdapter(getActivity().getApplicationContext(), cursor);
        mRecyclerView.setAdapter(adapter);
    }

    private void setCursor(Cursor cursorUpdate){
        cursor = cursorUpdate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept when the activity is recreated, together with its cursor, adapter and receiver
        // fields.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_hour, container, false);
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
        // Nulls mRecyclerView; onCreateView binds a new one before the next onStart.
        unbinder.unbind();
    }

    // Starts listening for "hourly" updates
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hourly");
        // Only "hourly" passes the filter. This pairs with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    // Stops listening for updates
    @Override
    public void onPause() {
        super.onPause();
        // Skips unregistering when onStart has not yet created a receiver.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

}
