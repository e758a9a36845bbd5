/*
 * ApkExpansionFiles calls init right after registering a backend, checkForExpansionFiles on
 * request, and dispose once the module is removed.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * An expansion-file service behind ApkExpansionFiles. It reports an available file through
 * ApkExpansionFiles.fireOnExpansionFileAvailable.
 */
public interface ApkExpansionBackend {
	public void init(String moduleIdentifier, HashMap<String, String> backendData);
	public void dispose();
	public void checkForExpansionFiles();
}
