/*
 * Holds package-level int codes for operation outcomes (success, failed, conflict) and operation
 * kinds (load, write), plus one backend-data key string.
 */
package com.hg.android.cocos2dx.hgutil;

/**
 * Defines constants passed across the native bridge.
 */
public class CloudStorageTypes {
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILED = 1;
    static final int RESULT_CONFLICT = 2;
    
    static final int OPERATION_ON_LOAD = 0;
    static final int OPERATION_ON_WRITE = 1;
    
    static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "socialgamingmanager.debug.enable.logs";
}
