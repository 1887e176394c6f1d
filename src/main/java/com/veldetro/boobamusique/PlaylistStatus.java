/*
 * Names every state a playlist manager passes through while loading, expanding and saving, plus
 * outcomes such as stale, fresh or not found.
 */
package com.veldetro.boobamusique;

/**
 * The state of a playlist manager, persisted by name in its preferences under "STATUS".
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
