/*
 * Opens the track-info dialog without looked-up metadata. It clears the progress dialog and
 * action, sets the item's title and description, blanks artist, album, year and shoutcast, pushes
 * the values to the views and shows the dialog.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266434TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio266434 activity;
	
	Audio266434TrackInfoRunnable(Audio266434 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio266434.PROGRESS_DIALOG);
		activity.stopProgressAction();

		Audio266434.prepareTrackInfoDialog(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = ""; 
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio266434.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio266434.TRACK_INFO_DIALOG);
	}

}
