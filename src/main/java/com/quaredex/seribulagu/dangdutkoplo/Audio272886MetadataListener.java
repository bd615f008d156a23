/*
 * Receives loaded metadata for one AudioItem, fills the outer activity's track fields, marks the
 * info ready and shows the track info dialog. Title and description always come from the item.
 * Artist, album and genre come from the metadata, and the comment is always cleared.
 */
package com.quaredex.seribulagu.dangdutkoplo;

final class Audio272886MetadataListener implements MetadataListener
{
    final Audio272886 outer;
    final AudioItem item;

    Audio272886MetadataListener(Audio272886 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // The progress dialog is removed before the track info dialog is shown, so both are never
        // up together.
        this.outer.removeDialog(Audio272886.DIALOG_GETTING_TRACK_INFO);
        outer.stopProgressAction();
        this.outer.trackTitle = this.item.title;
        if(trackMetadata != null)
        {
            this.outer.trackArtist = trackMetadata.artist;
            this.outer.trackAlbum = trackMetadata.album;
            this.outer.trackGenre = trackMetadata.genre;
        } else
        {
            // Null metadata leaves empty strings rather than the previous track's values.
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // The views are updated only after all six fields are assigned, so they show this track's
        // values rather than a mix with the previous track's.
        this.outer.updateTrackInfoFields();
        // The flag is set before the track info dialog is shown.
        outer.trackInfoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio272886.DIALOG_TRACK_INFO);
    }
}
