/*
 * Carries no data; each constant only marks which of the two ways was chosen.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * How an episode of a podcast plays when it is not downloaded yet: streamed, or downloaded and then played
 * (PodcastPreferences).
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
