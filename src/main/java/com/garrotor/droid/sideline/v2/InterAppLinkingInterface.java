/*
 * Callback that receives a link when no native content matches it.
 */
package com.garrotor.droid.sideline.v2;

public interface InterAppLinkingInterface {
    void onArticleNotFound(String articleUrl);
}
