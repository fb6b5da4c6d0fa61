/*
 * Asks for a car id and a track id, filling in the car id from the "data" shared preferences. A
 * warning view is shown while GPS is off, and an image button opens the system location settings.
 * checkGPS runs when the dialog is built and again in onResume, so the warning updates after the
 * user returns from those settings. The positive button saves a non-empty car id and passes both
 * trimmed values to the listener.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.common.Utils;

public class TrackDialog extends DialogFragment {

	public interface InputTextDialogListener {
		void onInputTextDialogSet(String carId, String trackId);
	}

	private InputTextDialogListener listener;
	private View viewGPSInfo;
	public String negativeButtonText;
	public String positiveButtonText;
	public String message;

	public TrackDialog() {}

	public TrackDialog(InputTextDialogListener listener, String negativeButtonText, String positiveButtonText) {
		this.listener = listener;
		this.negativeButtonText = negativeButtonText;
		this.positiveButtonText = positiveButtonText;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(message);
		builder.setCancelable(false);

		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, (dialog, which) -> {

			});
		}

		View view = View.inflate(getActivity(), R.layout.dialog_track_input, null);

		view.findViewById(R.id.imageButtonGPS2).setOnClickListener((v) -> {
			getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		});

		EditText editTextCarId = (EditText) view.findViewById(R.id.editTextCarId);
		EditText editTextTrackId = (EditText) view.findViewById(R.id.editTextTrackId);

		viewGPSInfo = view.findViewById(R.id.viewGPSInfo);

		SharedPreferences preferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
		String car = preferences.getString("car", "");
		editTextCarId.setText(car);

		// When a car id is already known, focus goes straight to the track id field.
		if (!TextUtils.isEmpty(car)) {
			editTextTrackId.requestFocus();
		}

		checkGPS();

		builder.setView(view);
		builder.setPositiveButton(positiveButtonText, (dialog, id) -> {
			if (listener != null) {
				// Only a non-empty car id is saved, so leaving the field blank keeps the stored
				// value. The check uses the untrimmed text, while the saved value is trimmed.
				if (!TextUtils.isEmpty(editTextCarId.getText())) {
					preferences.edit().putString("car", editTextCarId.getText().toString().trim()).apply();
				}
				listener.onInputTextDialogSet(editTextCarId.getText().toString().trim(), editTextTrackId.getText().toString().trim());
			}
		});

		return builder.create();
    }

	@Override
	public void onResume() {
		super.onResume();

		checkGPS();
	}
	/**
	 * Depends on onCreateDialog having assigned viewGPSInfo; GONE removes the warning from the
	 * layout entirely while GPS is on.
	 */
	private void checkGPS() {
		if (!Utils.isGPSOn(getActivity())) {
			viewGPSInfo.setVisibility(View.VISIBLE);
		} else {
			viewGPSInfo.setVisibility(View.GONE);
		}
	}
}
