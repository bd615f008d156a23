/*
 * Shows a looked-up track's details in the activity's track-info dialog. It removes the progress
 * dialog, stops the spinner, copies the item's title and description and the metadata's artist,
 * album and year into the activity's fields, and pushes them to the views. Only then does it
 * prepare and show the dialog.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266399MetadataListener implements MetadataListener {
	
	final AudioItem item;
	final Audio266399 activity;
	
	Audio266399MetadataListener(Audio266399 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		activity.removeDialog(Audio266399.DIALOG_GETTING_TRACK_INFO);
		activity.stopRefreshSpinner();

		activity.trackInfoTitle = item.title;
		
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			// A null lookup result still opens the dialog, with artist, album and year left blank.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		Audio266399.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		
		Audio266399.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio266399.DIALOG_TRACK_INFO);
		
	}

}
