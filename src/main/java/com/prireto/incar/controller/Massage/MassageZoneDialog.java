/*
 * Dialog fragment offering five massage zones, each a label from a string array paired with an
 * icon, and passing the chosen position to SeatsActivity.selectMassageZone. onCreateView inflates
 * the list and configures the window, onActivityCreated builds the items and adapter, and a click
 * forwards the position and dismisses. setSeatsActivity must be called before an item can be
 * clicked.
 */
package com.prireto.incar.controller.Massage;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prireto.incar.controller.R;
import com.prireto.incar.controller.Seats.SeatsActivity;

import java.util.ArrayList;

public final class MassageZoneDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    public SeatsActivity seatsActivity;
    public ListView zoneList;

    public final void setSeatsActivity(SeatsActivity seatsActivity) {
        this.seatsActivity = seatsActivity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<MassageZoneItem> items = new ArrayList<>();
        // Labels come from the first five array entries in order, so position 0 is the
        // rolling-icon row and 4 the lumbar row; the array needs at least five entries.
        String[] stringArray = getResources().getStringArray(R.array.massage_zone_dropdown);
        String str = stringArray[0];
        items.add(new MassageZoneItem(str, R.drawable.ic_massage_zone_ic_rolling));
        str = stringArray[1];
        items.add(new MassageZoneItem(str, R.drawable.ic_massage_zone_ic_up));
        str = stringArray[2];
        items.add(new MassageZoneItem(str, R.drawable.ic_massage_zone_ic_down));
        str = stringArray[3];
        items.add(new MassageZoneItem(str, R.drawable.ic_massage_zone_ic_shoulder));
        str = stringArray[4];
        items.add(new MassageZoneItem(str, R.drawable.ic_massage_zone_ic_lumbar));
        Activity activity = getActivity();
        MassageZoneAdapter massageZoneAdapter = new MassageZoneAdapter(items, activity);
        this.zoneList.setAdapter(massageZoneAdapter);
        this.zoneList.setOnItemClickListener(this);
        // 1 is single-choice mode, so one row at a time is checked.
        this.zoneList.setChoiceMode(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.massage_zone_list, null, false);
        this.zoneList = (ListView) view.findViewById(R.id.linkList);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 17 is Gravity.CENTER and requestFeature(1) asks for FEATURE_NO_TITLE, requested while
        // the view is still being built.
        layoutParams.gravity = 17;
        window.setAttributes(layoutParams);
        window.requestFeature(1);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is 0 to 4, in the order the items were added above.
        this.seatsActivity.selectMassageZone(position);
        dismiss();
    }
}
