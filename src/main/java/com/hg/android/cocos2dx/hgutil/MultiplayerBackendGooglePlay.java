/*
 * Bridges the engine's turn-based multiplayer calls to the Google Play Games API and reports
 * outcomes through MultiplayerManager's static fire methods, tagged with the module identifier.
 * init obtains the shared GameHelper on the UI thread, and until that has run and a sign-in has
 * succeeded, isAuthorized is false and most requests fail at once. Opponent selection and the
 * match inbox run as activities whose results return through onActivityResult under two request
 * codes. Matches received from the API pass through createNativeMatch, which refreshes the
 * knownMatches cache read by sending, finishing, leaving and status queries. Participant
 * identifiers may carry the match id as a prefix, which is stripped before ids go back to the API.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerMatchStatus;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerParticipantState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Acts as the backend itself, as the GameHelper listener that receives sign-in, sign-out and
 * closed-UI callbacks, and as the activity-result listener for the two UIs it launches.
 */
public class MultiplayerBackendGooglePlay 
		implements MultiplayerBackend, GameHelper.GameHelperListener, IActivityResultListener {

	//****************************************************************************************************
	//*** variables
	//****************************************************************************************************
	
	// GameHelper
	private GameHelper helper = null;
	
	// Backend management
	private String mModuleIdentifier;
	/**
	 * Request code for the select-opponents UI, handed out by PluginRegistry in init; it stays 0
	 * before init runs, and dispose unregisters it.
	 */
	private int activityResultSelectPlayers = 0;
	/**
	 * Request code for the match inbox UI; the same listener is registered twice so that
	 * onActivityResult can tell the two UIs apart by request code alone.
	 */
	private int activityResultCheckGames = 0;
	/**
	 * FIFO queues filled by startTurnBasedGame and drained by the select-players result, one entry
	 * per launch, in launch order. Every result removes its launch's entries, also a cancelled one.
	 * An empty queue yields mask 0 and variant -1.
	 */
	private Vector<Long> pendingBitmask = new Vector<Long>();
	/**
	 * Parallel to pendingBitmask; a variant of 0 is stored as -1, the same value an empty queue
	 * yields.
	 */
	private Vector<Integer> pendingVariant = new Vector<Integer>();
	/**
	 * Set once the match-update and invitation listeners are registered, so that a repeated
	 * sign-in does not register them a second time.
	 */
	public boolean listenersRegistered = false;
	
	// Known matches by match id
	private HashMap<String, TurnBasedMatch> knownMatches = new HashMap<String, TurnBasedMatch>();
	
	// Match update listener
	private OnTurnBasedMatchUpdateReceivedListener matchUpdateListener;
	
	// Invitation listener
	private OnInvitationReceivedListener invitationListener;

	// Pending avatar listeners
	private ArrayList<Object> listeners = new ArrayList<Object>();
	
	// Match variant indicator
	public static String MATCH_VARIANT = "internal_match_variant";
	
	
	
	//****************************************************************************************************
	//*** setup
	//****************************************************************************************************
	
	@Override
	public void init(String moduleIdentifier, HashMap<String, String> backendData) {
		// Only stores the identifier and request codes directly; the GameHelper arrives later on
		// the UI thread, so callers cannot expect isAuthorized to be true right after this
		// returns.
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + moduleIdentifier + "): init()" );
		mModuleIdentifier = moduleIdentifier;

		// Attach a ActivityResultListener
		activityResultSelectPlayers = PluginRegistry.registerActivityResultListener(this);
		// Two codes from the same listener: each later startActivityForResult uses one of them,
		// and onActivityResult branches on which one came back.
		activityResultCheckGames = PluginRegistry.registerActivityResultListener(this);

		// Initialize gameServices
        getActivity().runOnUiThread(new Runnable() {
            
			// Until this runs, helper stays null, so login reports a failed login and isAuthorized
			// returns false.
			@Override
            public void run() {
				
				// Attach to the shared GameHelper of GooglePlayServicesWrapper
				helper = GooglePlayServicesWrapper.getInstance().attachClient(MultiplayerBackendGooglePlay.this);                	

            }
        });
		
	}

	/**
	 * Undoes init: removes the API listeners only while still signed in, detaches from the shared
	 * GameHelper and frees both request codes.
	 */
	@Override
	public void dispose() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): dispose()" );
		
		// Unregister listeners if logged in
		if (isAuthorized()) {
			Games.Invitations.unregisterInvitationListener(helper.getApiClient());
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(helper.getApiClient());	
		}
		
		// Detach from the shared GameHelper of GooglePlayServicesWrapper
		GooglePlayServicesWrapper.getInstance().detachClient(MultiplayerBackendGooglePlay.this);
		
		// Detach activity result listener
		PluginRegistry.unregisterActivityResultListener(activityResultSelectPlayers);
		PluginRegistry.unregisterActivityResultListener(activityResultCheckGames);
		
	}

	

	//****************************************************************************************************
	//*** login
	//****************************************************************************************************
	
	@Override
	public void login() {
		// Posted to the UI thread like init's attach step, so when init was called earlier from
		// the same other thread, the helper is attached before this runs. A null helper fails the
		// login at once; otherwise the outcome arrives later through onSignInSucceeded or
		// onSignInFailed.
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): login()" );
		
        getActivity().runOnUiThread(new Runnable() {
        	
			@Override
			public void run() {
				
				if (helper != null) {
					
					helper.beginUserInitiatedSignIn();
					
				} else {
					MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);
				}
				
			}
			
		});		
		
	}
	
	/**
	 * Completes a login: registers the push listeners once, registers the current player with the
	 * manager, then fires the login with that player's id. If not authorized, or no current player
	 * is returned, the login is reported as failed instead.
	 */
	@Override
	public void onSignInSucceeded() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInSucceeded()" );
		
		
		// Check authorized
		if (isAuthorized()) {
			
			// Initialize invitations and match updates
			if (!listenersRegistered) {
				
				// Create the listener
				matchUpdateListener = new OnTurnBasedMatchUpdateReceivedListener() {

					// Forwarded to the manager without touching knownMatches.
					@Override
					public void onTurnBasedMatchRemoved(String matchId) {
						
						if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchRemoved(" + matchId + ")" );
						
						MultiplayerManager.fireOnTurnbasedMatchRemoved(mModuleIdentifier, matchId);				
						
					}

					// A pushed new or changed match: createNativeMatch caches it and rebuilds it
					// on the engine side before the received event fires, so handlers of that
					// event find the match already created.
					@Override
					public void onTurnBasedMatchReceived(TurnBasedMatch match) {
						if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchReceived(" + match + ")" );
						
						if (match != null) {
							
							// Update creates from events are new matches, not rematches!
							createNativeMatch(match, false);
							
							MultiplayerManager.fireOnTurnbasedMatchReceived(mModuleIdentifier, match.getMatchId());
						}
						
					}
					
				};
				
				
				// Register match update listener
				Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(), matchUpdateListener);

				
				// Create the listener
				invitationListener = new OnInvitationReceivedListener() {
	
					@Override
					public void onInvitationRemoved(String invitationId) {
						if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationRemoved(" + invitationId + ")" );
						
						MultiplayerManager.fireOnInvitationRemoved(mModuleIdentifier, invitationId);
						
					}
	
					// Only the inviter is registered, through the participant overload with no
					// match, so the match id given to the manager is empty and an inviter without
					// a player gets its bare participant id as identifier.
					@Override
					public void onInvitationReceived(Invitation invitation) {
						if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationReceived(" + invitation + ")" );
						
						if (invitation.getInviter() != null) {
							
							String playerIdentifier = createNativePlayer(invitation.getInviter(), null);
							if (playerIdentifier != null) {
								
								MultiplayerManager.fireOnInvitationReceived(mModuleIdentifier, playerIdentifier);
								
							}
							
						} 
					}
				};
	
				// Register invitation listener
				Games.Invitations.registerInvitationListener(helper.getApiClient(), invitationListener);

				// Cache flag for listeners registered
				listenersRegistered = true;
				
			}
			
			
			// Get player and forward to managers
			Player p = Games.Players.getCurrentPlayer(helper.getApiClient());
			// The current player is registered with empty participant and match ids, unlike match
			// participants, which carry both.
			if (p != null) {
				
				// Create native player
				createNativePlayer(p, "", "");
				
				
				// Notify manager
				MultiplayerManager.fireOnLogin(mModuleIdentifier, p.getPlayerId());				
				// Returning here skips the failed-login report below, which every other path
				// through this method reaches.
				return;
			}
			
		} 
		
		
		// Notify manager
		MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);
		
	}
	
	/**
	 * Reported the same way as a missing helper in login.
	 */
	@Override
	public void onSignInFailed() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInFailed()" );
		
		MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);
	}

	@Override
	public void onSignOut() {
		MultiplayerManager.fireOnLogout(mModuleIdentifier);
		
	}
	
	@Override
	public void onClosedUI() {
		MultiplayerManager.fireOnClosedUI(mModuleIdentifier);
		
	}
	
	/**
	 * Signs out only when a helper exists, but fires the logout event in either case.
	 */
	@Override
	public void logout() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): logout()" );

		if (helper != null) {
			helper.signOut();
		}
		
		
		// Notify manager
		MultiplayerManager.fireOnLogout(mModuleIdentifier);
		
	}
	
	
	
	//****************************************************************************************************
	//*** matches
	//****************************************************************************************************
	
	
	@Override
	public void startTurnBasedGame(boolean allowAutoMatch, int minOpponents, int maxOpponents, long exclusiveMask, int variantMask) {
		// Queues the mask and variant before launching the UI, so onActivityResult can pair them
		// with this launch in launch order. Not being signed in is reported with false, the value
		// used for failures other than a cancelled UI. Example: exclusiveMask 3 and variantMask 0
		// queue 3 and -1.
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): startTurnBasedGame()" );

		// Is the user logged in? Is didLogin called?
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isAuthorized()) {

					// Cache exclusive bitmask and variant for provider response
					pendingBitmask.add(Long.valueOf(exclusiveMask));					
					if (variantMask == 0) {
						pendingVariant.add(-1);						
					} else {
						pendingVariant.add(variantMask);												
					}
					
					// Prepare request
					Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(helper.getApiClient(), minOpponents, maxOpponents, allowAutoMatch);
					
					// Launch gui and wait for response
					getActivity().startActivityForResult(intent, activityResultSelectPlayers);
				
				} else {
					
					// Notify manager
					MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
				}
			}

		});
	}

	/**
	 * Opens the match inbox; unlike startTurnBasedGame, nothing is fired when the player is not
	 * signed in.
	 */
	@Override
	public void checkGames() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): checkGames()" );
		
		// Is the user logged in? Is didLogin called?
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isAuthorized()) {
					
					// Prepare inbox  request
					Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(helper.getApiClient());

					// Launch gui and wait for response
					getActivity().startActivityForResult(intent, activityResultCheckGames);

				}
			}

		});		

	}

	/**
	 * Handles both UIs this backend launches; any other request code is ignored. For match
	 * creation the final outcome is reported later by the createMatch callback, for the inbox it
	 * is reported right here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")" );

		if (requestCode == activityResultSelectPlayers) {
			
			//** selectMatches GUI (activity to pick an opponent) has finished
			
			// Get exclusive bitmask from cache 
			long exclusiveMask = ((pendingBitmask.size() == 0) ? 0 : pendingBitmask.remove(0));
			int variant = ((pendingVariant.size() == 0) ? -1 : pendingVariant.remove(0).intValue());
			
			// RESULT_CANCELED and RESULT_OK are defined by Activity
			if (resultCode != Activity.RESULT_OK) {
				
				// true marks a cancelled or otherwise non-OK UI result; false is used for the
				// other failures, such as a missing result intent.
				MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, true);
				
			} else {

			// Get list of invitees
			if (data == null) {
				
				MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
				
			} else {
				
			// Invited player ids and auto-match counts are read from the result intent; both
			// counts default to 0 when absent.
			ArrayList<String> invitees = data.getStringArrayListExtra("players");
			
			// Get automatch criteria
			int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
			int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
			
			// Build and fire request
			Bundle autoMatchCriteria = null;
			// Auto-match criteria, and with them the exclusive mask, are only used when at least
			// one auto-match player is requested; with a minimum of 0 the criteria stay null.
			// Example: min 1, max 1 and mask 3 yield criteria for one auto-matched opponent
			// filtered by mask 3.
			if (minAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveMask);
			}
			// The variant taken from the queue goes to the builder as is, so a zero variant or an
			// empty queue arrives here as -1.
			TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees).setAutoMatchCriteria(autoMatchCriteria).setVariant(variant).build();
			PendingResult<TurnBasedMultiplayer.InitiateMatchResult> result = Games.TurnBasedMultiplayer.createMatch(helper.getApiClient(), tbmc);
			
			// Create callback
			result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
				
				// Runs when the server answers; a null match or any status other than OK is
				// reported as a failure with false.
				@Override
				public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
					int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch match = result.getMatch();
					
					if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")" );
					
					// Check result
					if (match == null  ||  statusCode != GamesStatusCodes.STATUS_OK) {
						
						MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
						
					} else {
						
						
						// Add to list of known matches
						knownMatches.put(match.getMatchId(), match);
						
						// Create game and notify manager
						createNativeMatch(match, false);
						
						// Fired after createNativeMatch, so the engine already holds the match
						// when it is told the game is initialized.
						MultiplayerManager.fireOnTurnbasedGameInitialized(mModuleIdentifier, match.getMatchId());
						
					}
					
					
				}
				
			});
			
			}
			
			}

			
		} else if (requestCode == activityResultCheckGames) {
			
			//** checkTurnBasedGames GUI (activity to pick a match to resume or dismiss) has finished
			
			// RESULT_CANCELED and RESULT_OK are defined by Activity
			if (resultCode != Activity.RESULT_OK) {
				
				// A cancelled inbox is reported with true, as for the select-opponents UI.
				MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, true);
				
			} else {

			// Get match id
			if (data == null) {
				
				MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, false);
				
			} else {
				
				// Retrieve match object from intent
				TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
				
				// Does our local replication match?
				if (match != null) {
					
					// Cache match
					knownMatches.put(match.getMatchId(), match);
					
					// Get desired status representation
					MultiplayerTypes.MultiplayerMatchStatus status = mapMatchStatus(match.getStatus(), match.getTurnStatus());
					
					// Run according to desired state
					if (status != MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN) {
						
						// An expired match is created and resumed without the rematch check below.
						// A match that maps to MATCH_STATUS_UNKNOWN, such as an active match whose
						// turn status is neither my turn nor their turn, fires no event at all.
						if (status == MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED) {
						
							// Initialize match and notify manager
							createNativeMatch(match, false);
							MultiplayerManager.fireOnResumeTurnbasedGame(mModuleIdentifier, match.getMatchId());
							
						} else {
						
							// Determine load data
							
							if (match.getData() == null  &&  match.getPreviousMatchData() != null) {
		
								// User selected a match to resume, which a rematch
								
								// Initialize match and notify manager
								createNativeMatch(match, true);
								
								// A match with no current data but with previous match data is
								// taken as a rematch: createNativeMatch gets true so it loads the
								// previous data, and a rematch event fires instead of a resume.
								MultiplayerManager.fireOnRematchInitialized(mModuleIdentifier, match.getMatchId());
								
								
							} else {

								// User selected a match to resume
								
								// Initialize match and notify manager
								createNativeMatch(match, false);

								MultiplayerManager.fireOnResumeTurnbasedGame(mModuleIdentifier, match.getMatchId());
								
							}
							
						}
												
					}
					
					
					
				} else {
					
					// Notify manager
					MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, false);
					
				}
				
			}
			
			}
			
		}
		
	}
	
	

	/**
	 * Loads the matches on the player's turn and those the player is invited to, caches and
	 * creates the ones on the player's turn, then reports how many items were found. Without a
	 * sign-in a load failure is fired at once.
	 */
	@Override
	public void requestResumableMatches() {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestTurnbasedMatches()" );
		
		// Is the user logged in? Is didLogin called?
		if (isAuthorized()) {

			// Execute and wait for result
			PendingResult<TurnBasedMultiplayer.LoadMatchesResult> result = Games.TurnBasedMultiplayer.loadMatchesByStatus(helper.getApiClient(), new int[] {
				    TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
				    TurnBasedMatch.MATCH_TURN_STATUS_INVITED});

			// Create callback
			result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {

				@Override
				public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
					int statusCode = result.getStatus().getStatusCode();
					LoadMatchesResponse response = result.getMatches();
					
					if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchesLoaded(" + statusCode + ", " + response + ")" );
					
					// Check response
					if (statusCode != GamesStatusCodes.STATUS_OK) {

						// Notify manager
						MultiplayerManager.fireOnFailedToLoadResumableMatches(mModuleIdentifier);
						response.release();
						listeners.remove(this);
						return;
					}
					
					// Count invitations and matches
					int ct = 0;
					// Invitations are only counted, never created; their buffer is closed right
					// after counting.
					InvitationBuffer invites = response.getInvitations();					
					ct += invites.getCount();
					invites.close();
					TurnBasedMatchBuffer buffer = response.getMyTurnMatches();
					// Example: 2 invitations and 3 matches on the player's turn report a count of
					// 5, while only the 3 matches get created.
					ct += buffer.getCount();
					
					// Add matches to cache and fill native representation
					int n = buffer.getCount();
					for (int i = 0; i < n; i++) {
						TurnBasedMatch match = buffer.get(i);
						if (match != null) {
							// A match read from the buffer is valid only until the buffer is closed,
							// so a frozen copy is cached and handed on.
							match = match.freeze();

							// Debug output
							if (MultiplayerManager.enableLogs) {
								Log.i( "MultiplayerManager", " - got match " + i + ":");
								Log.i( "MultiplayerManager", "   - match.id: " + match.getMatchId() );
								for (Participant pp : match.getParticipants() ) {
								Log.i( "MultiplayerManager", "   - match.participant.id: " + pp.getParticipantId() );
								Log.i( "MultiplayerManager", "   - match.participant.status: " + pp.getStatus() );
								}
							}
							
							// Cache match
							knownMatches.put(match.getMatchId(), match);
							
							// Create game and notify manager
							createNativeMatch(match, false);
							
						}
					}
					// Closed only after the loop, once every match taken from it has been frozen.
					buffer.close();
					response.release();
					
					// Are we restoring a game?
					getPendingMatch();
					
					
					// getPendingMatch runs just before this, so a match held by the helper is
					// created before the loaded event too; its returned id is not used here.
					MultiplayerManager.fireOnResumableMatchesLoaded(mModuleIdentifier, ct);
					
				}

			});

		
		} else {
			
			// Notify manager
			MultiplayerManager.fireOnFailedToLoadResumableMatches(mModuleIdentifier);
		}
		
	}

	/**
	 * Sends a turn only for a cached, active match. An inactive cached match is finished instead
	 * without the turn data, and an uncached match or a missing sign-in is reported as a failed
	 * send.
	 */
	@Override
	public void sendTurnData(final String matchId, String participantId, byte[] data) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): sendTurnData(" + matchId + ", " + participantId + ", " + data.length + ")" );
		
		// Is the user logged in? Is didLogin called?
		if (isAuthorized()) {
			
			// Get match object
			TurnBasedMatch match = knownMatches.get(matchId);
			if (match != null) {
			
				// Check hot/cold => determines if we send the data to GooglePlayServices
				if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {

					// Determine next player; a given participant id is preferred
					String nextParticipant = (participantId != null  &&  participantId.length() != 0) ? participantId.replace(matchId, "") : getNextParticipant(matchId);
					
					// A given participant id may carry the match id as prefix and is stripped.
					// Example: matchId M1 and participantId M1p_2 give p_2; a null or empty id
					// falls back to getNextParticipant, which can return null. Exceptions thrown
					// while starting the request are reported as a failed send.
					try {
						
						// Execute and wait for result
						PendingResult<TurnBasedMultiplayer.UpdateMatchResult> result = Games.TurnBasedMultiplayer.takeTurn(helper.getApiClient(), matchId, data, nextParticipant);
						
						// Create callback
						result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
							
							@Override
							public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
								int statusCode = result.getStatus().getStatusCode();
								TurnBasedMatch match = result.getMatch();
								
								if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + match + ")" );
								
								
								// A deferred operation is handled the same as OK: the refreshed
								// match is pushed and the send is reported as done.
								if (statusCode == GamesStatusCodes.STATUS_OK  ||  statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
									
									// Notify manager
									if (match != null) {
										// The match from the result is cached and rebuilt, so the
										// next send or finish works from the server's state.
										createNativeMatch(match, false);
									}
									
									MultiplayerManager.fireOnTurnDataSent(mModuleIdentifier, matchId);
									
								} else {
									
									// Notify manager
									MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchId);
								}
								
							}
							
						});
					} catch (Exception e) {
						
						// Notify manager
						MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchId);
						
					}
					
					
					return;
					
				} else {
					
					// Match isn't active; finish now!
					finishTurnBasedGame(matchId, null, null);
					// Returning skips the failure report below; finishTurnBasedGame fires its own
					// finished or failed-finish event.
					return;
				}

			}
		}
		
		
		// Notify manager
		MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchId);
	}

	/**
	 * Finishes or cancels a cached match. Results are only converted for an active match, and turn
	 * data is dropped for an inactive one. If the match is not cached, no call is made and no
	 * event is fired.
	 */
	@Override
	public void finishTurnBasedGame(final String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> resultList) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): finishTurnBasedGame(" + mModuleIdentifier + ", " + matchId + ")" );
		
		// Is the user logged in? Is didLogin called?
		if (isAuthorized()  &&  matchId != null  &&  matchId.length() > 0) {
			
			// Get match object
			TurnBasedMatch match = knownMatches.get(matchId);
			if (match != null) {
			
				// Check match status; process results if the match is active
				ParticipantResult[] results = null;
				if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {

					if (resultList != null) {
						
						// Convert results to GooglePlay types
						results = new ParticipantResult[resultList.size()];
						for (int i = 0; i < resultList.size(); i++) {
							MultiplayerParticipantResult result = resultList.get(i);
							// Participant ids lose their match id prefix; ranks pass through
							// unchanged.
							results[i] = new ParticipantResult(result.getParticipantId().replace(matchId, ""), mapParticipantResult(result.getResult()), result.getRank());
						}
						
					}
					
					
				} else {
					
					// Inactive match: send no data
					data = null;					
				}
				
				// Count participants that have been invited
				int activePlayers = 0;
				// Counts participants other than not-yet-invited ones. Example: the creator plus
				// one invited player give 2, so finishMatch is used; a creator alone with open
				// auto-match slots gives 1, so the match is cancelled instead.
				for (Participant p : match.getParticipants()) {
					if (p.getStatus() != Participant.STATUS_NOT_INVITED_YET) {
						activePlayers++;
					}
				}

				// Do we finish or cancel the game?
				if (activePlayers > 1) {
					
					// Finish active match; with game results

			        // Execute and wait for result
					PendingResult<TurnBasedMultiplayer.UpdateMatchResult> result = Games.TurnBasedMultiplayer.finishMatch(helper.getApiClient(), matchId, data, results);
					
					// Create callback
					result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
						
						@Override
						public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
							int statusCode = result.getStatus().getStatusCode();
							TurnBasedMatch match = result.getMatch();
							
							if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + match + ")" );
							
							
							// Only OK counts as success here; unlike sendTurnData, a deferred
							// status is reported as a failed finish.
							if (statusCode == GamesStatusCodes.STATUS_OK) {
								
								// Notify manager
								if (match != null) {
									createNativeMatch(match, false);
								}
								
								MultiplayerManager.fireOnFinishedMatch(mModuleIdentifier, matchId);
								
							} else {
								
								// Notify manager
								MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchId);
								
							}
							
						}
						
					});
					
					
				} else {
					
					// Cancel empty match
					
			        // Execute and wait for result
					PendingResult<TurnBasedMultiplayer.CancelMatchResult> result = Games.TurnBasedMultiplayer.cancelMatch(helper.getApiClient(), matchId);

					// Create callback
					result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
						
						@Override
						public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
							int statusCode = result.getStatus().getStatusCode();
							String match = result.getMatchId();

							if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + match + ")" );
							
							// A successful cancel in this path is reported as a finished match,
							// not as a cancelled one.
							if (statusCode == GamesStatusCodes.STATUS_OK) {
								
								// Notify manager
								MultiplayerManager.fireOnFinishedMatch(mModuleIdentifier, matchId);
								
							} else {
								
								// Notify manager
								MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchId);
								
							}
							
						}
						
					});

				}
				
			}
			
		} else {
		
			// Notify manager
			MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchId);
		}
		
	}

	/**
	 * Leaving during the player's own turn hands the turn on, so leaveMatchDuringTurn gets the
	 * next participant from getNextParticipant; an uncached match or any other turn status uses
	 * leaveMatch. A missing sign-in or an empty id is reported as a failed leave.
	 */
	@Override
	public void leaveTurnBasedGame(final String matchId) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): leaveTurnBasedGame(" + mModuleIdentifier + ", " + matchId + ")" );
		

		// Is the user logged in? Is didLogin called?
		if (isAuthorized()  &&  matchId != null  &&  matchId.length() > 0) {
			
			// Get match object
			TurnBasedMatch match = knownMatches.get(matchId);
			
			// Execute and wait for result
			PendingResult<TurnBasedMultiplayer.LeaveMatchResult> result = null;
			
			// Is it our turn?
			if (match != null  &&  match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
			
				// Leave Match During Turn
				result = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(helper.getApiClient(), matchId, getNextParticipant(matchId));

			} else {
				
				// Leave (Not Match During Turn)
				result = Games.TurnBasedMultiplayer.leaveMatch(helper.getApiClient(), matchId);
			}
			
			// Create callback
			result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
				
				@Override
				public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
					int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch match = result.getMatch();
					
					if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchLeft(" + statusCode + ", " + match + ")" );
					
					
					if (statusCode == GamesStatusCodes.STATUS_OK) {
						
						// Notify manager
						MultiplayerManager.fireOnLeftMatch(mModuleIdentifier, matchId);
						
					} else {
						
						// Notify manager
						MultiplayerManager.fireOnFailedToLeftMatch(mModuleIdentifier, matchId);
						
					}
					
				}
				
				
			});
			
			
			
			return;
		
		}

		// Notify manager
		MultiplayerManager.fireOnFailedToLeftMatch(mModuleIdentifier, matchId);
			
	}

	/**
	 * Cancels by id alone, without needing the match in knownMatches; only OK counts as success.
	 */
	@Override
	public void cancelTurnBasedGame(final String matchId) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): cancelTurnBasedGame(" + mModuleIdentifier + ", " + matchId + ")" );

		// Is the user logged in? Is didLogin called?
		if (isAuthorized()  &&  matchId != null  &&  matchId.length() > 0) {
		
			// Execute and wait for result
	        PendingResult<TurnBasedMultiplayer.CancelMatchResult> result = Games.TurnBasedMultiplayer.cancelMatch(helper.getApiClient(), matchId);

			// Create callback
			result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
				
				@Override
				public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
					int statusCode = result.getStatus().getStatusCode();
					String match = result.getMatchId();

					if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchCanceled(" + statusCode + ", " + match + ")" );
					
					if (statusCode == GamesStatusCodes.STATUS_OK) {
						
						// Notify manager
						MultiplayerManager.fireOnCancelledMatch(mModuleIdentifier, matchId);
						
					} else {
						
						// Notify manager
						MultiplayerManager.fireOnFailedToCancelMatch(mModuleIdentifier, matchId);
						
					}
					
				}
				
				
			});
			
			
			
			return;
		
		}

		// Notify manager
		MultiplayerManager.fireOnFailedToCancelMatch(mModuleIdentifier, matchId);
		
	}

	
    /**
     * Carries the module and player ids into the image callback, which itself only receives the
     * URI and the drawable.
     */
    private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {
    	
    	// Instance variables for native avatar loader
    	private String moduleIdentifier;
    	private String playerIdentifier;
    	/**
    	 * Whether a placeholder drawable, delivered instead of the requested image, is still
    	 * passed on.
    	 */
    	private boolean loadFallbackAvatar;

    	public LoadAvatarListener(String moduleId, String playerId, boolean loadFallbackAvatar) {
    		moduleIdentifier = moduleId;
    		playerIdentifier = playerId;
    		this.loadFallbackAvatar = loadFallbackAvatar;
    	}
    	
        /**
         * Encodes the drawable as PNG at quality 100 and fires the bytes; a null drawable, an
         * unwanted placeholder or a failed compression fires null instead. Example:
         * isRequestedDrawable false with loadFallbackAvatar true still delivers the placeholder
         * bytes.
         */
        @Override
        public void onImageLoaded(Uri url, Drawable drawable, boolean isRequestedDrawable) {
    		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + moduleIdentifier + "): onImageLoaded(" + url + ", " + drawable + ", " + isRequestedDrawable + ")" );

    		ByteArrayOutputStream bout = new ByteArrayOutputStream();     
    		BitmapDrawable bitmap = (BitmapDrawable)drawable;
    		if (bitmap != null  &&  (isRequestedDrawable  ||  loadFallbackAvatar)  &&  bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bout)) {
        		MultiplayerManager.fireOnAvatarLoaded(moduleIdentifier, playerIdentifier, bout.toByteArray());    			
    		} else {
    			MultiplayerManager.fireOnAvatarLoaded(moduleIdentifier, playerIdentifier, null);
    		}
    		// Drops the reference kept by requestAvatar once the result has been delivered.
    		listeners.remove(this);
        }
    	
    }
    
	/**
	 * Each listener is kept in listeners until its callback removes it, so it stays referenced
	 * while the load runs; the load is started on the UI thread.
	 */
	@Override
	public void requestAvatar(String playerIdentifier, String imageUrl, boolean loadFallbackAvatar) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestAvatar(" + playerIdentifier + "," + imageUrl + ")" );

		Application.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, playerIdentifier, loadFallbackAvatar);
				listeners.add(listener);
				ImageManager.create(Application.getInstance()).loadImage(listener, Uri.parse(imageUrl));
			}
			
		});
		
	}

	/**
	 * Answers from the cache only: a match that was never cached returns false.
	 */
	@Override
	public boolean canRematch(String matchIdentifier) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): canRematch(" + matchIdentifier + ")" );

		TurnBasedMatch match = knownMatches.get(matchIdentifier);
		if (match != null) {			
			return match.canRematch();			
		}
		
		return false;
	}

	/**
	 * The callback delivers the rematch as a new match; it is cached and created with usePrevData
	 * true so the engine starts from the previous match data, and the rematch event carries the
	 * new match id. Without a sign-in the rematch fails at once.
	 */
	@Override
	public void requestRematch(final String matchIdentifier) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestRematch(" + matchIdentifier + ")" );
		
		// Is the user logged in? Is didLogin called?
		if (isAuthorized()) {

			// Execute and wait for result
			PendingResult<TurnBasedMultiplayer.InitiateMatchResult> result = Games.TurnBasedMultiplayer.rematch(helper.getApiClient(), matchIdentifier);
			
			// Create callback
			result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
				
				@Override
				public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
					int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch match = result.getMatch();
					
					if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")" );
					
					// Check result
					if (match == null  ||  statusCode != GamesStatusCodes.STATUS_OK) {
						
						MultiplayerManager.fireOnFailedToInitializeRematch(mModuleIdentifier, matchIdentifier);
						
					} else {
						
						// Add to list of known matches
						knownMatches.put(match.getMatchId(), match);
						
						// Create game and notify manager
						createNativeMatch(match, true);
						
						MultiplayerManager.fireOnRematchInitialized(mModuleIdentifier, match.getMatchId());
						
					}

				}
				
			});
			
		
		} else {
			
			// Notify manager
			MultiplayerManager.fireOnFailedToInitializeRematch(mModuleIdentifier, matchIdentifier);
		}
		
	}

	/**
	 * Returns PARTICIPANT_STATUS_UNKNOWN when the match is not cached or has no participant with
	 * the stripped id.
	 */
	@Override
	public MultiplayerParticipantState getParticipantStatus(String matchId, String participantId) {
		
		// get match from cache
		TurnBasedMatch match = knownMatches.get(matchId);
		if (match != null) {
			
			// get participant; strip the match id prefix
			Participant p = match.getParticipant(participantId.replace(matchId, ""));
			if (p != null) {
				return mapParticipantStatus(p.getStatus());
			}
			
			
		}
		
		return MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;		
	}

	/**
	 * Takes the match the helper holds, if any, caches it and creates it, as a rematch when it has
	 * previous match data. Returns its id, or null when not signed in or no match is held.
	 */
	@Override
	public String getPendingMatch() {
		
		if (isAuthorized()) {
			
			// Get turnbasedmatch from hint (if any)
			TurnBasedMatch m = helper.getTurnBasedMatch();
			if (m != null) {
				
				// Add to list of known matches
				knownMatches.put(m.getMatchId(), m);
				
				// Create game and notify manager
				createNativeMatch(m, m.getPreviousMatchData() != null);

				return m.getMatchId();
			}
			
		}
		
		return null;
	}
	
	
	
	//****************************************************************************************************
	//*** helpers
	//****************************************************************************************************

	private Activity getActivity() {
    	// All activity launches and most UI-thread posts in this class go through this application
    	// activity.
    	return Application.getInstance();
    }
	
	/**
	 * Picks the participant after the current player in the match's participant order, wrapping to
	 * the first only when no auto-match slots remain. Example: ids [a, b, c] with the player as b
	 * give c; as c, index 3 wraps to a if slots are 0, otherwise null. Returns null when the match
	 * is not cached or the player is not found.
	 */
	private String getNextParticipant(String matchId) {
		String ret = null;
		
		// Get match object
		TurnBasedMatch match = knownMatches.get(matchId);
		if (match != null) {
			
			// Get my participant id
			ArrayList<String> participantIds = match.getParticipantIds();
			String myParticipantId = null;
			for (Participant p : match.getParticipants()) {
				// Participants without a player object are skipped, so they can never be taken for
				// the current player.
				if (p.getPlayer() != null  &&  p.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(helper.getApiClient()))) {
					myParticipantId = p.getParticipantId();
					break;
				}
			}
			
			// Calculate participant to be active next
			int desiredIndex = -1;
			// There is no break, so the last matching position wins; the stored index is one past
			// the player's position.
			for (int i = 0; i < participantIds.size(); i++) {
				if (participantIds.get(i).equals(myParticipantId)) {
					desiredIndex = i + 1;
				}
			}
			if (desiredIndex >= participantIds.size()) {
				if (match.getAvailableAutoMatchSlots() == 0) {
					desiredIndex = 0;
				} else {
					desiredIndex = -1;
				}
			}
			
			// Get next participant id
			if (desiredIndex != -1) {
				ret = participantIds.get(desiredIndex);								
			}
			
		}

		return ret;
	}

	/**
	 * Converts a framework result to the code passed to ParticipantResult. Any result not listed
	 * maps to MATCH_RESULT_NONE.
	 */
	private int mapParticipantResult(MultiplayerTypes.MultiplayerMatchResult frameworkResult) {
		
		int nativeResult = ParticipantResult.MATCH_RESULT_NONE;

		switch (frameworkResult) {
			case MATCH_RESULT_LOSS:
				nativeResult = ParticipantResult.MATCH_RESULT_LOSS;
				break;
				
			case MATCH_RESULT_TIE:
				nativeResult = ParticipantResult.MATCH_RESULT_TIE;
				break;
				
			case MATCH_RESULT_WIN:
				nativeResult = ParticipantResult.MATCH_RESULT_WIN;
				break;
				
			default:
				nativeResult = ParticipantResult.MATCH_RESULT_NONE;
				break;
		}
		
		return nativeResult;
	}
	
	/**
	 * Maps Play participant status codes one to one; any other code gives
	 * PARTICIPANT_STATUS_UNKNOWN.
	 */
	private MultiplayerParticipantState mapParticipantStatus(int status) {
		
		switch (status) {
		
		case Participant.STATUS_FINISHED:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
			
		case Participant.STATUS_JOINED:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
			
		case Participant.STATUS_DECLINED:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
			
		case Participant.STATUS_INVITED:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
			
		case Participant.STATUS_LEFT:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
			
		case Participant.STATUS_NOT_INVITED_YET:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
			
		case Participant.STATUS_UNRESPONSIVE:
			return MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
					
		}
		
		return MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
	}
	
	/**
	 * Combines match and turn status into one engine status. Example: an active match on the
	 * player's turn gives MY_TURN, a complete match still on the player's turn also gives MY_TURN,
	 * and an auto-matching match gives THEIR_TURN.
	 */
	private MultiplayerMatchStatus mapMatchStatus(int matchStatus, int turnStatus) {
    	
		// Check match status
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			
			// Check turn status
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
				
			} else if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) {
				return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
			}
			
			
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_CANCELED  ) {
			return MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
			
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
			return turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN ? MultiplayerMatchStatus.MATCH_STATUS_MY_TURN : MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
			
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
			return MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
			
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
			return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
			
		} 
		
		// Reached for an unlisted match status and for an active match whose turn status is
		// neither my turn nor their turn.
		return MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
    }

    /**
     * Registers every participant before the match itself. activePlayerIndex stays 0 when there is
     * no pending participant or it is not listed. Example: [p1, p2, p3] with p3 pending gives 2.
     * The match is cached too, so that later calls see its latest state (also for pushed matches).
     */
    private void createNativeMatch(TurnBasedMatch match, boolean usePrevData) {
		if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativeMatch(" + match.getMatchId() + ", " + usePrevData + ")" );
		knownMatches.put(match.getMatchId(), match);
		
		// Collect participant information
		ArrayList<Participant> participantList = match.getParticipants();
		String pendingParticipant = match.getPendingParticipantId();
		
		// Fill participants arrays
		int activePlayerIndex = 0;
		String[] participants = new String[participantList.size()];
		for (int i = 0, n = participantList.size(); i < n; ++i) {
			Participant p = participantList.get(i);
						
			// Create player
			createNativePlayer(p, match);
						
			// Fill arrays for participant
			participants[i] = p.getParticipantId();
			if (p.getParticipantId().equals(pendingParticipant)) {
				activePlayerIndex = i;
			}
		}
		
		//** Handle new match (either first ever or rematch)
		MultiplayerMatchStatus gameState = mapMatchStatus(match.getStatus(), match.getTurnStatus()); 
		// With usePrevData the previous match data is sent instead of the current data, and the
		// flag itself is passed on to the manager as well.
		MultiplayerManager.createTurnbasedMatch(mModuleIdentifier, match.getMatchId(), participants, activePlayerIndex, gameState, usePrevData ? match.getPreviousMatchData() : match.getData(), usePrevData);
		
	}

	/**
	 * Registers a player with the manager and returns the player id, or null for a null player,
	 * which the participant overload takes as the sign to fall back. The avatar is the icon URI as
	 * text, or empty when there is none.
	 */
	private String createNativePlayer(Player player, String participantIdentifier, String matchId) {
		String playerId = null;
		if (player != null) {
			
			// Collect player information
			playerId = player.getPlayerId();
			String playerName = player.getDisplayName();
			String playerAvatar = "";
			if (player.getIconImageUri() != null) {
				playerAvatar = player.getIconImageUri().toString();
			}
			
			if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + playerId + ", " + participantIdentifier + ") - playerName: '" + playerName + "'" );

			MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerId, participantIdentifier, playerName, playerAvatar);		
			
		}
		
		return playerId;
	}

	/**
	 * Tries the player first; only when that yields null is the participant registered under a
	 * composite identifier. Example: match id M1 and participant p_1 give M1p_1; without a match
	 * the identifier is just p_1.
	 */
	private String createNativePlayer(Participant participant, TurnBasedMatch match) {
		String playerIdentifier = null;
		if (participant != null) {
			
			// Collect player information
			String matchId = "";
			if (match != null) {
				matchId = match.getMatchId();
			}
			playerIdentifier = createNativePlayer(participant.getPlayer(), participant.getParticipantId(), matchId);
			
			if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + participant.getParticipantId() + ", " + matchId + ") - playerIdentifier: '" + playerIdentifier + "'" );

			// Check if participant is registered
			if (playerIdentifier == null) {
			
				// No player behind the participant: use match id + participant id as identifier
				playerIdentifier = matchId + participant.getParticipantId();
				String playerName = participant.getDisplayName();
				String playerAvatar = "";
				if (participant.getIconImageUri() != null) {
					playerAvatar = participant.getIconImageUri().toString();
				}
				
				if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", " - playerIdentifier: '" + playerIdentifier + "'" );
				if (MultiplayerManager.enableLogs) Log.i( "MultiplayerManager", " - playerName: '" + playerName + "'" );
				
				MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerIdentifier, participant.getParticipantId(), playerName, playerAvatar);		
			}
			
		}
		
		return playerIdentifier;
	}

	/**
	 * True only when the helper has been attached, has an API client and reports being signed in;
	 * nearly every request checks this before calling the API.
	 */
	private boolean isAuthorized() {
		return helper != null && helper.getApiClient() != null && helper.isSignedIn();
	}
	
}
