/*
 * Declares the operations a cloud save backend must provide, with no code or state of its own.
 * Most methods take a social network name. Snapshot methods take a path, and data methods take an
 * integer slot with raw bytes. Subclasses decide any call order.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public abstract class CloudStorageBackend {
	public abstract void init(String socialNetworkName, HashMap<String, String> authorizationData);
	public abstract void login(String socialNetworkName);
	public abstract void logout(String socialNetworkName);
	public abstract void dispose(String socialNetworkName);
	public abstract boolean isCloudStorageAvailable(String socialNetworkName);
	public abstract void loadSnapshots(boolean allowCreate);
	public abstract void loadSnapshot(String path, boolean allowCreate);
	public abstract void showSnapshots(String path, boolean allowCreate, boolean allowDelete);
	/**
	 * Saving closes the snapshot at that path. It also stores a description, the played time as a
	 * long, and optional cover image bytes.
	 */
	public abstract void saveAndCloseSnapshot(String path, String description, long playedTime, byte[] coverPngData);
	public abstract void discardAndCloseSnapshot(String path);
	public abstract void deleteSnapshot(String path);
	public abstract void requestCoverImage(String path);
	public abstract void resolveSnapshotConflict(String path, String conflictId);
	/**
	 * Slot operations return a boolean, unlike the void snapshot calls. Conflict resolution passes
	 * both the conflict id and the bytes to keep.
	 */
	public abstract boolean fetchCloudData(String socialNetworkName, int slot);
	public abstract boolean resolveCloudDataConflict(String socialNetworkName, int slot, String conflictId, byte[] bytes);
	public abstract boolean writeCloudData(String socialNetworkName, int slot, byte[] bytes);
	
	/**
	 * Quota is per social network; the per-slot variant also needs the slot index.
	 */
	public abstract long getCloudStorageQuota(String socialNetworkName);
	public abstract int getCloudStorageSlots(String socialNetworkName);
	public abstract long getCloudStorageQuotaForSlot(String socialNetworkName, int slot);
}
