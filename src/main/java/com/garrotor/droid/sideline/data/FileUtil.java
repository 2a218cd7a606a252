/*
 * Deletes a file, or a directory tree depth first, logging each failure and returning false if any
 * deletion failed while still trying the rest.
 */
package com.garrotor.droid.sideline.data;

import com.garrotor.droid.sideline.common.Logger;

import java.io.File;

public class FileUtil {
    public static boolean purge(File f) {
        boolean ret = true;
        if(f.isDirectory()) {
            for(File child : f.listFiles()) {
                if(!purge(child)) {
                    ret = false;
                }
            }
        }
        if(!f.delete()) {
            ret = false;
            Logger.logWarning("FileCache - Could not delete file:"+f);
        }
        return ret;
    }
}
