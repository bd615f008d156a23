package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266399MetadataListener implements MetadataListener {
	
	final AudioItem item;
	final Audio266399 aa;
	
	Audio266399MetadataListener(Audio266399 audio266399, AudioItem localAudioItem) {
		this.aa = audio266399;
		this.item = localAudioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		aa.removeDialog(3);
		aa.stopRefreshSpinner();

		aa.trackInfoTitle = item.title;
		
		// Null metadata still opens the dialog; artist, album and year are blanked so values from
		// an earlier track do not show.
		if (metadata != null) {
			aa.trackInfoArtist = metadata.artist;
			aa.trackInfoAlbum = metadata.album;
			aa.trackInfoYear = metadata.year;
		}
		else {
			aa.trackInfoArtist = "";
			aa.trackInfoAlbum = "";
			aa.trackInfoYear = "";
		}
		
		aa.trackInfoShoutcast = "";
		
		aa.trackInfoDescription = item.description;
		
		Audio266399.updateTrackInfoFields(aa);
		
		aa.showingTrackInfo = true;
		
		Audio266399.prepareTrackInfoDialog(aa);
		aa.showDialog(2);
		
	}

}
