/*
 * Lets an app hear of an ad's MRAID state changes and closing.
 */
package com.garrotor.advert;

public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
