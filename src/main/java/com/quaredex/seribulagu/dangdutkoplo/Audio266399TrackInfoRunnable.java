package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266399TrackInfoRunnable implements Runnable {

	final AudioItem it;
	final Audio266399 aa;
	
	Audio266399TrackInfoRunnable(Audio266399 audio266399, AudioItem localAudioItem) {
		this.aa = audio266399;
		this.it = localAudioItem;
	}
	
	@Override
	public final void run() {
		aa.removeDialog(3);
		aa.stopRefreshSpinner();

		Audio266399.prepareTrackInfoDialog(aa);
		
		// Used when there is no metadata: only title and description come from the item, and the
		// rest are cleared so no earlier track's values show.
		aa.trackInfoTitle = it.title;
		aa.trackInfoArtist = "";
		aa.trackInfoAlbum = "";
		aa.trackInfoYear = ""; 
		aa.trackInfoShoutcast = "";
		aa.trackInfoDescription = it.description;
		
		Audio266399.updateTrackInfoFields(aa);
		
		aa.showingTrackInfo = true;
		aa.showDialog(2);
	}

}
