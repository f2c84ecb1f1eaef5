/*
 * Stand-in for com.dewarder:holdingbutton (HoldingButtonLayoutListener), which is not served:
 * the callbacks of the hold-to-record gesture that the app's chat screen implements.
 */
package com.dewarder.holdinglibrary;

public interface HoldingButtonLayoutListener {

    /** The finger went down on the holding view; the gesture is about to start. */
    void onBeforeExpand();

    /** The gesture has started and is being held. */
    void onExpand();

    /** The finger was lifted (or the gesture was interrupted); the gesture is about to end. */
    void onBeforeCollapse();

    /** The gesture ended; isCancel is true when the finger had slid far enough to cancel. */
    void onCollapse(boolean isCancel);

    /**
     * The finger moved: offset is the slide towards the start edge as a fraction of the layout
     * width (0 = where it went down), isCancel tells whether releasing now would cancel.
     */
    void onOffsetChanged(float offset, boolean isCancel);
}
