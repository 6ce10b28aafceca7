package com.valbetia.smp.cache;

import android.content.Context;
import android.util.Log;

import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide in-memory cache of identities, split by key exchange state: KNOWN identities go in
 * the connected list and all others in the awaiting list.
 */
public class IdentitiesCache {

	protected static final String TAG = "IdentitiesCache";

	protected static IdentitiesCache instance;
	protected List<Identity> awaitingIdentities;
	protected List<Identity> connectedIdentities;

	/**
	 * Created lazily on first call; this is not synchronized.
	 */
	public static IdentitiesCache getInstance() {
		if (instance == null) {
			instance = new IdentitiesCache();
		}
		return instance;
	}

	/**
	 * Gets the awaiting key exchange identities from memory or from storage if
	 * not present in memory
	 * 
	 * @param context
	 * @return list
	 */

	public List<Identity> getAwaitingIdentities(Context context) {
		if (awaitingIdentities == null) {
			loadAwaitingIdentities(context);
		}
		// A failed load leaves the field null. An empty list is used instead, so callers never get
		// null, and storage is not read again until forceAllIdentitiesRefresh.
		if (awaitingIdentities == null) {
			awaitingIdentities = new ArrayList<Identity>();
		}
		return awaitingIdentities;
	}

	/**
	 * Gets the connected key exchange identities from memory or from storage if
	 * not present in memory
	 * 
	 * @param context
	 * @return list
	 */

	public List<Identity> getConnectedIdentities(Context context) {
		if (connectedIdentities == null) {
			loadConnectedIdentities(context);
		}
		if (connectedIdentities == null) {
			connectedIdentities = new ArrayList<Identity>();
		}
		return connectedIdentities;
	}

	/**
	 * Stores a new identity and adds it to the cache
	 * 
	 * @param identity
	 * @param context
	 * @throws Exception
	 */

	public void addIdentity(Identity identity, Context context)
			throws Exception {
		Initializer.getInstance(context).setIdentity(identity);
		// Re-reads the identity from storage so the cached copy matches what setIdentity stored
		// and goes into the list that fits its state.
		refreshIdentityWithToken(identity.getToken(), context);
	}

	/**
	 * Replaces the identity with token in cache with new version loaded from
	 * storage
	 * 
	 * @param token
	 * @param context
	 * @throws Exception
	 */

	public Identity refreshIdentityWithToken(long token, Context context)
			throws Exception {
		Identity identity = Initializer.getInstance(context).getIdentityByToken(
				token, false);

		// Removed from both lists first because a state change can move it from awaiting to
		// connected.
		deleteFromAwaitingIdentities(token);
		deleteFromConnectedIdentities(token);

		// Adds go straight to the fields, so both lists must already be loaded through their
		// getters.
		if (identity.getKeState() == Identity.KeyExchangeState.KNOWN) {
			connectedIdentities.add(identity);
		} else {
			awaitingIdentities.add(identity);
		}
		return identity;
	}

	/**
	 * Updates the recent messages on the connected list
	 * 
	 * @param context
	 */

	public void refreshRecentMessages(Context context) {
		// Goes through the getter so the list is loaded first. A failure for one identity is
		// logged and the rest still update.
		for (Identity identity : getConnectedIdentities(context)) {
			try {
				identity.setRecentMessage(Initializer
						.getInstance(context)
						.getLastMessageByToken(identity.getToken()));
			} catch (Exception e) {
				Log.e(TAG, "Error retrieving recent message.", e);
			}
		}
	}

	/**
	 * Sets both identities lists to null and reloads them
	 * 
	 * @param context
	 */

	public void forceAllIdentitiesRefresh(Context context) {
		// Nulling the lists first makes the getters reload from storage instead of returning the
		// cached lists.
		awaitingIdentities = null;
		connectedIdentities = null;
		getAwaitingIdentities(context);
		getConnectedIdentities(context);
	}

	/**
	 * Deletes an identity from the storage and in memory cache
	 * 
	 * @param token
	 * @param context
	 */

	public void deleteCachedIdentity(long token, Context context) {
		deleteFromAwaitingIdentities(token);
		deleteFromConnectedIdentities(token);
		deleteIdentityFromStorage(token, context);
	}

	protected void deleteFromAwaitingIdentities(long token) {
		deleteIdentityFromList(token, awaitingIdentities);
	}

	protected void deleteFromConnectedIdentities(long token) {
		deleteIdentityFromList(token, connectedIdentities);
	}

	protected void deleteIdentityFromList(long token,
			List<Identity> identityList) {
		int identityIndex = findIdentityIndexByTokenFromList(token,
				identityList);
		// Only the first match is removed; a missing token leaves the list unchanged.
		if (identityIndex > -1) {
			identityList.remove(identityIndex);
		}
	}

	protected int findIdentityIndexByTokenFromList(long token,
			List<Identity> identityList) {
		for (int i = 0; i < identityList.size(); i++) {
			Identity identity = identityList.get(i);
			if (identity.getToken() == token) {
				return i;
			}
		}
		return -1;
	}

	protected Identity findIdentityByTokenFromList(long token,
			List<Identity> identityList) {
		for (Identity identity : identityList) {
			if (identity.getToken() == token) {
				return identity;
			}
		}
		return null;
	}

	protected void deleteIdentityFromStorage(long token, Context context) {
		Initializer.getInstance(context).deleteIdentity(token);
	}

	protected void loadAwaitingIdentities(Context context) {
		try {
			// On exception the field keeps its previous value, which is null when called from the
			// getter.
			awaitingIdentities = Initializer.getInstance(context)
					.getIdentities(false, false);
		} catch (Exception e) {
			Log.e(TAG, "Error loading awaiting identities.", e);
		}
	}

	protected void loadConnectedIdentities(Context context) {
		try {
			connectedIdentities = Initializer.getInstance(context)
					.getIdentities(true, false);
		} catch (Exception e) {
			Log.e(TAG, "Error loading connected identities.", e);
		}
	}
}
