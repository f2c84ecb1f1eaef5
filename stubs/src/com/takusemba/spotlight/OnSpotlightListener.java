// Stand-in for Spotlight (com.github.takusemba:spotlight 2.0.x), which is not served: the listener
// told when a Spotlight starts and ends. Only the members the app calls.
package com.takusemba.spotlight;

public interface OnSpotlightListener {

    void onStarted();

    void onEnded();
}
