/*
 * Lists how the player obtains its audio; streaming is the only way.
 */
package com.veldetro.boobamusique;

/**
 * How the player gets its audio. The PLAYER_TYPE extra carries the ordinal, so STREAM is 0.
 */
public enum PlayerType
{
    STREAM
}
