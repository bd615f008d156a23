package com.quaredex.seribulagu.dangdutkoplo;

final class Audio266434TrackInfoCallback implements MetadataFetchTask.Callback {
	
	final AudioItem item;
	final Audio266434 activity;
	
	Audio266434TrackInfoCallback(Audio266434 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		
		// Only these two error codes keep the stream's address in lastBadStreamUri; any other
		// code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_UNREADABLE_PAGE:
			case MetadataFetchTask.ERROR_NO_ANSWER:
				activity.lastBadStreamUri = streamUri;
				break;
			default:
				break;
		}
		
	}

}
