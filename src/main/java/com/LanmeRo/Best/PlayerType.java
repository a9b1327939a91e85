package com.LanmeRo.Best;

/**
 * How remote episodes are played: STREAM plays them from the server, DOWNLOAD fetches them into
 * the cache first and plays the cached file.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
