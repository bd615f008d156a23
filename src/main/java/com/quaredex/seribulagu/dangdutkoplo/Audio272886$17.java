package com.quaredex.seribulagu.dangdutkoplo;

final class Audio272886$17 implements MetadataListener
{
    final Audio272886 outer;
    final AudioItem item;

    Audio272886$17(Audio272886 this$0, AudioItem audioItem)
    {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this.outer.removeDialog(3);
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
        this.outer.updateTrackInfoFields();
        // The flag is set before dialog 2 is shown.
        outer.trackInfoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
