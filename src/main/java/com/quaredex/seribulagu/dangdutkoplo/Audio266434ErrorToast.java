package com.quaredex.seribulagu.dangdutkoplo;

import android.widget.Toast;

final class Audio266434ErrorToast implements Runnable {
	
	final Audio266434 aa;
	Audio266434ErrorToast(Audio266434 audio266399) {
		this.aa = audio266399;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the toast reports that track info was unavailable.
		aa.removeDialog(3);
		Toast.makeText(aa, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
