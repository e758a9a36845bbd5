/*
 * Connects the engine's CloudStorageManager to Google Play Games through two models: numbered
 * AppStateManager key slots (fetch, write, resolve) and named Snapshots (list, select, open, save,
 * discard, delete, resolve conflicts, cover images). Requests go to the Play services API, and the
 * answers come back in ResultCallbacks that report to CloudStorageManager through fire* events
 * tagged with mModuleIdentifier. mOpenSnapshots holds snapshots that are opened but not yet
 * committed or discarded. mSnapshotMetaData holds metadata from listing or from the selection UI,
 * which deleteSnapshot and requestCoverImage need. init must run first, because it sets helper and
 * the module id; most snapshot calls are posted to the UI thread.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CloudStorageBackendGooglePlay extends CloudStorageBackend implements GameHelper.GameHelperListener, IActivityResultListener {
	
	/**
	 * Callback shared by loadSnapshot and resolveSnapshotConflict; it keeps the name the caller
	 * asked for and uses it in the loaded and failed events, whatever unique name the result
	 * carries.
	 */
	private class OpenResult implements ResultCallback<Snapshots.OpenSnapshotResult> {
		
		private String mLocalName;
		
		public OpenResult(String localName) {
			mLocalName = localName;
		}
		
		@Override
		public void onResult(Snapshots.OpenSnapshotResult result) {
			int statusCode = result.getStatus().getStatusCode();
			if(statusCode == GamesStatusCodes.STATUS_OK) {
				Snapshot snapshot = result.getSnapshot();
				// Stored under its unique name before the contents are read, so it stays available
				// to saveAndCloseSnapshot or discardAndCloseSnapshot even when the read below
				// throws.
				mOpenSnapshots.put(snapshot.getMetadata().getUniqueName(), snapshot);
				
				try {
					byte[] data = snapshot.getSnapshotContents().readFully();
					CloudStorageManager.fireOnReceivedSnapshot(
							mModuleIdentifier,
							snapshot.getMetadata().getUniqueName(),
							snapshot.getMetadata().getDescription(),
							snapshot.getMetadata().getPlayedTime() / 1000,
							snapshot.getMetadata().getLastModifiedTimestamp(),
							data
							);
					// The third argument is true only for a negative last-modified timestamp; zero
					// or any positive value passes false.
					CloudStorageManager.fireOnSnapshotLoaded(
						mModuleIdentifier,
						mLocalName,
						snapshot.getMetadata().getLastModifiedTimestamp() < 0
						);
				} catch(IOException e) {
					CloudStorageManager.fireOnFailedToLoadSnapshot(mModuleIdentifier, mLocalName);
				}
				
			} else if(statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
				// The conflicting snapshot is reported as the local copy and the result's main
				// snapshot as the remote copy.
				Snapshot localData = result.getConflictingSnapshot();
				Snapshot remoteData = result.getSnapshot();
				
				String localName = localData.getMetadata().getUniqueName();
				// Falls back to the name the caller requested when the local metadata has no
				// unique name.
				if(localName == null) {
					localName = mLocalName;
				}
				String remoteName = CloudStorageBackendGooglePlay.conflictPrefix + remoteData.getMetadata().getUniqueName();
				
				mOpenSnapshots.put(localName, localData);
				mOpenSnapshots.put(remoteName, remoteData);
				
				try {
					CloudStorageManager.fireOnReceivedSnapshot(
							mModuleIdentifier,
							localName,
							localData.getMetadata().getDescription(),
							localData.getMetadata().getPlayedTime() / 1000,
							localData.getMetadata().getLastModifiedTimestamp(),
							localData.getSnapshotContents().readFully()
							);
					CloudStorageManager.fireOnReceivedSnapshot(
							mModuleIdentifier,
							remoteName,
							remoteData.getMetadata().getDescription(),
							remoteData.getMetadata().getPlayedTime() / 1000,
							remoteData.getMetadata().getLastModifiedTimestamp(),
							remoteData.getSnapshotContents().readFully()
							);
					// Both versions have already been reported with their data; the caller is
					// expected to pass the conflict id and one of the two names to
					// resolveSnapshotConflict.
					CloudStorageManager.fireOnSnapshotLoadConflict(
							mModuleIdentifier,
							result.getConflictId(),
							localName,
							remoteName
							);
				} catch(IOException e) {
					CloudStorageManager.fireOnFailedToLoadSnapshot(mModuleIdentifier, mLocalName);
				}
				
			} else {
				// Any status other than OK or conflict, for example a network failure, reports a
				// failed load under the requested name.
				CloudStorageManager.fireOnFailedToLoadSnapshot(mModuleIdentifier, mLocalName);
			}
		}
	}
	
	/**
	 * Downloads a snapshot's cover image on a background thread, then re-encodes it on the UI
	 * thread and reports the bytes for the snapshot id given at construction.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String mSnapshotIdentifier;
		private Bitmap mBitmap;
		private android.net.Uri mImageUrl;
		
		public DownloadImageTask(String snapshotIdentifier) {
			mSnapshotIdentifier = snapshotIdentifier;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			String imageURL = params[0];
			mImageUrl = android.net.Uri.parse(imageURL);
			
            // Any exception, such as a bad URL or a failed connection, leaves mBitmap null, and
            // the null result is handled in onPostExecute.
            try (InputStream in = new java.net.URL(imageURL).openStream()) {
            	mBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            
            return mBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect; a null bitmap or a failed
			// compress still fires the event with null bytes, so the caller gets one cover event
			// in every case.
			if(result != null && result.compress(Bitmap.CompressFormat.PNG, 100 /* lossless */, bout)) {
				CloudStorageManager.fireOnCoverImageReceived(mModuleIdentifier, mSnapshotIdentifier, bout.toByteArray());
			} else {
				CloudStorageManager.fireOnCoverImageReceived(mModuleIdentifier, mSnapshotIdentifier, null);
			}
		}
		
	}
	
	
	/**
	 * Prepended to the unique name of the remote version in a snapshot conflict, and stripped
	 * again in resolveSnapshotConflict.
	 */
	public static final String conflictPrefix = "conflict://";
	
	public static String TAG = "CloudStorageGooglePlay";

	/**
	 * Set in init and cleared in dispose; a null helper makes login fail at once and makes every
	 * availability check report false.
	 */
	private GameHelper helper = null;
	private String mModuleIdentifier;
	
	/**
	 * Snapshots opened through OpenResult and waiting for commit or discard; conflicting remote
	 * versions are keyed with conflictPrefix.
	 */
	private HashMap<String, Snapshot> mOpenSnapshots = new HashMap<String, Snapshot>();
	/**
	 * Metadata by unique name, filled by loadSnapshots and by the selection UI.
	 */
	private HashMap<String, SnapshotMetadata> mSnapshotMetaData = new HashMap<String, SnapshotMetadata>();
	
	/**
	 * Assigned by PluginRegistry in init and used to launch the selection UI; onActivityResult
	 * does not compare it.
	 */
	private int mShowSnapshotsRequestCode;
	
	@Override
	public void init(final String moduleIdentifier, HashMap<String, String> arguments) {
		// The fields are set later on the UI thread, so a call that runs before this Runnable
		// still sees helper as null.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mModuleIdentifier = moduleIdentifier;
				
				// Registers this object for the GameHelper sign-in callbacks onSignInSucceeded,
				// onSignInFailed and onSignOut.
				helper = GooglePlayServicesWrapper.getInstance().attachClient(CloudStorageBackendGooglePlay.this);
				mShowSnapshotsRequestCode = PluginRegistry.registerActivityResultListener(CloudStorageBackendGooglePlay.this);
			}
		});		
	}
	
	@Override
	public void dispose(String moduleIdentifier) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Undoes both registrations from init, in the same Runnable style, and then drops
				// the helper.
				PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
				GooglePlayServicesWrapper.getInstance().detachClient(CloudStorageBackendGooglePlay.this);
				
				helper = null;	
			}
		});
		
	}
		
	@Override
	public void login(String moduleIdentifier) {
		// With no helper the login fails at once; otherwise the sign-in starts on the UI thread,
		// and the outcome arrives through onSignInSucceeded or onSignInFailed.
		if(helper != null) {
			Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					helper.beginUserInitiatedSignIn();
				}
			});
		} else {
			CloudStorageManager.fireOnLoginFailed(moduleIdentifier);
		}
	}
	
	@Override
	public void logout(String moduleIdentifier) {
		// No event is fired for a logout, and onSignOut is empty, so callers get no confirmation.
		if(isAuthorized()) {
			//  sign out only if already signed in		
			Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					helper.signOut();
				}
			});
		}		
	}
	
	@Override
	public void onSignOut() {
	}
	
	@Override
	public void onClosedUI() {
	}
	
	@Override
	public boolean isCloudStorageAvailable(String moduleIdentifier) {
		// The storage counts as available only while the user is signed in through the helper's
		// API client.
		return isAuthorized();
	}

	@Override
	public int getCloudStorageSlots(String moduleIdentifier) {
		// The number of AppStateManager keys, or 0 when the user is not signed in.
		return isCloudStorageAvailable(moduleIdentifier) ? AppStateManager.getMaxNumKeys(helper.getApiClient()) : 0;
	}
	
	@Override
	public long getCloudStorageQuota(String moduleIdentifier) {
		return 0;
	}
	
	@Override
	public long getCloudStorageQuotaForSlot(String moduleIdentifier, int slot) {
		// The slot argument is ignored; every slot reports the same AppStateManager maximum state
		// size.
		return isCloudStorageAvailable(moduleIdentifier) ? AppStateManager.getMaxStateSize(helper.getApiClient()) : 0;
	}

	@Override
	public boolean fetchCloudData(final String moduleIdentifier, int slot) {
		// Returns true only to say the request was sent; the data or the failure arrives later
		// through CloudStorageManager events.
		boolean ret = false;
		
		if(isCloudStorageAvailable(moduleIdentifier)) {
			PendingResult<AppStateManager.StateResult> r = AppStateManager.load(helper.getApiClient(), slot);
			
			r.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
				@Override
				public void onResult(com.google.android.gms.appstate.AppStateManager.StateResult stateResult) {
					// A StateResult holds either a loaded result or a conflict result; if it holds
					// neither, no event fires.
					AppStateManager.StateLoadedResult stateLoadedResult = stateResult.getLoadedResult(); 					
					if(stateLoadedResult != null) {
						int statusCode = stateLoadedResult.getStatus().getStatusCode(); 
						if(statusCode == GamesStatusCodes.STATUS_OK) {						
							CloudStorageManager.fireOnLoadCloudDataSuccess(moduleIdentifier, stateLoadedResult.getStateKey(), stateLoadedResult.getLocalData());
						} else {
							CloudStorageManager.fireOnLoadCloudDataFailed(moduleIdentifier, stateLoadedResult.getStateKey());
						}
					} else {
						AppStateManager.StateConflictResult stateConflictResult = stateResult.getConflictResult();
						if(stateConflictResult != null) {						
							// The resolved version given here is what resolveCloudDataConflict
							// must later receive.
							CloudStorageManager.fireOnLoadCloudDataConflict(moduleIdentifier, stateConflictResult.getStateKey(), stateConflictResult.getLocalData(), stateConflictResult.getServerData(), stateConflictResult.getResolvedVersion());							
						}
					}
				}
			});
			
			ret = true;
		}
		
		return ret;
	}

	@Override
	public boolean writeCloudData(final String moduleIdentifier, final int key, byte[] newData) {		
		boolean ret = false;
		
		if(isCloudStorageAvailable(moduleIdentifier)) {
			// Writes the slot and waits for the server, reporting through the write events rather
			// than the load events.
			PendingResult<AppStateManager.StateResult> r = AppStateManager.updateImmediate(helper.getApiClient(), key, newData);			
			r.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {			
				@Override
				public void onResult(com.google.android.gms.appstate.AppStateManager.StateResult stateResult) {
					AppStateManager.StateLoadedResult stateLoadedResult = stateResult.getLoadedResult(); 
					
					if(stateLoadedResult != null) {
						int statusCode = stateLoadedResult.getStatus().getStatusCode(); 
						if(statusCode == GamesStatusCodes.STATUS_OK) {
							CloudStorageManager.fireOnWriteCloudDataSuccess(moduleIdentifier, stateLoadedResult.getStateKey());
						} else {
							// The failure event uses the caller's key, while success uses the key
							// from the result.
							CloudStorageManager.fireOnWriteCloudDataFailed(moduleIdentifier, key);
						}
					} else {
						AppStateManager.StateConflictResult stateConflictResult = stateResult.getConflictResult();
						if(stateConflictResult != null) {
							CloudStorageManager.fireOnWriteCloudDataConflict(moduleIdentifier, stateConflictResult.getStateKey(), stateConflictResult.getLocalData(), stateConflictResult.getServerData(), stateConflictResult.getResolvedVersion());
						}
					}
				}
			});
			
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public boolean resolveCloudDataConflict(final String moduleIdentifier, final int slot, String resolved_version, byte[] newData) {
		boolean ret = false;
		
		if(isCloudStorageAvailable(moduleIdentifier)) {		
			// The outcome of a resolve is reported through the same write events as
			// writeCloudData, so a resolve can raise a new conflict.
			PendingResult<AppStateManager.StateResult> r = AppStateManager.resolve(helper.getApiClient(), slot, resolved_version, newData);			
			r.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
				@Override
				public void onResult(AppStateManager.StateResult stateResult) {
					AppStateManager.StateLoadedResult stateLoadedResult = stateResult.getLoadedResult(); 					
					if(stateLoadedResult != null) {
						int statusCode = stateLoadedResult.getStatus().getStatusCode(); 
						if(statusCode == GamesStatusCodes.STATUS_OK) {
							CloudStorageManager.fireOnWriteCloudDataSuccess(moduleIdentifier, stateLoadedResult.getStateKey());
						} else {
							CloudStorageManager.fireOnWriteCloudDataFailed(moduleIdentifier, stateLoadedResult.getStateKey());
						}
					} else {
						AppStateManager.StateConflictResult stateConflictResult = stateResult.getConflictResult();
						if(stateConflictResult != null) {
							CloudStorageManager.fireOnWriteCloudDataConflict(moduleIdentifier, stateConflictResult.getStateKey(), stateConflictResult.getLocalData(), stateConflictResult.getServerData(), stateConflictResult.getResolvedVersion());
						}
					}
				}
			});
			
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void showSnapshots(final String title, final boolean allowAdd, final boolean allowDelete) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The selection screen returns through onActivityResult, since this object was
				// registered with PluginRegistry for mShowSnapshotsRequestCode.
				Intent intent = Games.Snapshots.getSelectSnapshotIntent(helper.getApiClient(), title, allowAdd,  allowDelete, Snapshots.DISPLAY_LIMIT_NONE);
				Application.getInstance().startActivityForResult(intent, mShowSnapshotsRequestCode);
			}
		});			
	}

	@Override
	public void loadSnapshots(final boolean forceReload) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// forceReload asks Play services to fetch from the server instead of using its
				// cached list.
				PendingResult<Snapshots.LoadSnapshotsResult> snapshotsLoadResultPendingResult = Games.Snapshots.load(helper.getApiClient(), forceReload);
				snapshotsLoadResultPendingResult.setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
					@Override
					public void onResult(Snapshots.LoadSnapshotsResult result) {
						// Stale data is handled the same as STATUS_OK, so the buffer is read in
						// both cases.
						if(result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA) {
							SnapshotMetadataBuffer snapshots = result.getSnapshots();
							
							int length = snapshots.getCount();
							for(int i=0; i<length; ++i) {
								SnapshotMetadata snapshot = snapshots.get(i);
								// freeze copies the metadata out of the buffer, so the stored
								// entries stay valid after the buffer is closed below.
								mSnapshotMetaData.put(snapshot.getUniqueName(), snapshot.freeze());
								CloudStorageManager.fireOnReceivedSnapshot(
										mModuleIdentifier,
										snapshot.getUniqueName(),
										snapshot.getDescription(),
										snapshot.getPlayedTime() / 1000,
										snapshot.getLastModifiedTimestamp(),
										null
										);
							}
							// Releases the buffer; only the frozen copies in mSnapshotMetaData
							// remain usable.
							snapshots.close();
							
							// The completion event follows all the per-snapshot events.
							CloudStorageManager.fireOnReceivedSnapshots(mModuleIdentifier);	
						} else {
							CloudStorageManager.fireOnFailedToReceiveSnapshots(mModuleIdentifier);	
						}
					}
				});
			}
		});
	}
	
	@Override
	public void loadSnapshot(final String snapshotIdentifier, final boolean allowCreation) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With allowCreation, opening a name that does not exist creates a new snapshot.
				PendingResult<Snapshots.OpenSnapshotResult> openSnapshotResultPendingResult = Games.Snapshots.open(helper.getApiClient(), snapshotIdentifier, allowCreation);
				openSnapshotResultPendingResult.setResultCallback(new OpenResult(snapshotIdentifier));
			}
		});
	}
		
	@Override
	public void saveAndCloseSnapshot(final String snapshotIdentifier, final String description, final long playedTime, final byte[] data) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The snapshot must have been opened earlier through loadSnapshot or a conflict
				// resolution; otherwise the save fails at once.
				final Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
				Bitmap imgBitmap = null;
				
				if(snapshot != null) {
					// The new bytes replace the contents before the commit sends them with the
					// metadata.
					snapshot.getSnapshotContents().writeBytes(data);	
					
					try {
		
						// The cover is read from the app's files directory; slashes and
						// backslashes become underscores, so id "a/b" reads
						// "<filesDir>/_snapshot_a_b.png", and a missing file gives null and no
						// cover.
						String imgPath = "_snapshot_" + snapshotIdentifier + ".png";
						File filesDir = Application.getInstance().getFilesDir();
						if(filesDir != null) {
							imgPath = filesDir.getAbsolutePath() + "/" + imgPath.replace("/", "_").replace("\\", "_");
							imgBitmap = BitmapFactory.decodeFile(imgPath);
						}
						
					} catch(Throwable e) {
						imgBitmap = null;
						e.printStackTrace();
					}
					SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
					builder.setDescription(description);
					// Played time comes in seconds and goes to the API in milliseconds, matching
					// the division by 1000 in the events.
					builder.setPlayedTimeMillis(playedTime * 1000);
					if(imgBitmap != null) {
						builder.setCoverImage(imgBitmap);
					}
					SnapshotMetadataChange metaData = builder.build();
					
					PendingResult<Snapshots.CommitSnapshotResult> commitSnapshotResultPendingResult = Games.Snapshots.commitAndClose(helper.getApiClient(), snapshot, metaData);
					commitSnapshotResultPendingResult.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() { 
						@Override
						public void onResult(Snapshots.CommitSnapshotResult result) {
							int statusCode = result.getStatus().getStatusCode();
							
							if(statusCode == GamesStatusCodes.STATUS_OK) {
								CloudStorageManager.fireOnSnapshotSaved(mModuleIdentifier, snapshotIdentifier);
								
								// Removed only on success; after a conflict or a failure the
								// snapshot stays in mOpenSnapshots.
								mOpenSnapshots.remove(snapshotIdentifier);
		
							} else if(statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
								try {
									// Passes the bytes the caller asked to write together with the
									// bytes read back from the same snapshot object.
									CloudStorageManager.fireOnSnapshotSaveConflict(
											mModuleIdentifier,
											snapshotIdentifier,
											data,
											snapshot.getSnapshotContents().readFully()
											);
								} catch(IOException e) {
									Log.e(TAG, "Failed to read conflicting snapshot entry.");
									
									CloudStorageManager.fireOnFailedToSaveSnapshot(mModuleIdentifier, snapshotIdentifier);
								}
								
							} else {
								CloudStorageManager.fireOnFailedToSaveSnapshot(mModuleIdentifier, snapshotIdentifier);
							}
						}
					});
					
				} else {
					// No open snapshot under this name, so nothing is written or committed.
					CloudStorageManager.fireOnFailedToSaveSnapshot(mModuleIdentifier, snapshotIdentifier);
				}
			}
		});		
	}
	
	@Override
	public void discardAndCloseSnapshot(final String snapshotIdentifier) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removed before the discard, so a later save of the same name fails; no event
				// fires for a discard.
				Snapshot snapshot = mOpenSnapshots.remove(snapshotIdentifier);
				if(snapshot != null) {	
					Games.Snapshots.discardAndClose(helper.getApiClient(), snapshot);
				}
			}
		});
	}
	
	@Override
	public void deleteSnapshot(final String snapshotIdentifier) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				// The metadata is removed before the delete result arrives, so after a failed
				// delete the list must be reloaded before a retry.
				SnapshotMetadata metaData = mSnapshotMetaData.remove(snapshotIdentifier);
				if(metaData != null) {
					PendingResult<Snapshots.DeleteSnapshotResult> deleteSnapshotResultPendingResult = Games.Snapshots.delete(helper.getApiClient(), metaData);
					deleteSnapshotResultPendingResult.setResultCallback(new ResultCallback<Snapshots.DeleteSnapshotResult>() {
						@Override
						public void onResult(Snapshots.DeleteSnapshotResult result) {
							int statusCode = result.getStatus().getStatusCode();
							
							if(statusCode == GamesStatusCodes.STATUS_OK) {
								CloudStorageManager.fireOnSnapshotDeleted(mModuleIdentifier, snapshotIdentifier);
								
							} else {							
								CloudStorageManager.fireOnFailedToDeleteSnapshot(mModuleIdentifier, snapshotIdentifier);
							}
						}
					});
				} else {
					CloudStorageManager.fireOnFailedToDeleteSnapshot(mModuleIdentifier, snapshotIdentifier);
				}
			}
		});		
	}

	@Override
	public void resolveSnapshotConflict(String conflictIdentifier, String resolvedConflictIdentifier) {		
		// Runs on the calling thread, unlike the other snapshot calls; the chosen version is
		// looked up by the resolved name, which is either the plain local name or the prefixed
		// remote name.
		Snapshot snapshot = mOpenSnapshots.get(resolvedConflictIdentifier);
		
		String snapshotIdentifier = resolvedConflictIdentifier;
		String alternateSnapshotIdentifier;
		
		if(snapshotIdentifier.startsWith(CloudStorageBackendGooglePlay.conflictPrefix)) {
			snapshotIdentifier = resolvedConflictIdentifier.substring(CloudStorageBackendGooglePlay.conflictPrefix.length());
			alternateSnapshotIdentifier = resolvedConflictIdentifier;
		} else {
			alternateSnapshotIdentifier = CloudStorageBackendGooglePlay.conflictPrefix + snapshotIdentifier;
		}
		
		// Both versions are dropped; the OpenResult below adds the resolved snapshot back under
		// its unique name.
		mOpenSnapshots.remove(snapshotIdentifier);
		mOpenSnapshots.remove(alternateSnapshotIdentifier);
		
		PendingResult<Snapshots.OpenSnapshotResult> openSnapshotResultPendingResult = Games.Snapshots.resolveConflict(helper.getApiClient(), conflictIdentifier, snapshot);
		// The plain name is passed on, so the events after resolution use the name without the
		// prefix, and a new conflict is handled the same way as on open.
		openSnapshotResultPendingResult.setResultCallback(new OpenResult(snapshotIdentifier));
	}
	
	@Override
	public void requestCoverImage(String snapshotIdentifier) {
		// The metadata must come from loadSnapshots or the selection UI; without it, or without a
		// URL, a null image is reported at once.
		SnapshotMetadata metaData = mSnapshotMetaData.get(snapshotIdentifier);
		if(metaData != null && metaData.getCoverImageUrl() != null) {
			new DownloadImageTask(snapshotIdentifier).execute(metaData.getCoverImageUrl());
		} else {
			CloudStorageManager.fireOnCoverImageReceived(mModuleIdentifier, snapshotIdentifier, null);
		}
	}
	
	
	
	
	private boolean isAuthorized() {
		// A missing helper or a missing API client counts as not signed in.
		return helper != null && helper.getApiClient() != null ? helper.isSignedIn() : false;
	}

	@Override
	public void onSignInSucceeded() {
		// A snapshot handed over at sign-in is reported, along with its new flag, before the login
		// event.
		if(helper.hasSnapshot()) {
			SnapshotMetadata snapshot = helper.getSnapshot();
			
			CloudStorageManager.fireOnReceivedSnapshot(
					mModuleIdentifier,
					snapshot.getUniqueName(),
					snapshot.getDescription(),
					snapshot.getPlayedTime() / 1000,
					snapshot.getLastModifiedTimestamp(),
					null
					); 
			CloudStorageManager.fireOnPendingSnapshot(mModuleIdentifier, snapshot.getUniqueName(), helper.isNewSnapshot());
		}
				
		CloudStorageManager.fireOnLogin(mModuleIdentifier);
	}

	@Override
	public void onSignInFailed() {
		CloudStorageManager.fireOnLoginFailed(mModuleIdentifier);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every OK result is treated as a snapshot selection, whatever the request code; a
		// cancelled screen fires nothing, not even the UI-closed event.
		if(resultCode == Cocos2dxActivity.RESULT_OK) {
			// This is a selectSnapshot result, process it:
			SnapshotMetadata snapshotMetadata = Games.Snapshots.getSnapshotFromBundle(data.getExtras());
			boolean newSnapshot = data.getBooleanExtra("com.google.android.gms.games.SNAPSHOT_NEW", false);
			
			// Stored without freeze, unlike the entries from loadSnapshots, so it can be used for
			// delete and cover requests.
			mSnapshotMetaData.put(snapshotMetadata.getUniqueName(), snapshotMetadata);
			
			CloudStorageManager.fireOnUIClosed(mModuleIdentifier);
			CloudStorageManager.fireOnReceivedSnapshot(
					mModuleIdentifier,
					snapshotMetadata.getUniqueName(),
					snapshotMetadata.getDescription(),
					snapshotMetadata.getPlayedTime() / 1000,
					snapshotMetadata.getLastModifiedTimestamp(),
					null);
			CloudStorageManager.fireOnSnapshotSelected(
					mModuleIdentifier,
					snapshotMetadata.getUniqueName(),
					newSnapshot
					);
		}
	}
	

}
