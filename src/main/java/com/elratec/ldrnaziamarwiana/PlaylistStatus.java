/*
 * Loading, expanding and saving each have an in-progress constant followed by their outcomes;
 * saving alone has no cancelled outcome.
 */
package com.elratec.ldrnaziamarwiana;

/**
 * The steps of a playlist load, expand or save, as the playlist manager records them.
 */
public enum PlaylistStatus {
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
