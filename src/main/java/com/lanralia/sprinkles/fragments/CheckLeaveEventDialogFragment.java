/*
 * Shows a leave-or-cancel dialog, and on leave calls leaveEvent() on the hosting activity, so the
 * host has to be an EditBowlActivity. Cancel has no listener, so it only dismisses the dialog.
 */
package com.lanralia.sprinkles.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanralia.sprinkles.EditBowlActivity;
import com.lanralia.sprinkles.R;

/**
 * Asks before the user leaves a bowl; leaving is done by EditBowlActivity.leaveEvent().
 */
public class CheckLeaveEventDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_leave_event);
		// The cast to EditBowlActivity runs when the button is tapped, so the host is checked at
		// that point, not when the dialog is built.
		builder.setPositiveButton(R.string.leave_event, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((EditBowlActivity) getActivity()).leaveEvent();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
