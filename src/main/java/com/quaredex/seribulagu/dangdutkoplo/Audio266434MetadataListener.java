/*
 * Shows a looked-up track's details in the activity's track-info dialog. It removes the progress
 * dialog, stops the progress action, and copies the item's title and description and the
 * metadata's artist, album and year into the activity's fields. It pushes them to the views and
 * only then prepares and shows the dialog.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266434MetadataListener implements MetadataListener {
	
	final AudioItem item;
	final Audio266434 activity;
	
	Audio266434MetadataListener(Audio266434 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		activity.removeDialog(Audio266434.PROGRESS_DIALOG);
		activity.stopProgressAction();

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
		
		Audio266434.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		
		Audio266434.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio266434.TRACK_INFO_DIALOG);
		
	}

}
