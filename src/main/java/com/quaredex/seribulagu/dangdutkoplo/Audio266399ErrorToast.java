package com.quaredex.seribulagu.dangdutkoplo;

import android.widget.Toast;

final class Audio266399ErrorToast implements Runnable {
	
	final Audio266399 activity;
	Audio266399ErrorToast(Audio266399 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog before the toast reports that track info was unavailable.
		activity.removeDialog(Audio266399.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
