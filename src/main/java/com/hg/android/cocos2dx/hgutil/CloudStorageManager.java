package com.hg.android.cocos2dx.hgutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Cross-Communication with the native parts
 * of the libcloudstorage.
 */
public class CloudStorageManager {
    
    /**
     * Possible states of the libcloudstorage
     */
    public static enum CloudStorageState
    {
        /** not initialized */
        CloudStorage_Uninitialized,
        /** user not logged in */
        CloudStorage_Unauthorized,
        /** authorized user logged in */
        CloudStorage_Authorized
    };
    
    /** identifier of the backend manager for native callbacks */
    private static String MANAGER_NAME = "hgutil::CloudStorageManager";

    /**
     * Initialize the libcloudstorage system with the backend
     * specified by the moduleType. The backend will be added to
     * the list of available backends
     * 
     * @param moduleType
     *            the full qualified class name of the backend
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param backendData
     *            additional data passed to the backend
     */
    public static void init(String moduleType, String moduleIdentifier, HashMap<String, String> backendData) {
        // createBackend returns null when the class cannot be found, cannot be instantiated or is
        // not a CloudStorageBackend. In that case nothing is registered, and any backend already
        // stored under this identifier stays in place. Calls for an unregistered identifier fall
        // back to a no-op, false or 0.
        CloudStorageBackend newBackend = createBackend(moduleType);
        
        if (newBackend != null) {
            // A second init with an identifier that is already in use replaces the earlier backend
            // in the map. dispose is not called on the replaced instance.
            backends.put(moduleIdentifier, newBackend);
            
            // The backend is registered before its init runs. A call made from inside init back
            // through the manager with this identifier therefore already finds it.
            newBackend.init(moduleIdentifier, backendData);
        }
    }
    
    /**
     * Cleans up all data allocated by this backend.
     *
     * @param moduleIdentifier
     *              the identifier for the backend (makes it possible to have several
     *              online storage services at once
     */
    public static void dispose(String moduleIdentifier) {
        // dispose leaves the backend registered. Later calls with this identifier still reach the
        // disposed instance until another init replaces it.
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.dispose(moduleIdentifier);
        }
    }
    
    /**
     * Login to the cloud storage service.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void login(String moduleIdentifier) {
        // An unknown identifier makes this a silent no-op. No fireOnLoginFailed is sent for it.
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.login(moduleIdentifier);
        }
    }
    
    /**
     * Logout from the cloud storage service
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void logout(String moduleIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.logout(moduleIdentifier);
        }
    }
    
    /**
     * Check whether or not the cloud storage is available
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * 
     * @return true if the cloud storage is available, otherwise false
     */
    public static boolean isCloudStorageAvailable(String moduleIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
    	
        // An unknown identifier reports the storage as unavailable instead of throwing.
        return backend != null ? backend.isCloudStorageAvailable(moduleIdentifier) : false;
    }
    
    /**
     * Gets the number of cloud storage slots this backend provides
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     *
     * @return 0 if errors occurred or no slots available
     */
    public static int getCloudStorageSlots(String moduleIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // 0 is returned both for an unknown identifier and for a backend with no slots. The result
        // alone cannot tell these two cases apart.
        return backend != null ? backend.getCloudStorageSlots(moduleIdentifier) : 0;
    }
    
    /**
     * Gets the maximum data quota in the cloud storage
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * 
     * @return quota in bytes or 0 if an error occurred
     */
    public static long getCloudStorageQuota(String moduleIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // An unknown identifier yields 0, the same value the backend uses to signal an error.
        return backend != null ? backend.getCloudStorageQuota(moduleIdentifier) : 0;
    }
    
    /**
     * Gets the maximum data quota per slot in the cloud storage
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     *            
     * @return quota in bytes or 0 if an error occurred
     */
    public static long getCloudStorageQuotaForSlot(String moduleIdentifier, int slot) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // The slot is passed through without a range check here.
        return backend != null ? backend.getCloudStorageQuotaForSlot(moduleIdentifier, slot) : 0;
    }
    
    /**
     * Fetches the save data from the specified storage slot and 
     * returns the result by calling the native counterpart
     * 
     * @param slot
     *           the index of the storage slot in the cloud
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static boolean fetchCloudData(String moduleIdentifier, int slot) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // Returns false for an unknown identifier; otherwise it returns the backend's result. The
        // fetched data never comes back through this return value, only through the
        // fireOnLoadCloudData callbacks.
        return backend != null ? backend.fetchCloudData(moduleIdentifier, slot) : false;
    }
    
    /**
     * Writes the provided data to the cloud. A conflict callback might occur since another instance
     * of the game might have changed the data.
     * 
     * @param slot
     *           the index of the storage slot in the cloud
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param data
     *           the save data to write to the cloud
     * 
     */
    public static boolean writeCloudData(String moduleIdentifier, int slot, byte[] data) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // The data array is handed to the backend as it is. A conflict is reported separately
        // through fireOnWriteCloudDataConflict.
        return backend != null ? backend.writeCloudData(moduleIdentifier, slot, data) : false;
    }
    
    /**
     * Resolves a saved data conflict by keeping the specified version with all the data it has.
     * 
     * @param slot
     *            the index of the storage slot in the cloud whose conflict is to be resolved
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param version
     *            a string specifying the version (if available in this cloud storage module)
     * @param data
     *            the save data from the client to write back to the cloud
     */
    public static boolean resolveCloudDataConflict(String moduleIdentifier, int slot, String version, byte[] data) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        // version and data are forwarded unchanged. An unknown identifier returns false without
        // calling anything.
        return backend != null
                ? backend.resolveCloudDataConflict(moduleIdentifier, slot, version, data)
                : false;
    }
    
    /**
     * Show snapshot UI on mobile platforms.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param title
     *            the message shown in the UI
     * @param allowCreate
     *            if true, the UI shows an action to create snapshots
     * @param allowDelete
     *            if true, the UI shows an action to delete snapshots
     */
    public static void showSnapshots(
            String moduleIdentifier,
            String title,
            boolean allowCreate,
            boolean allowDelete) {
        
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            // Unlike the slot-based calls, the snapshot calls do not pass moduleIdentifier on. The
            // backend only receives its identifier through init.
            backend.showSnapshots(title, allowCreate, allowDelete);
        }
    }
    
    /**
     * Load the list of available snapshots.
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param forceReload
     *            if true, the snapshots are reloaded
     */
    public static void loadSnapshots(String moduleIdentifier, boolean forceReload) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.loadSnapshots(forceReload);
        }
    }
    
    /**
     * Load the snapshot content based on the snapshot file name.
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param fileName
     *            the name of the snapshot as a string
     * @param createIfNotExists
     *            if true, the snapshot is created if it does not exist
     */
    public static void loadSnapshot(String moduleIdentifier, String fileName,
            boolean createIfNotExists) {
        
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.loadSnapshot(fileName, createIfNotExists);
        }
    }
    
    /** 
     * Save the data for the specified Snapshot with the
     * duration play time, and the description string.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier
     *            the identifier of the snapshot as a string
     * @param description
     *            the description of the snapshot
     * @param length_ms
     *            the overall game time in milliseconds
     * @param saveData
     *            the data to save
     */
    public static void saveAndCloseSnapshot(String moduleIdentifier,
            String snapshotIdentifier,
            String description,
            long length_ms,
            byte[] saveData) {
        
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.saveAndCloseSnapshot(snapshotIdentifier, description, length_ms, saveData);
        }
    }
    
    /** Close the snapshot without saving the changes */
    public static void discardAndCloseSnapshot(String moduleIdentifier, String snapshotIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.discardAndCloseSnapshot(snapshotIdentifier);
        }
    }
    
    /** Delete the specified snapshot. */
    public static void deleteSnapshot(String moduleIdentifier, String snapshotIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.deleteSnapshot(snapshotIdentifier);
        }
    }
    
    /**
     * Resolve the given version conflict by using the snapshot
     * with the specified snapshotIdentifier.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param conflictIdentifier
     *            a unique identifier for the conflict
     * @param snapshotIdentifier
     *            the identifier of the snapshot to keep
     */
    public static void resolveSnapshotConflict(String moduleIdentifier, String conflictIdentifier,
            String snapshotIdentifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            // conflictIdentifier is the value delivered earlier as the first string of
            // fireOnSnapshotLoadConflict.
            backend.resolveSnapshotConflict(conflictIdentifier, snapshotIdentifier);
        }
    }
    
    /**
     * Request the cover image for the specified snapshot
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param identifier
     *            a unique identifier of the snapshot
     */
    public static void requestCoverImage(String moduleIdentifier, String identifier) {
        CloudStorageBackend backend = backends.get(moduleIdentifier);
        
        if (backend != null) {
            backend.requestCoverImage(identifier);
        }
    }
    
    /**
     * Creates a instance of the specified backend
     * 
     * @param moduleName
     *            the full qualified name of the backend class
     * @return the instance of the backend which was created
     *         or null if not found
     */
    private static CloudStorageBackend createBackend(String moduleName) {
        Class<? extends CloudStorageBackend> backendClass;
        
        CloudStorageBackend newBackend = null;
        try {
            // The cast is unchecked. A class that is not a CloudStorageBackend only fails when the
            // new instance is assigned, which raises the ClassCastException caught below.
            backendClass = (Class<? extends CloudStorageBackend>) Class.forName(moduleName);
            // This needs an accessible no-argument constructor; without one,
            // InstantiationException or IllegalAccessException is caught below. Anything the
            // constructor itself throws is not among the caught types and reaches the caller of
            // init.
            newBackend = backendClass.newInstance();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        
        // Every failure above is only printed. The caller sees null, and nothing is reported to
        // native.
        return newBackend;
    }
    
    /**
     * Callback to native when onLogin from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnLogin(String moduleIdentifier) {
        // The event name is a string literal, so renaming this method does not change what native
        // receives. Events without data pass null instead of a string array.
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnLogin", moduleIdentifier, null);
    }

    /**
     * Callback to native when onLoginFailed from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnLoginFailed(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnLoginFailed", moduleIdentifier, null);
    }

    /**
     * Callback to native when onLogout from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnLogout(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnLogout", moduleIdentifier, null);
    }
    
    /**
     * Callback to native when onLoadCloudDataSuccess from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot
     *            the slot index for the data load
     * @param data
     *            the loaded data as byte array
     */
    public static void fireOnLoadCloudDataSuccess(String moduleIdentifier, int slot, byte[] data) {
        // Integers cross the bridge as decimal strings. For the cloud data events, the slot is
        // always element 0.
        String[] intData = new String[] { String.valueOf(slot) };
        
        // The byte payload goes as a separate argument, and its length is not repeated in the
        // strings.
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnLoadCloudDataSuccess", moduleIdentifier, intData, data);
    }
    
    /**
     * Callback to native when onLoadCloudDataFailed from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot
     *            the slot index for the failed load
     */
    public static void fireOnLoadCloudDataFailed(String moduleIdentifier, int slot) {
        String[] intData = new String[] { String.valueOf(slot) };
        
        NativeMessageHandler.fireNativeCallback(
        		MANAGER_NAME, "fireOnLoadCloudDataFailed", moduleIdentifier, intData);
    }
    
    /**
     * Callback to native when onLoadCloudDataConflict occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot
     *            the slot index for the data conflict
     * @param version the version
     * @param localData
     *            the local data
     * @param remoteData
     *            the remote (cloud) data in conflict
     */
    public static void fireOnLoadCloudDataConflict(String moduleIdentifier, int slot, byte[] localData,
            byte[] remoteData, String version) {
        // Both arrays must be non-null, because reading .length on a null array throws
        // NullPointerException before anything is sent. Layout of the strings: slot, version,
        // local length, remote length. The two lengths are the only way to tell where the local
        // bytes end in the combined payload.
        String[] stringData = new String[] {
                String.valueOf(slot),
                version,
                String.valueOf(localData.length),
                String.valueOf(remoteData.length) };
        
        // If the catch below is ever reached, no conflict callback is sent at all.
        try {
        	// Local data is written first and remote data second. For example, 10 local bytes and
        	// 6 remote bytes give a 16-byte payload: offsets 0 to 9 are local and the remote data
        	// starts at offset 10.
        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(localData);
			outputStream.write(remoteData);
	        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnLoadCloudDataConflict",
	                moduleIdentifier, stringData, outputStream.toByteArray());
			
		} catch (IOException e) {
			// should not happen
		}
    }
    
    /**
     * Callback to native when onWriteCloudDataSucess from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot
     *            the slot index for the write operation
     */
    public static void fireOnWriteCloudDataSuccess(String moduleIdentifier, int slot) {
        String[] stringData = new String[] { String.valueOf(slot) };
        
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnWriteCloudDataSuccess", moduleIdentifier, stringData);
    }
    
    /**
     * Callback to native when onWriteCloudDataFailed from cloud storage occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot
     *            the slot index for the failed write operation
     */
    public static void fireOnWriteCloudDataFailed(String moduleIdentifier, int slot) {
        String[] stringData = new String[] { String.valueOf(slot) };
        
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnWriteCloudDataFailed", moduleIdentifier, stringData);
    }
    
    /**
     * Callback to native when onWriteCloudDataConfict occurred
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param slot the slot index for the conflict operation
     * @param version the version
     * @param localData
     *            the local data
     * @param remoteData
     *            the data in conflict on the server
     */
    public static void fireOnWriteCloudDataConflict(String moduleIdentifier, int slot,
            byte[] localData, byte[] remoteData, String version) {
        // Same string layout and same byte order (local, then remote) as
        // fireOnLoadCloudDataConflict. Null arrays throw here in the same way.
        String[] stringData = new String[] {
                String.valueOf(slot),
                version,
                String.valueOf(localData.length),
                String.valueOf(remoteData.length) };
        
        // A caught IOException means this conflict is never reported to native.
        try {
        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(localData);
			outputStream.write(remoteData);
	        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnWriteCloudDataConflict",
	                moduleIdentifier, stringData, outputStream.toByteArray());
		} catch (IOException e) {
			// should not actually happen
		}
    }
    
    /**
     * Callback method which is called when a single snapshot has been received.
     * 
     * @param moduleIdentifier
     * 	   the identifier for the backend (makes it possible to have several
     *     online storage services at once
     * @param snapshotIdentifier the unique identifier of the snapshot
     * @param description a description text
     * @param length_ms the snapshot playing time in milliseconds
     * @param lastModificationTime the time the snapshot was last saved at
     * @param saveData the save data of the snapshot
     */
    public static void fireOnReceivedSnapshot(String moduleIdentifier,
            String snapshotIdentifier,
            String description,
            long length_ms,
            long lastModificationTime,
            byte[] saveData) {
        
        // The two longs are sent as decimal strings in the order given here. A null description or
        // identifier becomes a null array element.
        String[] stringData = new String[] {
                snapshotIdentifier,
                description,
                String.valueOf(length_ms),
                String.valueOf(lastModificationTime) };
        
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnReceivedSnapshot",
                moduleIdentifier, stringData, saveData);
    }
    
    /**
     * Callback method which is called when all snapshots has been received.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnReceivedSnapshots(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnReceivedSnapshots", moduleIdentifier, null);
    }
    
    /**
     * Callback method which is called when loading snapshots failed.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnFailedToReceiveSnapshots(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnFailedToReceiveSnapshots", moduleIdentifier, null);
    }
    
    /**
     * Callback method which is called when snapshot has been loaded.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier
     * 			the identifier of the loaded snapshot
     * @param isNewSnapshot
     * 			flag that indicates, whether the snapshot has just been created
     */
    public static void fireOnSnapshotLoaded(String moduleIdentifier, String snapshotIdentifier, boolean isNewSnapshot) {
    	String[] stringData = new String[2];
    	
    	stringData[0] = snapshotIdentifier;
    	// Booleans cross the bridge as the strings "1" and "0", just as in fireOnSnapshotSelected
    	// and fireOnPendingSnapshot.
    	stringData[1] = isNewSnapshot ? "1" : "0";
    	
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnSnapshotLoaded", moduleIdentifier, stringData);
    }

    /**
     * Callback method which is called when snapshot loading failed.
     *
     * @param moduleIdentifier
     *     the identifier for the backend (makes it possible to have several
     *     online storage services at once
     * @param snapshotIdentifier the identifier of the failed snapshot
     */
    public static void fireOnFailedToLoadSnapshot(String moduleIdentifier, String snapshotIdentifier)
    {
        String[] stringData = new String[1];

        stringData[0] = snapshotIdentifier;

        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnFailedToLoadSnapshot", moduleIdentifier, stringData);
    }

    /**
     * Callback method which is called when the load of a snapshot causes 
     * a conflict which should be resolved with resolveSnapshotConflict.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param conflictIdentifier
     * 			  a unique identifier for the conflict
     * @param localSnapshotIdentifier
     * 			  the identifier of the local snapshot
     * @param remoteSnapshotIdentifier
     * 			  the identifier of the remote snapshot
     */
    public static void fireOnSnapshotLoadConflict(String moduleIdentifier, String conflictIdentifier, 
        String localSnapshotIdentifier, String remoteSnapshotIdentifier) {
        
        // The order is fixed: conflict, local, remote. The conflict id is what
        // resolveSnapshotConflict later expects back, together with the id of the chosen snapshot.
        String[] stringData = new String[3];
        
        stringData[0] = conflictIdentifier;
        stringData[1] = localSnapshotIdentifier;
        stringData[2] = remoteSnapshotIdentifier;
        
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnSnapshotLoadConflict", moduleIdentifier, stringData);
    }
    
    /**
     * Callback method which is called when snapshot has been saved.
     *
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier
     *            the identifier of the saved snapshot
     */
    public static void fireOnSnapshotSaved(String moduleIdentifier, String snapshotIdentifier) {
        String[] stringData = new String[1];
        stringData[0] = snapshotIdentifier;
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnSnapshotSaved", moduleIdentifier, stringData);
    }
    
    /**
     * Callback method which is called when snapshot saving failed.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier 
     *           the identifier of the snapshot that failed to save        
     */
    public static void fireOnFailedToSaveSnapshot(String moduleIdentifier, String snapshotIdentifier) {
        String[] stringData = new String[1];
        stringData[0] = snapshotIdentifier;
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnFailedToSaveSnapshot", moduleIdentifier, stringData);
    }
    
    /**
     * Callback for a conflict while saving a snapshot. It is not
     * forwarded to the native side.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier 
     *           the identifier of the snapshot that failed to save
     * @param localSaveData
     * 		the local data of the snapshot
     * @param remoteSaveData
     * 		the remote data of the snapshot
     */
    public static void fireOnSnapshotSaveConflict(String moduleIdentifier, String snapshotIdentifier,
            byte[] localSaveData, byte[] remoteSaveData) {
    }
    
    /**
     * Callback method which is called when snapshot deletion has been finished.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier 
     *           the identifier of the snapshot that has been deleted    
     */
    public static void fireOnSnapshotDeleted(String moduleIdentifier, String snapshotIdentifier) {

        String[] stringData = new String[1];
        stringData[0] = snapshotIdentifier;
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnSnapshotDeleted", moduleIdentifier, stringData);
    }
    
    /**
     * Callback method which is called when snapshot deletion failed;
     *
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier 
     *           the identifier of the snapshot that could not be deleted    
     */
    public static void fireOnFailedToDeleteSnapshot(String moduleIdentifier, String snapshotIdentifier) {
        String[] stringData = new String[1];
        stringData[0] = snapshotIdentifier;
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnFailedToDeleteSnapshot", moduleIdentifier, stringData);
    }
    
    /**
     * Callback method which is called when selected snapshot has been received.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier
     *            the identifier of the selected snapshot
     * @param newSnapshot
     * 			  flag indicating whether the returned snapshot is a new
     * 			  snapshot or an existing one
     */
    public static void fireOnSnapshotSelected(String moduleIdentifier, String snapshotIdentifier, boolean newSnapshot) {
        String[] stringData = new String[2];

        stringData[0] = snapshotIdentifier;
        // Same "1"/"0" encoding as fireOnSnapshotLoaded.
        stringData[1] = newSnapshot ? "1" : "0";

        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnSnapshotSelected", moduleIdentifier, stringData);
    }
    
    /**
     * Callback method which is called when snapshot ui has been closed.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     */
    public static void fireOnUIClosed(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnUIClosed", moduleIdentifier, null);
    }
    
    /**
     * Callback method which is called when onPendingSnapshot has been called.
     * 
     * @param moduleIdentifier
     *            the identifier for the backend (makes it possible to have several
     *            online storage services at once
     * @param snapshotIdentifier
     *            the identifier of the pending snapshot
     * @param isNewSnapshot
     * 			  flag indicating whether the returned snapshot is a new snapshot or an 
     *            existing one
     */
    public static void fireOnPendingSnapshot(String moduleIdentifier, String snapshotIdentifier, boolean isNewSnapshot) {
    	String[] stringData = new String[2];
    	
    	stringData[0] = snapshotIdentifier;
    	stringData[1] = isNewSnapshot ? "1" : "0";
    	
        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnPendingSnapshot", moduleIdentifier, stringData);
    }

    /**
     * Callback method which is called when the cover image data
     * for the requested snaphot is sent.
     * 
     * @param moduleIdentifier
     * 		the identifier for the backend (makes it possible to have several
     *      online storage services at once		
     * @param snapshotIdentifier 
     *      the snapshotIdentifier of the requested snapshot       
     * @param data
     * 		the cover image data.
     */
    public static void fireOnCoverImageReceived(String moduleIdentifier, String snapshotIdentifier, byte[] data) {
        // The snapshot id goes in the strings and the image bytes go in the payload. The image
        // format is whatever the backend supplies.
        String[] stringData = new String[1];

        stringData[0] = snapshotIdentifier;

        NativeMessageHandler.fireNativeCallback(MANAGER_NAME, "fireOnCoverImageReceived",
                moduleIdentifier, stringData, data);
    }
    
    /**
     * Keyed by moduleIdentifier. Only init adds entries and nothing removes them, not even
     * dispose. This is a plain HashMap with no locking, so init and lookups from different threads
     * are not coordinated here.
     */
    private static HashMap<String, CloudStorageBackend> backends = new HashMap<String, CloudStorageBackend>();
}
