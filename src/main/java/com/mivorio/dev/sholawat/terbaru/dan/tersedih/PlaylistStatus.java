/*
 * Enum of a playlist manager's operation states: values for work in progress, load outcomes
 * (fresh, stale, missing, failed, cancelled), and expand and save outcomes.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Status of a playlist manager's last operation, kept by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
