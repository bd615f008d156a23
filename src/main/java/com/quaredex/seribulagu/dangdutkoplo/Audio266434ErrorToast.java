package com.quaredex.seribulagu.dangdutkoplo;

import android.widget.Toast;

final class Audio266434ErrorToast implements Runnable {
	
	final Audio266434 activity;
	Audio266434ErrorToast(Audio266434 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog before the toast reports that track info was unavailable.
		activity.removeDialog(Audio266434.PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
