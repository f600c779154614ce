/*
 * Single-value enum for how audio is reached; PodcastPreferences falls back to STREAM when nothing
 * is stored.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * How the player reaches its audio.
 */
public enum PlayerType {
    STREAM
}
