package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266399TrackInfoCallback implements MetadataFetchTask.Callback {
	
	final AudioItem it;
	final Audio266399 aa;
	
	Audio266399TrackInfoCallback(Audio266399 aa933, AudioItem localAudioItem) {
		this.aa = aa933;
		this.it = localAudioItem;
	}
	
	@Override
	public final void onResult(StreamMetadata localPlaylistResult) {
		aa.showTrackInfo(it, localPlaylistResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
		// ignored.
		switch (errorCode) {
			case -3:
			case -1:
				aa.lastBadHtml = html;
				break;
			default:
				break;
		}
		
	}

}
