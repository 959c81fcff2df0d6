/*
 * LOADING, EXPANDING and SAVING mark work in progress; the constants that follow each one are its
 * outcomes.
 */
package com.ixrorel.jordandev;

/**
 * Status of the playlist manager, stored in shared preferences under the constant's name.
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
