/*
 * Single-value enum for the one way AudioService plays tracks.
 */
package com.sytabex.musikpopsunda;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE extra (STREAM is 0).
 */
public enum PlayerType {
    STREAM
}
