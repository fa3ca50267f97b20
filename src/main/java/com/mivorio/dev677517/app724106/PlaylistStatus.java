/*
 * Names the stages a playlist manager reports while loading, expanding and saving a playlist, each
 * with its outcome.
 */
package com.mivorio.dev677517.app724106;

/**
 * A playlist manager's status. The names are persisted in shared preferences and read back with
 * valueOf, so they must never be renamed.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
