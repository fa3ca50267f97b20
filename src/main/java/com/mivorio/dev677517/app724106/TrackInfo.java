/*
 * Plain holder for the title, album, artist and year strings; any field may be null.
 */
package com.mivorio.dev677517.app724106;

/**
 * The tags of a track, as a track-info lookup read them.
 */
public class TrackInfo
{
	public String title;
	public String album;
	public String artist;
	public String year;
}
