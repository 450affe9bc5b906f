/*
 * How an episode is played by default (the DEFAULT_PLAY_MODE preference): streamed from its URL,
 * or downloaded to the cache first and played from there.
 */
package com.mivorio.dev391844.app598321;

public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
