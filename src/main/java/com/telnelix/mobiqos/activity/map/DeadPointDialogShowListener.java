/*
 * Wires the positive button of the dead-point filter dialog once it is shown, because
 * AlertDialog.getButton returns the button only after show. A click copies the three spinner
 * positions into the owner's valueIndex, yearIndex and provinceIndex and dismisses the dialog. It
 * then asks the owner to fetch dead points for the chosen year, province code and signal type.
 */
package com.telnelix.mobiqos.activity.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

class DeadPointDialogShowListener implements DialogInterface.OnShowListener {
    final TrackMapFragment owner;
    final AlertDialog dialog;
    final Spinner typeSpinner, yearSpinner, provinceSpinner ;

    @SuppressWarnings("WeakerAccess")
    DeadPointDialogShowListener(TrackMapFragment o, AlertDialog d, Spinner signalTypeSelect, Spinner yearSelect, Spinner provinceSelect) {
        owner = o;
        dialog = d;
        typeSpinner = signalTypeSelect;
        yearSpinner = yearSelect;
        provinceSpinner = provinceSelect;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's listener removes the dialog's automatic dismiss, so it closes
        // only through the explicit dismiss below.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Chỉ số, năm, tỉnh
                    owner.valueIndex = typeSpinner.getSelectedItemPosition();
                    owner.yearIndex = yearSpinner.getSelectedItemPosition();
                    owner.provinceIndex = provinceSpinner.getSelectedItemPosition();
                    // Dismiss comes before the fetch, so the dialog closes even if the lookups
                    // fail. A spinner with no selection reports position -1, which makes the index
                    // lookup throw into the catch.
                    dialog.dismiss();
                    // Vẽ lại 'vùng tối'
                    owner.fetchDeadPoints(owner.years.get(owner.yearIndex), owner.provinces.get(owner.provinceIndex).ProvinceCode, owner.signalTypes[owner.valueIndex]);

                } catch (Exception ex) {
                    // Errors from the lookups or the fetch call are reported to the user and
                    // logged.
                    owner.showError("Có lỗi khi thực hiện.");
                    Log.e(owner.TAG, ex.toString());
                }
            }
        });
    }
}
