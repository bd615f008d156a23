/*
 * Handles the result of a metadata fetch. Success passes the item and metadata to showTrackInfo.
 * Failure shows nothing and only records the stream URI for two error codes.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * This is a resolver callback bound to one AudioItem. Results are forwarded to the outer activity
 * along with that item.
 */
final class Audio272886TrackInfoCallback implements MetadataFetchTask.Callback
{
    final Audio272886 outer;
    final AudioItem item;

    Audio272886TrackInfoCallback(Audio272886 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        this.outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only these two codes update lastBadStreamUri. Every other code is ignored.
        switch(errorCode)
        {
            default:
                break;
            case MetadataFetchTask.ERROR_NO_ANSWER:
            case MetadataFetchTask.ERROR_UNREADABLE_PAGE:
                // Each qualifying failure overwrites the field, so it holds only the most recent
                // bad stream URI. No dialog is removed on this path.
                outer.lastBadStreamUri = streamUri;
                break;
        }
    }
}
