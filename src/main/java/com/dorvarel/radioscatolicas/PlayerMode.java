/*
 * Lists the modes the player can be in; STREAM is the only one.
 */
package com.dorvarel.radioscatolicas;

public enum PlayerMode {
    STREAM
}
