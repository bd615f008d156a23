package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266434TrackInfoCallback implements MetadataFetchTask.Callback {
	
	final AudioItem it;
	final Audio266434 aa;
	
	Audio266434TrackInfoCallback(Audio266434 audio266399, AudioItem localAudioItem) {
		this.aa = audio266399;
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
