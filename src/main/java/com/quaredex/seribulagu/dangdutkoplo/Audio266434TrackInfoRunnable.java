package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266434TrackInfoRunnable implements Runnable {

	final AudioItem it;
	final Audio266434 aa;
	
	Audio266434TrackInfoRunnable(Audio266434 audio266399, AudioItem localAudioItem) {
		this.aa = audio266399;
		this.it = localAudioItem;
	}
	
	@Override
	public final void run() {
		aa.removeDialog(3);
		aa.stopProgressAction();

		Audio266434.prepareTrackInfoDialog(aa);
		
		// Used when there is no metadata: only title and description come from the item, and the
		// rest are cleared so no earlier track's values show.
		aa.trackInfoTitle = it.title;
		aa.trackInfoArtist = "";
		aa.trackInfoAlbum = "";
		aa.trackInfoYear = ""; 
		aa.trackInfoShoutcast = "";
		aa.trackInfoDescription = it.description;
		
		Audio266434.updateTrackInfoFields(aa);
		
		aa.showingTrackInfo = true;
		aa.showDialog(2);
	}

}
