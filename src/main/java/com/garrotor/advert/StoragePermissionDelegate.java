/*
 * Lets an app decide whether the ad library asks for storage permission.
 */
package com.garrotor.advert;

public interface StoragePermissionDelegate {
    boolean shouldAdLibraryRequestStoragePermission();
}
