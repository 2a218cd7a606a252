/*
 * Maps each hostable ad screen to the fully qualified class name of its delegate, which
 * createDelegate instantiates by reflection.
 */
package com.garrotor.advert.internal;

/**
 * The screens AdActivity can host, each an AdActivityBase delegate named by class.
 */
public enum Activities {
    EXPANDED_AD_ACTIVITY("com.garrotor.advert.internal.ExpandedAdActivity"),
    SPLASH_AD_ACTIVITY("com.garrotor.advert.SplashAdActivity");

    private final String delegateClass;

    Activities(String delegateClass) {
        this.delegateClass = delegateClass;
    }

    public AdActivityBase createDelegate() {
        try {
            // The delegate class needs a public no-argument constructor. Any reflection failure
            // becomes an unchecked IllegalStateException.
            return (AdActivityBase) Class.forName(delegateClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
