/*
 * Has a single constant, STREAM, which is every value it can hold.
 */
package com.mivorio.dev677517.app724106;

/**
 * How the player gets a podcast's audio.
 */
public enum PlaybackMode
{
	STREAM
}
