/*
 * Dialog fragment showing a single-choice list of five massage programs taken from a string array,
 * forwarding the picked position to a SeatsActivity. onCreateView inflates the list and sets up
 * the window, onActivityCreated fills the list, and a click applies the program and closes the
 * dialog. setSeatsActivity must be called before the user can pick an item.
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

public final class MassageProgramDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    public ListView programList;
    public SeatsActivity seatsActivity;

    public final void setSeatsActivity(SeatsActivity seatsActivity) {
        this.seatsActivity = seatsActivity;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ArrayList<String> items = new ArrayList<>();
        // Only the first five entries are used, so the array needs at least five; list positions 0
        // to 4 follow their order.
        String[] stringArray = getResources().getStringArray(R.array.massage_program_dropdown);
        items.add(stringArray[0]);
        items.add(stringArray[1]);
        items.add(stringArray[2]);
        items.add(stringArray[3]);
        items.add(stringArray[4]);
        Activity activity = getActivity();
        MassageProgramAdapter massageProgramAdapter = new MassageProgramAdapter(items, activity);
        this.programList.setAdapter(massageProgramAdapter);
        this.programList.setOnItemClickListener(this);
        // 1 is ListView.CHOICE_MODE_SINGLE.
        this.programList.setChoiceMode(1);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.massage_program_list, null, false);
        this.programList = (ListView) view.findViewById(R.id.linkList);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // 17 is Gravity.CENTER, so the dialog is centred; requestFeature(1) asks for
            // FEATURE_NO_TITLE, which a window accepts only before its content is set.
            attributes.gravity = 17;
            window.setAttributes(attributes);
            window.requestFeature(1);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position, 0 to 4, indexes the string array above and matches the range
        // MassageStatus.setProgram accepts.
        this.seatsActivity.applyMassageProgram(position);
        dismiss();
    }
}
