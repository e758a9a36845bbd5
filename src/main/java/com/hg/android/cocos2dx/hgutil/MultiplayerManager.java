/*
 * Routes calls from native game code to pluggable multiplayer backends and relays backend results
 * back to native code. init creates a backend by reflection from a class name and stores it in the
 * shared static map under a module id. Every command method then looks up that id and forwards the
 * call, doing nothing or returning a neutral value when no backend is registered. Backends report
 * back through the fireOn and create methods, which hand their arguments to the JNI functions
 * declared at the bottom; only createTurnbasedMatch converts an argument, sending status as its
 * ordinal and adding the data length. dispose removes and shuts down a backend, after which its id
 * is unknown again.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiplayerManager {
    public static final String TAG = MultiplayerManager.class.getSimpleName();
    /**
     * Overwritten by every init call from that module's backend data, so the most recently
     * initialized module decides it; false until init runs.
     */
    public static boolean enableLogs = false;
    
    /**
     * Registry of live backends keyed by module id, shared by every static method; it holds one
     * backend per id, as a later put under the same id replaces the earlier entry.
     */
    private static HashMap<String, MultiplayerBackend> backends = new HashMap<>();
    
    /**
     * @param moduleType Fully qualified class name of the backend; a new instance is created via reflection.
     * @param moduleId Identifier the backend is registered under.
     * @param backendData Configuration properties passed to the backend.
     */
    public static void init(String moduleType, String moduleId, HashMap<String, String> backendData) {
        
        // The lookup prefers "android.multiplayermanager.debug.logs" over the unprefixed key and
        // falls back to false when neither is present; only a value equal to "true" in any letter
        // case turns logs on, e.g. "TRUE" enables them and "1" does not.
        enableLogs = Utility.getBooleanProperty("multiplayermanager.debug.logs", backendData, true, false);
        
        // Null means the class could not be loaded, instantiated or cast; nothing is then
        // registered, so later calls with this id are ignored.
        MultiplayerBackend backend = createBackend(moduleType);
        if (backend != null) {
            // The backend is put into the map before its own init runs, so any call routed through
            // this id during that init already reaches it.
            backends.put(moduleId, backend);
            backend.init(moduleId, backendData);
        }
    }

    public static void dispose(String moduleId) {
        // Removing before dispose means the id is no longer routable while the backend shuts down;
        // an unknown id is a no-op.
        MultiplayerBackend backend = backends.remove(moduleId);
        if (backend != null) {
            backend.dispose();
        }
    }
    
    public static void login(String moduleId) {
        // Every command below follows this pattern: look up the backend by id and forward only if
        // one is registered, so an unknown or disposed id drops the request and no fireOn callback
        // is produced here.
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.login();
        }
    }

    public static void logout(String moduleId) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.logout();
        }
    }

    public static void startTurnBasedGame(String moduleId, boolean allowAutomatch, int minOpponents, int maxOpponents, long exclusiveMask, int variantMask) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            // Both masks are passed through untouched; their meaning is left to the backend.
            backend.startTurnBasedGame(allowAutomatch, minOpponents, maxOpponents, exclusiveMask, variantMask);
        }
    }

    public static void checkGames(String moduleId) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.checkGames();
        }
    }
    
    public static void requestResumableMatches(String moduleId) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.requestResumableMatches();
        }
    }

    public static void sendTurnData(String moduleId, String matchIdentifier, String participantIdentifier, byte[] data) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.sendTurnData(matchIdentifier, participantIdentifier, data);
        }
    }

    public static void requestAvatar(String moduleId, String playerIdentifier, String avatarUrl, boolean loadFallbackAvatar) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.requestAvatar(playerIdentifier, avatarUrl, loadFallbackAvatar);
        }
    }

    public static boolean canRematch(String moduleId, String matchIdentifier) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            return backend.canRematch(matchIdentifier);
        }
        // An unknown id answers false, the same as a backend that refuses the rematch.
        return false;
    }

    public static void requestRematch(String moduleId, String matchIdentifier) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.requestRematch(matchIdentifier);
        }
    }

    public static void finishTurnBasedGame(String moduleId, String matchIdentifier, byte[] data, ArrayList<MultiplayerParticipantResult> results) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.finishTurnBasedGame(matchIdentifier, data, results);
        }
    }

    public static void leaveTurnBasedGame(String moduleId, String matchIdentifier) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.leaveTurnBasedGame(matchIdentifier);
        }
    }

    public static void cancelTurnBasedGame(String moduleId, String matchIdentifier) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            backend.cancelTurnBasedGame(matchIdentifier);
        }
    }

    public static int getParticipantStatus(String moduleId, String matchIdentifier, String participantIdentifier) {
        MultiplayerBackend backend = backends.get(moduleId);
        // Starts at the UNKNOWN state so an unknown id still yields a valid state; the state
        // reaches the caller as its ordinal, so reordering the MultiplayerParticipantState
        // constants changes the numbers callers receive.
        int participantStatus = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
        if (backend != null) {
            participantStatus = backend.getParticipantStatus(matchIdentifier, participantIdentifier).ordinal();
        }
        return participantStatus;
    }

    public static String getPendingMatch(String moduleId) {
        MultiplayerBackend backend = backends.get(moduleId);
        if (backend != null) {
            return backend.getPendingMatch();
        }
        // Null when no backend is registered for the id.
        return null;
    }
    

    // --------------------------------------------------------------------------------
    // Callback methods: our multiplayer service implementations use these
    // to forward data back to native land.
    // --------------------------------------------------------------------------------
    
    public static void fireOnLogin(String moduleId, String accountIdentifier) {
        // Each fireOn method passes its arguments straight to the matching native function; these
        // are the route by which a backend reports results for its module id.
        jniFireOnLogin(moduleId, accountIdentifier);
    }

    public static void fireOnFailedToLogin(String moduleId) {
        jniFireOnFailedToLogin(moduleId);
    }

    public static void fireOnLogout(String moduleId) {
        jniFireOnLogout(moduleId);
    }

    public static void fireOnClosedUI(String moduleIdentifier) {
        jniFireOnClosedUI(moduleIdentifier);
    }

    public static void fireOnTurnbasedGameInitialized(String moduleId, String matchIdentifier) {
        jniFireOnTurnbasedGameInitialized(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToInitializeTurnbasedMatch(String moduleId, boolean canceled) {
        jniFireOnFailedToInitializeTurnbasedMatch(moduleId, canceled);
    }

    public static void fireOnResumableMatchesLoaded(String moduleId, int matchCount) {
        jniFireOnResumableMatchesLoaded(moduleId, matchCount);
    }

    public static void fireOnFailedToLoadResumableMatches(String moduleId) {
        jniFireOnFailedToLoadResumableMatches(moduleId);
    }

    public static void fireOnTurnDataSent(String moduleId, String matchIdentifier) {
        jniFireOnTurnDataSent(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToSendTurnData(String moduleId, String matchIdentifier) {
        jniFireOnFailedToSendTurnData(moduleId, matchIdentifier);
    }

    public static void fireOnResumeTurnbasedGame(String moduleId, String matchIdentifier) {
        jniFireOnResumeTurnBasedGame(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToResumeGame(String moduleId, boolean canceled) {
        jniFireOnFailedToResumeGame(moduleId, canceled);
    }

    public static void fireOnFailedToInitializeRematch(String moduleId, String matchIdentifier) {
        jniFireOnFailedToInitializeRematch(moduleId, matchIdentifier);
    }

    public static void fireOnRematchInitialized(String moduleId, String matchIdentifier) {
        jniFireOnRematchInitialized(moduleId, matchIdentifier);
    }

    public static void fireOnFinishedMatch(String moduleId, String matchIdentifier) {
        jniFireOnFinishedMatch(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToFinishedMatch(String moduleId, String matchIdentifier) {
        jniFireOnFailedToFinishedMatch(moduleId, matchIdentifier);
    }

    public static void fireOnLeftMatch(String moduleId, String matchIdentifier) {
        jniFireOnLeftMatch(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToLeftMatch(String moduleId, String matchIdentifier) {
        jniFireOnFailedToLeftMatch(moduleId, matchIdentifier);
    }

    public static void fireOnCancelledMatch(String moduleId, String matchIdentifier) {
        jniFireOnCancelledMatch(moduleId, matchIdentifier);
    }

    public static void fireOnFailedToCancelMatch(String moduleId, String matchIdentifier) {
        jniFireOnFailedToCancelMatch(moduleId, matchIdentifier);
    }

    public static void fireOnTurnbasedMatchReceived(String moduleId, String matchIdentifier) {
        jniFireOnTurnbasedMatchReceived(moduleId, matchIdentifier);
    }

    public static void fireOnTurnbasedMatchRemoved(String moduleId, String matchIdentifier) {
        jniFireOnTurnbasedMatchRemoved(moduleId, matchIdentifier);
    }

    public static void fireOnInvitationReceived(String moduleId, String inviterIdentifier) {
        jniFireOnInvitationReceived(moduleId, inviterIdentifier);
    }

    public static void fireOnInvitationRemoved(String moduleId, String matchIdentifier) {
        jniFireOnInvitationRemoved(moduleId, matchIdentifier);
    }
    
    /**
     * Sends a match snapshot to native code: status becomes its enum ordinal and the data length
     * is computed here, 0 for null data and, for example, 12 for a 12-byte array, because the
     * native function takes the array and its length as separate arguments.
     */
    public static void createTurnbasedMatch(String multiplayerModuleId, String matchIdentifier, 
            String[] activeAccountIdentifiers, int activePlayer, MultiplayerTypes.MultiplayerMatchStatus status, byte[] data, 
            boolean isDataFromPreviousMatch) {
        jniCreateTurnbasedMatch(multiplayerModuleId, matchIdentifier, activeAccountIdentifiers, activePlayer, 
                status.ordinal(), data, data == null ? 0 : data.length, isDataFromPreviousMatch);
    }

    /**
     * Describes one participant of the match named by matchIdentifier; all six strings pass
     * through unchanged.
     */
    public static void createMultiplayerParticipant(String multiplayerModuleId, String matchIdentifier, 
            String accountIdentifier, String participantIdentifier, String accountDisplayName, String avatarURL) {
        jniCreateMultiplayerParticipant(multiplayerModuleId, matchIdentifier, accountIdentifier, 
                participantIdentifier, accountDisplayName, avatarURL);
    }

    public static void fireOnAvatarLoaded(String moduleId, String accountIdentifier, byte[] avatarImageData) {
        // The image bytes are forwarded as received; no decoding happens on this side.
        jniFireOnAvatarLoaded(moduleId, accountIdentifier, avatarImageData);
    }
    
    // --------------------------------------------------------------------------------
    // Private Helpers
    // --------------------------------------------------------------------------------
    
    @SuppressWarnings("unchecked")
    private static MultiplayerBackend createBackend(String className) {
        MultiplayerBackend backend = null;
        try {
            // Class.forName loads by fully qualified name; the generic cast is unchecked, so a
            // class that is not a MultiplayerBackend fails only at the assignment from
            // newInstance, with the ClassCastException caught below.
            Class<? extends MultiplayerBackend> clazz = (Class<? extends MultiplayerBackend>) Class.forName(className);
            // newInstance needs an accessible no-argument constructor; an abstract class or a
            // missing or hidden constructor ends in InstantiationException or
            // IllegalAccessException.
            backend = clazz.newInstance();
        } 
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Each caught failure only prints its stack trace and leaves backend null, which init
        // treats as register nothing.
        return backend;
    }

    // --------------------------------------------------------------------------------
    // Native JNI Methods.
    // --------------------------------------------------------------------------------

    private static native void jniFireOnLogin(String moduleId, String accountIdentifier);
    /**
     * These are bound through JNI, so each Java name and parameter list has to match its native
     * implementation; a mismatch surfaces as UnsatisfiedLinkError when the method is first called.
     */
    private static native void jniFireOnFailedToLogin(String moduleId);
    private static native void jniFireOnLogout(String moduleId);
    private static native void jniFireOnClosedUI(String moduleId);
    private static native void jniFireOnTurnbasedGameInitialized(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToInitializeTurnbasedMatch(String moduleId, boolean canceled);
    private static native void jniFireOnResumableMatchesLoaded(String moduleId, int matchCount);
    private static native void jniFireOnFailedToLoadResumableMatches(String moduleId);
    private static native void jniFireOnTurnDataSent(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToSendTurnData(String moduleId, String matchIdentifier);
    private static native void jniFireOnResumeTurnBasedGame(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToResumeGame(String moduleId, boolean canceled);
    private static native void jniFireOnFailedToInitializeRematch(String moduleId, String matchIdentifier);
    private static native void jniFireOnRematchInitialized(String moduleId, String matchIdentifier);
    private static native void jniFireOnFinishedMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToFinishedMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnLeftMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToLeftMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnCancelledMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnFailedToCancelMatch(String moduleId, String matchIdentifier);
    private static native void jniFireOnTurnbasedMatchReceived(String moduleId, String matchIdentifier);
    private static native void jniFireOnTurnbasedMatchRemoved(String moduleId, String matchIdentifier);
    private static native void jniFireOnInvitationReceived(String moduleId, String inviterIdentifier);
    private static native void jniFireOnInvitationRemoved(String moduleId, String matchIdentifier);
    private static native void jniCreateTurnbasedMatch(
            String moduleId, 
            String matchIdentifier, 
            String[] activeAccountIdentifiers, 
            int activePlayer, 
            int status, 
            byte[] matchData,
            int matchDataLength,
            boolean isDataFromPreviousMatch);

    private static native void jniCreateMultiplayerParticipant(String multiplayerModuleId,
            String matchIdentifier,
            String accountIdentifier,
            String participantIdentifier,
            String accountDisplayName,
            String avatarURL);
    private static native void jniFireOnAvatarLoaded(String moduleId, String participantIdentifier, byte[] bitmapData);
}
