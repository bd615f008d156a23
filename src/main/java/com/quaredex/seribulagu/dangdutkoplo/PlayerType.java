/*
 * Has one constant, so every choice of player means streaming.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
