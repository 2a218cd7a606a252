package com.garrotor.advert;

import android.net.Uri;

/**
 * Asked first when an ad is clicked. Returning true consumes the click.
 */
public interface AdClickedListener {
    boolean onAdClicked(Ad ad, Uri destination);
}
