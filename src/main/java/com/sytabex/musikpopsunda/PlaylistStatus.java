/*
 * Constants come in phases: UNKNOWN, then loading, expanding and saving, each with an in-progress,
 * result and error state, and cancelled states for loading and expanding.
 */
package com.sytabex.musikpopsunda;

/**
 * The state of a screen's PlaylistManager. Managers store the constant's name in shared
 * preferences and send it as EXTRA_STATUS, so the names must not change.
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
