package com.dalvovik.dalvovik.Utilities;

/**
 * What is told when the app gains or loses audio focus.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
