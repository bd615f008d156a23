/*
 * Opens the track-info dialog without looked-up metadata. It clears the progress dialog and
 * spinner, sets the item's title and description, blanks artist, album, year and shoutcast, pushes
 * the values to the views and shows the dialog.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266399TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio266399 activity;
	
	Audio266399TrackInfoRunnable(Audio266399 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio266399.DIALOG_GETTING_TRACK_INFO);
		activity.stopRefreshSpinner();

		Audio266399.prepareTrackInfoDialog(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = ""; 
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio266399.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio266399.DIALOG_TRACK_INFO);
	}

}
