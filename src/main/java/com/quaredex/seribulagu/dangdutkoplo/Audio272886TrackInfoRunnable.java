/*
 * Runnable that shows the track info dialog for one AudioItem without fetched metadata, after
 * closing the progress dialog and stopping the progress action.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio272886TrackInfoRunnable implements Runnable
{
    final Audio272886 outer;
    final AudioItem item;

    Audio272886TrackInfoRunnable(Audio272886 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the no-metadata path. Title and description come from the item, and every other
        // track field is blanked.
        this.outer.removeDialog(Audio272886.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopProgressAction();
        // Unlike the metadata listener, this calls prepareTrackInfoDialog before the fields are
        // assigned and before updateTrackInfoFields.
        outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // The views are updated only after all six fields are set.
        this.outer.updateTrackInfoFields();
        // The flag is set before the track info dialog is shown, as on the metadata path.
        outer.trackInfoReady = true;
        this.outer.showDialog(Audio272886.DIALOG_TRACK_INFO);
    }
}
