package com.quaredex.seribulagu.dangdutkoplo;

/**
 * This is a resolver callback bound to one AudioItem. Results are forwarded to the outer activity
 * along with that item.
 */
final class Audio272886$16 implements MetadataFetchTask.Callback
{
    final Audio272886 outer;
    final AudioItem item;

    Audio272886$16(Audio272886 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata playlistResult)
    {
        this.outer.showTrackInfo(item, playlistResult);
    }

    @Override
    public final void onError(String str, int i)
    {
        // Only codes -1 and -3 update statusMessage. Every other code is ignored.
        switch(i)
        {
            default:
                break;
            case -1:
            case -3:
                outer.statusMessage = str;
                break;
        }
    }
}
