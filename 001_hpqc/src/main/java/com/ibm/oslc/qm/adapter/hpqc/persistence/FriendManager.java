/*
 * Keeps the adapter's friends as RDF in one named model through the shared ModelPersistence,
 * converting with OSLC4J's JenaModelHelper. Adding a friend merges its statements into the stored
 * model. Removing reads every friend, filters the list and replaces the model. Both writes are
 * synchronized on the single instance; getFriends reads without locking.
 */
package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.rdf.model.Model;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.Friend;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

/**
 * Manages the friends of the adapter (the Jazz servers it calls with OAuth) kept in persistence.
 */
public class FriendManager implements PersistenceConstants {

	private static Logger LOGGER = Logger.getLogger(FriendManager.class);

	/**
	 * Created eagerly at class load; LOGGER is declared above it, so the logger is already set
	 * when the constructor logs.
	 */
	private static FriendManager instance = new FriendManager();

	private ModelPersistence persistence = PersistenceManager.getInstance().getPersistence();

	public static FriendManager getInstance() {
		return instance;
	}

	/**
	 * Instance fields initialise before this body runs, so persistence is ready here. A store
	 * failure is only logged, and the instance is still created.
	 */
	private FriendManager() {
		try {
			if (!persistence.modelExists(JAZZ_FRIENDS_MODEL_URI)) {
				LOGGER.info("Friends not found in persistence, creating a new friends model"); //$NON-NLS-1$
				persistence.createModel(JAZZ_FRIENDS_MODEL_URI, JenaUtils.createModel("Jazz Friends")); //$NON-NLS-1$
			}
		} catch (ModelPersistenceException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public List<Friend> getFriends() throws PersistenceException {
		Model model = persistence.readModel(JAZZ_FRIENDS_MODEL_URI);
		List<Friend> friends = new ArrayList<Friend>();
		try {
			for (Object friend : JenaModelHelper.fromJenaModel(model, Friend.class)) {
				friends.add((Friend) friend);
			}
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		return friends;
	}

	public synchronized void addFriend(Friend friend) throws PersistenceException {
		LOGGER.debug("Adding friend " + friend.getTitle()); //$NON-NLS-1$
		persistence.addModel(JAZZ_FRIENDS_MODEL_URI, toModel(friend));
	}

	/**
	 * Removes the friends registered with the given OAuth consumer key.
	 */
	public synchronized void removeFriend(String consumerKey) throws PersistenceException {
		LOGGER.debug("Removing friend " + consumerKey); //$NON-NLS-1$
		List<Friend> kept = new ArrayList<Friend>();
		// Keys are compared with equals, so every friend with that key is dropped; for example,
		// keys A, B, A with A removed leave only B. Friends without a key are kept.
		for (Friend friend : getFriends()) {
			if (!consumerKey.equals(friend.getConsumerKey())) {
				kept.add(friend);
			}
		}
		// The kept friends are rebuilt into a fresh model and written with updateModel, which
		// replaces all stored friends.
		Model model = JenaUtils.createModel("Jazz Friends"); //$NON-NLS-1$
		model.add(toModel(kept.toArray()));
		persistence.updateModel(JAZZ_FRIENDS_MODEL_URI, model);
	}

	private Model toModel(Object... friends) throws PersistenceException {
		try {
			return JenaModelHelper.createJenaModel(friends);
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
