/*
 * Callback through which a lookup delivers its TrackInfo result or null.
 */
package com.mivorio.dev677517.app724106;

/**
 * Gets the tags an asset or URL lookup read: null when it could read none.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
