package com.brivofen.android.ottplayer;

/**
 * Logs the player's events (states, loads, tracks, errors) under the tag "EventLogger". ExoPlayer's
 * own logger does the work; register it with addAnalyticsListener.
 */
public class EventLogger extends com.google.android.exoplayer2.util.EventLogger {
}
