/*
 * Connects Google Play Games saved-game snapshots to the native cloud-storage layer. Each request
 * (load, open, save, delete, resolve a conflict) runs its blocking SnapshotAPI call in an
 * AsyncTask background step, then reports the outcome through CloudStorageManager callbacks in
 * onPostExecute, tagged with the module identifier. init must run before any snapshot call,
 * because it supplies the GameHelper that every call and every sign-in check uses. Opening a
 * snapshot records it in mOpenSnapshots so a later saveSnapshot can write and commit it. A
 * conflict found while opening parks the resolution contents and snapshot id until
 * resolveSnapshotConflict consumes them, and sign-out clears all of this cached state.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.snapshot.Snapshots.CommitSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.DeleteSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.LoadSnapshotsResult;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.google.games.GameHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves three roles at once: the cloud-storage backend called by the native side, the GameHelper
 * listener for sign-in events, and the listener for the snapshot picker's activity result.
 */
public class CloudStorageBackendGooglePlay implements CloudStorageBackend, GameHelper.GameHelperListener, IActivityResultListener {

    /**
     * Key looked up in the backendData map passed to the constructor; when the key is absent,
     * debug logging defaults to off.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

    // the identifier of the module linking to this backend
    private String mModuleIdentifier;
    // if set to true debug output will be logged
    private boolean mEnableDebugLogs;

    // helper class to interface with the GoogleGamesClient
    private GameHelper mGameHelper = null;

    // the code of the activity showing the snapshot list
    // where the result will return
    private int mShowSnapshotsRequestCode;

    // identifier for current conflicting snapshot
    private HashMap<String, String> mConflictIdentifier = new HashMap<String, String>();
    // contents of the current conflicting snapshot
    private HashMap<String, SnapshotContents> mConflictContents = new HashMap<String, SnapshotContents>();

    /**
     * Snapshots opened and not yet committed, keyed by the identifier used to open them.
     * saveSnapshot can only commit entries found here. Synchronized, as deleteSnapshot changes
     * it on a worker thread.
     */
    private Map<String, Snapshot> mOpenSnapshots = Collections.synchronizedMap(new HashMap<String, Snapshot>());

    // metadata of the known snapshots (synchronized, as deleteSnapshot changes it on a worker thread)
    private Map<String, SnapshotMetadata> mSnapshotMetaData = Collections.synchronizedMap(new HashMap<String, SnapshotMetadata>());

    /**
     * CloudStorageBackendGooglePlay Constructor
     *
     * @param moduleIdentifier the native module
     */
    public CloudStorageBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData) {
        // Only stores configuration and does not touch Play services, so init must follow before
        // login or any snapshot call can succeed.
        mModuleIdentifier = moduleIdentifier;

        // read whether debug logs are enabled
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
    }

    /**
     * Until this runs, mGameHelper is null, so login reports failure and isAuthorized returns
     * false. The registered request code is the one showSnapshots launches the picker with, so
     * onActivityResult receives that picker's result.
     */
    public void init() {
        // attach to global gameclient to fetch events from signin process
        mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
        // save request code
        mShowSnapshotsRequestCode = PluginRegistry.registerActivityResultListener(this);
    }

    /**
     * Undoes init in reverse order. Once the helper is nulled, isCloudStorageAvailable returns
     * false, so background saves and conflict resolutions that start afterwards commit nothing and
     * report failure.
     */
    public void dispose() {
        // unregister request code
        PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
        // detach from google play services
        GooglePlayServicesWrapper.getInstance().detachClient(this);
        // reset internal helper class
        mGameHelper = null;
    }

    // attempts to sign in to play services
    public void login() {
        // The outcome of a started sign-in arrives later through onSignInSucceeded or
        // onSignInFailed. Without a helper (before init or after dispose) failure is reported at
        // once, so the caller still gets an answer.
        if (mGameHelper != null) {
            mGameHelper.beginUserInitiatedSignIn();
        } else {
            CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
        }
    }

    public void logout() {
        // Signs out only when currently signed in; otherwise nothing happens and no callback is
        // fired.
        if (isAuthorized()) {
            mGameHelper.signOut();
        }
    }

    /**
     * Callback for the GameHelper
     */
    public void onClosedUI() {
    }

    // handle logout events
    public void onSignOut() {
        // Open snapshots, parked conflicts and cached metadata all belong to the signed-out
        // player. After this clear, saveSnapshot and resolveSnapshotConflict find nothing and fail
        // until snapshots are reopened, and the next loadSnapshots announces every snapshot again
        // because the timestamp cache is empty.
        mConflictIdentifier.clear();
        mConflictContents.clear();
        mOpenSnapshots.clear();
        mSnapshotMetaData.clear();
    }

    // no need to unregister here
    public void onPlayServicesWillStop() {
    }

    public boolean isCloudStorageAvailable() {
        return isAuthorized();
    }

    /**
     * Snapshot API
     */
    public void showSnapshots(String title, boolean allowAdd, boolean allowDelete) {
        // A null intent means the picker cannot be built, and the UI-closed event is then fired
        // immediately so the native side does not wait for a picker that never opens. Otherwise
        // the selection comes back through onActivityResult under mShowSnapshotsRequestCode.
        Intent intent = SnapshotAPI.getSelectSnapshotIntent(mGameHelper, title, allowAdd, allowDelete);
        if (intent != null) {
            FrameworkWrapper.getActivity().startActivityForResult(intent, mShowSnapshotsRequestCode);
        } else {
            CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
        }
    }

    /**
     * Lists all snapshots and announces each new or changed one to the native side before
     * reporting the full name list. forceReload is passed straight to SnapshotAPI.load.
     */
    public void loadSnapshots(final boolean forceReload) {

        if (mEnableDebugLogs) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshots()\n");
            buffer.append("    Force reload: ").append(forceReload ? "true" : "false").append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        AsyncTask<Void, Void, LoadSnapshotsResult> task = new AsyncTask<Void, Void, LoadSnapshotsResult>() {

            protected LoadSnapshotsResult doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread. onPostExecute then runs on the main thread,
                // where all callbacks and the metadata cache updates below happen.
                return SnapshotAPI.load(mGameHelper, forceReload);
            }

            protected void onPostExecute(LoadSnapshotsResult result) {

                // A null result is treated as failure in the same way as a non-OK status below.
                if (result == null) {
                    CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
                } else {
                    int statusCode = result.getStatus().getStatusCode();

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");
                        buffer.append("    Status: ").append(statusCode).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    // Stale data from a network error is accepted like OK, so the cached list is
                    // still reported when the service cannot be reached.
                    if (statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA) {
                        SnapshotMetadataBuffer buffer = result.getSnapshots();

                        ArrayList<String> snapshotList = new ArrayList<String>();

                        SnapshotMetadata currentElement;

                        // The returned name list holds every snapshot in the buffer. Only the
                        // native-snapshot creation below is limited to new or updated entries.
                        int n = buffer.getCount();
                        for(int i = 0; i < n; i++) {
                            currentElement = buffer.get(i);

                            snapshotList.add(currentElement.getUniqueName());

                            if (mEnableDebugLogs) {
                                StringBuffer logBuffer = new StringBuffer();
                                logBuffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");
                                logBuffer.append("    ID: ").append(currentElement.getSnapshotId()).append("\n");
                                logBuffer.append("    Name: ").append(currentElement.getUniqueName()).append("\n");
                                logBuffer.append("    Title: ").append(currentElement.getTitle()).append("\n");
                                logBuffer.append("    Description: ").append(currentElement.getDescription()).append("\n");
                                logBuffer.append("    Playtime: ").append(currentElement.getPlayedTime()).append("\n");
                                logBuffer.append("    Last Modified: ").append(currentElement.getLastModifiedTimestamp()).append("\n");
                                logBuffer.append("    Cover Image URL: ").append(currentElement.getCoverImageUri());
                                FrameworkWrapper.logDebug(logBuffer.toString());
                            }

                            // Compares against the cached metadata for the same unique name. For
                            // example, cached timestamp 1000 and incoming 2000 re-announces the
                            // snapshot, while equal timestamps skip it. The playtime sent is
                            // converted from milliseconds to seconds, so 90500 becomes 90.
                            SnapshotMetadata current = mSnapshotMetaData.get(currentElement.getUniqueName());
                            // only call fire create native snapshot if this is a new or updated snapshot
                            if (current == null || (current != null && current.getLastModifiedTimestamp() < currentElement.getLastModifiedTimestamp())) {
                                // freeze() stores a copy that stays valid after the buffer is
                                // released below; the element taken from the buffer itself does
                                // not.
                                mSnapshotMetaData.put(currentElement.getUniqueName(), currentElement.freeze());
                                // inform cpp side about new snapshot
                                CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, currentElement.getUniqueName(), currentElement.getDescription(),
                                        currentElement.getPlayedTime() / 1000L, currentElement.getLastModifiedTimestamp(), null);
                            }
                        }

                        // Released only after the loop, because every element read above comes
                        // from this buffer.
                        buffer.release();

                        // Converts the collected names to the array form the success callback
                        // takes; an empty buffer yields an empty array, not a failure.
                        String[] snapshotIdentifiers = new String[snapshotList.size()];
                        snapshotIdentifiers = snapshotList.toArray(snapshotIdentifiers);

                        CloudStorageManager.fireOnLoadSnapshotsSuccess(mModuleIdentifier, snapshotIdentifiers);
                    } else {
                        CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Opens one snapshot by name, reads its full contents and hands them to the native side. On
     * success the Snapshot stays in mOpenSnapshots for saveSnapshot; a conflict is either
     * auto-resolved (when creating) or handed to the native side to decide.
     */
    public void openSnapshot(final String snapshotIdentifier, final boolean createIfNotExists) {

        if (mEnableDebugLogs) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
            buffer.append("    FileName: ").append(snapshotIdentifier).append("\n");
            buffer.append("    CreateIfNotExists: ").append(createIfNotExists ? "true" : "false").append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        AsyncTask<Void, Void, OpenSnapshotResult> task = new AsyncTask<Void, Void, OpenSnapshotResult>() {

            protected OpenSnapshotResult doInBackground(Void... params) {
                // With createIfNotExists true, the service is asked to create the snapshot when
                // the name is unknown.
                return SnapshotAPI.open(mGameHelper, snapshotIdentifier, createIfNotExists);
            }

            protected void onPostExecute(OpenSnapshotResult result) {

                if (result == null) {
                    // failed to open snapshot
                    CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                } else {
                    int statusCode = result.getStatus().getStatusCode();

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
                        buffer.append("    onPostExecute: ").append(statusCode);
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    // Only OK reads data. The conflict status takes a separate branch, and every
                    // other status reports an open failure.
                    if (statusCode == GamesStatusCodes.STATUS_OK) {
                        try {

                            Snapshot snapshot = result.getSnapshot();
                            SnapshotMetadata metadata = snapshot.getMetadata();
                            // readFully can throw IOException, which the catch below turns into an
                            // open failure for this identifier.
                            byte[] snapshotData = snapshot.getSnapshotContents().readFully();

                            if (mEnableDebugLogs) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append("    ID: ").append(metadata.getSnapshotId()).append("\n");
                                buffer.append("    Name: ").append(metadata.getUniqueName()).append("\n");
                                buffer.append("    Title: ").append(metadata.getTitle()).append("\n");
                                buffer.append("    Description: ").append(metadata.getDescription()).append("\n");
                                buffer.append("    Playtime: ").append(metadata.getPlayedTime()).append("\n");
                                buffer.append("    Last Modified: ").append(metadata.getLastModifiedTimestamp()).append("\n");
                                buffer.append("    Cover Image URL: ").append(metadata.getCoverImageUri()).append("\n");
                                buffer.append("    Data Size: ").append(snapshotData != null ? snapshotData.length : "<null>");
                                FrameworkWrapper.logDebug(buffer.toString());
                            }

                            // Registered before any callback fires, so a saveSnapshot triggered by
                            // the success event already finds the open snapshot. The map key is
                            // the name passed in, not the snapshot's own id.
                            mOpenSnapshots.put(snapshotIdentifier, snapshot);

                            // data is fully loaded
                            CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(),
                                    snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000,
                                    snapshot.getMetadata().getLastModifiedTimestamp(), snapshotData);

                            // fire the callback that the snapshot has been opened, if the data array is 0 a new snapshot was created
                            CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, createIfNotExists && snapshotData.length == 0);

                        } catch(IOException e) {
                            // failed to read data from snapshot cache
                            CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                        }

                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                        // When creating, the conflict is resolved automatically to an empty
                        // snapshot, and the caller only sees the final open success or failure.
                        if (createIfNotExists) {
                            resolveSnapshotCreateConflict(result, snapshotIdentifier);
                        } else {
                            // Otherwise the server snapshot's id and the resolution contents are
                            // parked under the requested name. The native side receives both
                            // versions and later calls resolveSnapshotConflict with its chosen
                            // data, which reads these two maps.
                            mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());
                            mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
                            receivedSnapshotConflictData(result, snapshotIdentifier);
                        }
                    } else {
                        // failed to open snapshot
                        CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Commits new data to a snapshot previously opened through openSnapshot or a conflict
     * resolution; the snapshot is closed once the commit succeeds.
     */
    public void saveSnapshot(final String snapshotIdentifier, final String description, final long duration, final byte[] data) {

        if (mEnableDebugLogs) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
            buffer.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
            buffer.append("    Description: ").append(description).append("\n");
            buffer.append("    Duration: ").append(duration).append("\n");
            buffer.append("    DataSize: ").append(data != null ? data.length : "<null>").append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        AsyncTask<Void, Void, CommitSnapshotResult> task = new AsyncTask<Void, Void, CommitSnapshotResult>() {

            protected CommitSnapshotResult doInBackground(Void... params) {
                // Looked up by the same name used in openSnapshot, so a name never opened, already
                // committed, or cleared by sign-out or delete finds nothing here.
                Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
                CommitSnapshotResult result = null;

                // If the player is not signed in, the snapshot is not open, or it has no contents,
                // result stays null and onPostExecute reports a save failure.
                if (isCloudStorageAvailable() &&
                    snapshot != null &&
                    snapshot.getSnapshotContents() != null) {
                    // Replaces the whole snapshot contents with the given bytes; it does not
                    // append.
                    snapshot.getSnapshotContents().writeBytes(data);

                    SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
                    builder.setDescription(description);
                    // duration arrives in seconds and is stored in milliseconds, so 90 becomes
                    // 90000.
                    builder.setPlayedTimeMillis(duration * 1000);

                    try {
                        // A cover image is picked up only if a PNG with this derived name exists
                        // in the app's files directory.
                        String coverImageFileName = "_snapshot_" + snapshotIdentifier + ".png";
                        File saveDir = FrameworkWrapper.getActivity().getFilesDir();

                        if (saveDir != null) {
                            // Slashes and backslashes in the identifier become underscores, so the
                            // path stays directly under the files directory. For example, "slot/1"
                            // gives "_snapshot_slot_1.png".
                            String coverImagePath = saveDir.getAbsolutePath() + '/' + coverImageFileName.replace("/","_").replace("\\","_");
                            // decodeFile yields null when the file is missing or unreadable, and
                            // the snapshot is then committed without a cover image.
                            Bitmap bitmap = BitmapFactory.decodeFile(coverImagePath);

                            if (bitmap != null) {
                                builder.setCoverImage(bitmap);
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while preparing the cover is only logged, and the commit
                        // below still proceeds without an image.
                        FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());
                    }

                    SnapshotMetadataChange metaDataChange = builder.build();

                    // Commits the contents and metadata change and closes the snapshot in a single
                    // call.
                    result = SnapshotAPI.commitAndClose(mGameHelper, snapshot, metaDataChange);
                }

                return result;
            }

            protected void onPostExecute(CommitSnapshotResult result) {

                if (result != null) {

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): saveAndCloseSnapshot()\n");
                        buffer.append("    onPostExecute Status: ").append(result.getStatus().getStatusCode()).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    // Only an OK status removes the open entry. After any other status the
                    // snapshot stays in mOpenSnapshots, so the same name can be passed to
                    // saveSnapshot again.
                    if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        SnapshotMetadata metadata = result.getSnapshotMetadata();

                        if (mEnableDebugLogs) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("    ID: ").append(metadata.getSnapshotId()).append("\n");
                            buffer.append("    Name: ").append(metadata.getUniqueName()).append("\n");
                            buffer.append("    Title: ").append(metadata.getTitle()).append("\n");
                            buffer.append("    Description: ").append(metadata.getDescription()).append("\n");
                            buffer.append("    Playtime: ").append(metadata.getPlayedTime()).append("\n");
                            buffer.append("    Last Modified: ").append(metadata.getLastModifiedTimestamp()).append("\n");
                            buffer.append("    Cover Image URL: ").append(metadata.getCoverImageUri()).append("\n");
                            FrameworkWrapper.logDebug(buffer.toString());
                        }

                        mOpenSnapshots.remove(snapshotIdentifier);

                        CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
                    } else {
                        // failed to commit snapshot
                        CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                    }
                } else {
                    // failed to save snapshot
                    CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                }
            }
        };
        task.execute();
    }

    /**
     * Deletes a snapshot known from the metadata cache, which loadSnapshots or the picker result
     * fills by unique name.
     */
    public void deleteSnapshot(final String snapshotIdentifier) {

        if (mEnableDebugLogs) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
            buffer.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        AsyncTask<Void, Void, DeleteSnapshotResult> task = new AsyncTask<Void, Void, DeleteSnapshotResult>() {

            protected DeleteSnapshotResult doInBackground(Void... params) {
                // Both local entries are removed before the service call, so they are gone whether
                // or not the delete succeeds.
                SnapshotMetadata metadata = mSnapshotMetaData.remove(snapshotIdentifier);
                mOpenSnapshots.remove(snapshotIdentifier);
                return SnapshotAPI.delete(mGameHelper, metadata);
            }

            protected void onPostExecute(DeleteSnapshotResult result) {

                if (result == null) {
                    // failed to delete snapshot
                    CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);

                } else {
                    int statusCode = result.getStatus().getStatusCode();

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
                        buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    if (statusCode == GamesStatusCodes.STATUS_OK) {
                        CloudStorageManager.fireOnDeleteSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
                    } else {
                        // failed to delete snapshot
                        CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Finishes a conflict parked by openSnapshot or by an earlier resolution. The given data
     * becomes the resolved contents, and on success the snapshot is treated as opened.
     */
    public void resolveSnapshotConflict(final String snapshotIdentifier, final String conflictIdentifier, final String description, final long duration, final byte[] data) {

        if (mEnableDebugLogs) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
            buffer.append("    Snapshot Identifier: ").append(snapshotIdentifier).append("\n");
            buffer.append("    Conflict Identifier: ").append(conflictIdentifier).append("\n");
            buffer.append("    Description: ").append(description).append("\n");
            buffer.append("    Duration: ").append(duration).append("\n");
            buffer.append("    Data Size: ").append(data != null ? data.length : "<null>").append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        AsyncTask<Void, Void, OpenSnapshotResult> task = new AsyncTask<Void, Void, OpenSnapshotResult>() {

            protected OpenSnapshotResult doInBackground(Void... params) {
                OpenSnapshotResult result = null;

                // Both values were parked under this name when the conflict was reported; a name
                // without a parked conflict leaves result null and reports an open failure.
                SnapshotContents contents = mConflictContents.get(snapshotIdentifier);
                String currentIdentifier = mConflictIdentifier.get(snapshotIdentifier);

                if (isCloudStorageAvailable() && contents != null && currentIdentifier != null) {
                    // Overwrites the parked resolution contents with the data the native side
                    // chose.
                    contents.writeBytes(data);

                    SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
                    builder.setDescription(description);
                    // Seconds to milliseconds, as in saveSnapshot: 90 becomes 90000.
                    builder.setPlayedTimeMillis(duration * 1000);

                    try {
                        // Cover image lookup identical to saveSnapshot: same name rule, same files
                        // directory, and an optional result.
                        String coverImageFileName = "_snapshot_" + snapshotIdentifier + ".png";
                        File saveDir = FrameworkWrapper.getActivity().getFilesDir();

                        if (saveDir != null) {
                            String coverImagePath = saveDir.getAbsolutePath() + '/' + coverImageFileName.replace("/","_").replace("\\","_");
                            Bitmap bitmap = BitmapFactory.decodeFile(coverImagePath);

                            if (bitmap != null) {
                                builder.setCoverImage(bitmap);
                            }
                        }
                    } catch (Throwable e) {
                        // A cover failure only logs; the resolution still runs without an image.
                        FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());
                    }

                    SnapshotMetadataChange metaDataChange = builder.build();

                    // The conflict id comes from the native side, while the snapshot id is the one
                    // parked for this name.
                    result = SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, currentIdentifier, metaDataChange, contents);
                }
                return result;
            }

            protected void onPostExecute(OpenSnapshotResult result) {

                if (result == null) {
                    // Resolution is part of opening, so its failures are reported as open
                    // failures.
                    CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                } else {
                    int statusCode = result.getStatus().getStatusCode();

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
                        buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }
                    if (statusCode == GamesStatusCodes.STATUS_OK) {

                        // The conflict is finished, so its parked data is dropped and the resolved
                        // snapshot becomes the open one that saveSnapshot can commit. It is
                        // reported as not new.
                        mConflictContents.remove(snapshotIdentifier);
                        mConflictIdentifier.remove(snapshotIdentifier);

                        mOpenSnapshots.put(snapshotIdentifier, result.getSnapshot());

                        // inform cpp side of snapshot
                        CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, false);
                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                        // The new conflict replaces the superseded one under this identifier, so
                        // the next resolveSnapshotConflict resolves it.
                        mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
                        mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());
                        // send data on the new conflict to the cpp side
                        receivedSnapshotConflictData(result, snapshotIdentifier);
                    } else {
                        // failed to open snapshot
                        CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Delivers a cover image for a snapshot in the metadata cache, either asynchronously or
     * immediately as null.
     */
    public void requestCoverImage(String snapshotIdentifier) {
        final SnapshotMetadata snapshot =  mSnapshotMetaData.get(snapshotIdentifier);

        // With no cached metadata or no cover URI, a null image is reported at once so the request
        // never goes unanswered.
        if (snapshot != null && snapshot.getCoverImageUri() != null) {
            // ImageManager loads the image asynchronously and calls DownloadImageTask with the
            // result, which forwards it under this identifier.
            ImageManager.create(FrameworkWrapper.getActivity()).loadImage(new DownloadImageTask(snapshotIdentifier), snapshot.getCoverImageUri() );
        } else {
            CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, snapshotIdentifier,null);
        }
    }

    /**
     * Helper Functions
     */
    private boolean isAuthorized() {
        // Stays false unless both the helper and its API client exist; only then is the sign-in
        // state queried.
        boolean result = false;

        if (mGameHelper != null && mGameHelper.getApiClient() != null) {
            result = mGameHelper.isSignedIn();
        }
        return result;
    }

    /**
     * A snapshot carried by the helper is announced and then reported as pending, and only after
     * that is login success reported, so the native side knows the snapshot before the login event
     * arrives.
     */
    public void onSignInSucceeded(GameHelper helper) {
        if (helper != null && helper.hasSnapshot()) {
            SnapshotMetadata snapshot = helper.getSnapshot();
            CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getUniqueName(), snapshot.getDescription(),
                    snapshot.getPlayedTime() / 1000L, snapshot.getLastModifiedTimestamp(), null);
            CloudStorageManager.fireOnPendingSnapshotReceived(mModuleIdentifier, snapshot.getUniqueName(), helper.isNewSnapshot());
        }

        CloudStorageManager.fireOnLoginSuccess(mModuleIdentifier);
    }

    public void onSignInFailed() {
        // Forwards sign-in failure unchanged to the native side.
        CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fired first and for every result code, so the native side learns the picker closed even
        // when it was cancelled.
        CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
        if (resultCode == Activity.RESULT_OK) {
            // A selection is reported only for RESULT_OK with a snapshot in the returned data.
            SnapshotMetadata snapshot = SnapshotAPI.getSnapshotFromBundle(data);
            if (snapshot != null) {
                // Defaults to false when the extra is absent. The metadata is then cached with no
                // timestamp check, unlike loadSnapshots, which lets delete and cover requests find
                // it.
                boolean isNewSnapshot = data.getBooleanExtra(Snapshots.EXTRA_SNAPSHOT_NEW, false);
                // save meta data reference
                mSnapshotMetaData.put(snapshot.getUniqueName(), snapshot);
                // inform cpp side about new snapshot
                CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getUniqueName(), snapshot.getDescription(),
                        snapshot.getPlayedTime() / 1000L, snapshot.getLastModifiedTimestamp(), null);
                CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, snapshot.getUniqueName(), isNewSnapshot);
            }
        }
    }

    /**
     * Sends both sides of a conflict to the native side, then the conflict event. The conflicting
     * snapshot goes out as local data and result.getSnapshot() as remote data; both share the
     * conflict id and the requested name.
     */
    private void receivedSnapshotConflictData(OpenSnapshotResult result, String snapshotIdentifier) {
        // inform cpp side of conflict

        // process conflicting snapshot data
        String conflictIdentifier = result.getConflictId();

        // The conflicting version is read first; its playtime is later sent in seconds, so 60000
        // milliseconds becomes 60.
        Snapshot snapshot = result.getConflictingSnapshot();
        SnapshotMetadata metaData = snapshot.getMetadata();
        String description = metaData.getDescription();
        long playtime = metaData.getPlayedTime();
        long lastModifiedTimestamp = metaData.getLastModifiedTimestamp();
        // Stays null when the read fails, and the native side then receives the metadata with null
        // data.
        byte[] data = null;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            FrameworkWrapper.logError("    Failed to load local snapshot data");
        } catch (NullPointerException e) {
            FrameworkWrapper.logError("    Failed to load local snapshot data:" + e.getMessage());
        }

        CloudStorageManager.fireCreateNativeConflictDataLocal(mModuleIdentifier, conflictIdentifier, snapshotIdentifier, description,
                playtime / 1000L, lastModifiedTimestamp, data);

        // The same variables are reused for the second version.
        snapshot = result.getSnapshot();
        metaData = snapshot.getMetadata();
        description = metaData.getDescription();
        playtime = metaData.getPlayedTime();
        lastModifiedTimestamp = metaData.getLastModifiedTimestamp();
        // Reset so a failed read on this version sends null rather than the previous version's
        // bytes.
        data = null;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            FrameworkWrapper.logError("    Failed to load local snapshot data");
        } catch (NullPointerException e) {
            FrameworkWrapper.logError("exeption: " + e.getMessage());
        }

        CloudStorageManager.fireCreateNativeConflictDataRemote(mModuleIdentifier, conflictIdentifier, snapshotIdentifier, description,
                playtime / 1000L, lastModifiedTimestamp, data);

        // Fired last, after both versions have been created on the native side.
        CloudStorageManager.fireOnOpenSnapshotConflict(mModuleIdentifier, snapshotIdentifier, result.getConflictId());
    }

    private void resolveSnapshotCreateConflict(final OpenSnapshotResult conflictResult, final String snapshotIdentifier) {
        // The conflict is resolved on the snapshot id from the conflicting result, while
        // mOpenSnapshots and every callback on this path are keyed by the name passed to
        // openSnapshot.
        final String snapshotId = conflictResult.getSnapshot().getMetadata().getSnapshotId();

        // Resolves the conflict to a blank snapshot: empty contents, empty description and zero
        // playtime.
        AsyncTask<Void, Void, OpenSnapshotResult> task = new AsyncTask<Void, Void, OpenSnapshotResult>() {

            protected OpenSnapshotResult doInBackground(Void... params) {
                String conflictIdentifier = conflictResult.getConflictId();
                SnapshotContents contents = conflictResult.getResolutionSnapshotContents();
                // Zero bytes written, which matches the "new snapshot" meaning that openSnapshot
                // gives to empty data.
                contents.writeBytes(new byte[0]);
                SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
                builder.setDescription("");
                builder.setPlayedTimeMillis(0);
                SnapshotMetadataChange changes = builder.build();
                // Resolution is issued against the conflicting result's own conflict id together
                // with the snapshot id captured above.
                return SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, snapshotId, changes, contents);
            }

            protected void onPostExecute(OpenSnapshotResult result) {

                if (result == null) {
                    CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                } else {
                    int statusCode = result.getStatus().getStatusCode();

                    if (mEnableDebugLogs) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotCreateConflict()\n");
                        buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    try {
                        Snapshot snapshot = result.getSnapshot();

                        if (statusCode == GamesStatusCodes.STATUS_OK) {

                            // The key is the name passed to openSnapshot, so saveSnapshot with
                            // that name commits this snapshot.
                            mOpenSnapshots.put(snapshotIdentifier, snapshot);

                            // readFully may throw IOException, which the catch below reports as an
                            // open failure.
                            byte[] snapshotData = snapshot.getSnapshotContents().readFully();
                            // inform cpp side of data
                            CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(),
                                    snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000,
                                    snapshot.getMetadata().getLastModifiedTimestamp(), snapshotData);

                            // Reported as new, because this path only runs when creation was
                            // requested.
                            CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, true);

                        } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                            // A further conflict repeats the same blank resolution, and this
                            // continues until a status other than conflict arrives.
                            resolveSnapshotCreateConflict(result, snapshotIdentifier);
                        } else {
                            // failed to open snapshot
                            CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                        }
                    } catch (IOException e) {
                        // failed to open snapshot
                        CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Listener for ImageManager that remembers which snapshot's cover was requested, since the
     * callback itself only gets the URI.
     */
    private class DownloadImageTask implements ImageManager.OnImageLoadedListener {

        private String mSnapshotIdentifier;

        public DownloadImageTask(String snapshotIdentifier) {
            mSnapshotIdentifier = snapshotIdentifier;
        }

        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            try {
                // A null drawable or one that is not a BitmapDrawable throws here or on getBitmap,
                // and the catch then reports a null image.
                BitmapDrawable bitmap = (BitmapDrawable)drawable;

                Bitmap b = bitmap.getBitmap();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Re-encodes the downloaded image as PNG bytes for the native side; the quality
                // value has no effect for lossless PNG.
                b.compress(Bitmap.CompressFormat.PNG, 100, bout);

                CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, bout.toByteArray());

            } catch (Exception e) {
                FrameworkWrapper.logError("Failed to load snapshot cover image: " + e.getMessage());
                // The native side always receives an answer for the request, with null standing
                // for no image.
                CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, null);
            }
        }
    }
}
