/*
 * Shows a theme picker of ten previews and two buttons, all routed to one click handler. Tapping a
 * preview passes its number, 1 to 10, to saveThemeIndex on the host SettingsActivity without
 * closing the dialog. The agree button closes the dialog and recreates the activity, while the
 * disagree button only closes it. The handler casts the host activity, so the fragment must be
 * shown from a SettingsActivity.
 */
package com.galranor.sclima.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.galranor.sclima.R;
import com.galranor.sclima.SettingsActivity;

public class ThemeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Finds each preview and both buttons and points them all at this fragment, whose onClick
     * tells them apart by view id.
     */
    private void bindViews(View view){
        ImageView cardView1 = (ImageView)view.findViewById(R.id.card_view1);
        ImageView cardView2 = (ImageView)view.findViewById(R.id.card_view2);
        ImageView cardView3 = (ImageView)view.findViewById(R.id.card_view3);
        ImageView cardView4 = (ImageView)view.findViewById(R.id.card_view4);
        ImageView cardView5 = (ImageView)view.findViewById(R.id.card_view5);
        ImageView cardView6 = (ImageView)view.findViewById(R.id.card_view6);
        ImageView cardView7 = (ImageView)view.findViewById(R.id.card_view7);
        ImageView cardView8 = (ImageView)view.findViewById(R.id.card_view8);
        ImageView cardView9 = (ImageView)view.findViewById(R.id.card_view9);
        ImageView cardView10 = (ImageView)view.findViewById(R.id.card_view10);
        Button buttonDisagree = (Button)view.findViewById(R.id.buttonDisagree);
        Button buttonAgree = (Button)view.findViewById(R.id.buttonAgree);

        cardView1.setOnClickListener(this);
        cardView2.setOnClickListener(this);
        cardView3.setOnClickListener(this);
        cardView4.setOnClickListener(this);
        cardView5.setOnClickListener(this);
        cardView6.setOnClickListener(this);
        cardView7.setOnClickListener(this);
        cardView8.setOnClickListener(this);
        cardView9.setOnClickListener(this);
        cardView10.setOnClickListener(this);
        buttonDisagree.setOnClickListener(this);
        buttonAgree.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_dialog, container);
        // Drops the dialog's title bar; done here, before the view is returned, since window
        // features must be requested before the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each preview maps to its own index, e.g. card_view7 saves 7; several previews can be
        // tapped before a button is pressed.
        switch (v.getId()) {
            case R.id.card_view1:
                ((SettingsActivity)getActivity()).saveThemeIndex(1);
                break;
            case R.id.card_view2:
                ((SettingsActivity)getActivity()).saveThemeIndex(2);
                break;
            case R.id.card_view3:
                ((SettingsActivity)getActivity()).saveThemeIndex(3);
                break;
            case R.id.card_view4:
                ((SettingsActivity)getActivity()).saveThemeIndex(4);
                break;
            case R.id.card_view5:
                ((SettingsActivity)getActivity()).saveThemeIndex(5);
                break;
            case R.id.card_view6:
                ((SettingsActivity)getActivity()).saveThemeIndex(6);
                break;
            case R.id.card_view7:
                ((SettingsActivity)getActivity()).saveThemeIndex(7);
                break;
            case R.id.card_view8:
                ((SettingsActivity)getActivity()).saveThemeIndex(8);
                break;
            case R.id.card_view9:
                ((SettingsActivity)getActivity()).saveThemeIndex(9);
                break;
            case R.id.card_view10:
                ((SettingsActivity)getActivity()).saveThemeIndex(10);
                break;

            // Closes the dialog without recreating the activity.
            case R.id.buttonDisagree:
                getDialog().dismiss();
                break;
            case R.id.buttonAgree: //Se aplica el nuevo tema
                getDialog().dismiss();
                // Recreating the activity rebuilds it so it can apply the theme index saved by a
                // preview tap.
                getActivity().recreate();
                break;
        }
    }
}
