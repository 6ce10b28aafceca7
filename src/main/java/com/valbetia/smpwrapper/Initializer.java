/*
 * Wraps one SmpBindings instance behind a lazily created singleton that first works out where its
 * SQLite store lives on external storage. getInstance builds the storage path and creates its
 * parent directories. initLibrary must run before the account, identity and message methods,
 * because they call the static bindings field directly and only getNetworkStatus checks
 * isBindingsAlive. Identity lists are built by taking every token, filtering on its state and
 * assembling an Identity with its session state, key exchange state and latest message.
 * Conversation history merges text and file message ids sent to and from a token, loads each one
 * and sorts the result.
 */
package com.valbetia.smpwrapper;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Initializer {
	
	private static final long hubNodeId = 384282529695682L;
	/**
	 * Decoded once at class load with Base64.DEFAULT and passed unchanged to SmpBindings in
	 * initLibrary, together with hubNodeId.
	 */
	private static final byte[] hubPublicKey = Base64.decode("BQABAAAACAAAHgABAADMk/Ukg3tBusmR0gtJJC7m531MG/Twe/vSeBrai+yrOTtK1tsKBdsEI3/v3cNI3g0zfKj1f4M8XWEQf8SmZQX5drU+m7YV9TCLlXTzlBeFS++UBRajTRBD/nmIliE1pHl6XUPIS2V+/mYbz8uCN/HkvDdbl7RH8dHw5olksOM6jmEeG8dpPJGE2dOedYi5tfHELXNVc1TzxpsNqdNDMIhQOC81fv+HHT8LrF3FU1W7bmvfmsbzY+WHKpE6v1Vb0YSZ+gHD88UvcFZIqbSYa0lpK2EWlZ4UB5rL49SwUSvzCpvyu0+A866Eygs52XKfeXXFLf9nLTRgVKVa9Nti1fLhFAAAAPAHgfV6fW1FiJBL/Jw5FU38hyMbAAEAAI85iKII4WwkoUCgeIKQLXXrgcdWewebwiJPdjMPLBiqV9duMb4Bi1+2x1QDp7iGd5xT7ByMeaCHSr5z5d1naGFnShoZd9Fknsqw20y+D2Cz2MUGPm9McPWa1B9GS7JVbSHxEnkL6YNZGGXL4ADmEf8qqPMGB+hgT2k8Yyz09IVz7n2bM35EOQwq1nu90XcTBZplIaBcroHE+6ciP/RhbR74aFH7Z5hNt1ZMb7/ROoCxJemGrf67AhRW12R4a9122drspTBwYfPjG3XjB+Ii0wpL7qxV6UKdVpdqRF9FooSMbvCC6l+daoRpC6nM9APcxaxBDEQfPHf9bkDVZJHui4kAAQAAS8tTEbqVyJORfnHA3ff/ErxVPJWLWWg4J4D8SoyYrwZHbbC+KXXOloJZCzTHrug/1Zj5Ytkio9SwjH+RFOsm/XlRaJwRJc+gFO46U8N/mLnRqHZbHqDPoa0zQ5fzmdF5/Ah62HBeVY5zWV3CGStArY2K44XhTZk48X9svB9lRzHsgJC2mQZZMsj5H/qnPfKUWbiz/CgCvSoj6SP4t07jjOan5mCmOR/eOog98seudLaYNCORQJYiQtcpn3eTI06kqnHwxCp4AFj1eicu1yv/V9iZHsUVeVEEl4MOX1ZRAoWfVwmT4dsKHrbZtPCFKv9h8rBsYlX3rR9d0e1k/kNfsBQAAACy8zziTzEc76UyTsspYDyrJdp9XA==", Base64.DEFAULT);
	/**
	 * Used only when the HUB_HOST_SETTING property is unset at the time initLibrary runs.
	 */
	private static final String hubUrl = "203.0.113.10";
	private static final String hubPort = "11024";
	/**
	 * Settings (Java system properties) that point the app at another hub; hubUrl and hubPort are
	 * their defaults.
	 */
	public static final String HUB_HOST_SETTING = "smp.hub.host";
	public static final String HUB_PORT_SETTING = "smp.hub.port";
	private static final String hubPublicString = "BQABAAAACAAAHgABAADMk/Ukg3tBusmR0gtJJC7m531MG/Twe/vSeBrai+yrOTtK1tsKBdsEI3/v3cNI3g0zfKj1f4M8XWEQf8SmZQX5drU+m7YV9TCLlXTzlBeFS++UBRajTRBD/nmIliE1pHl6XUPIS2V+/mYbz8uCN/HkvDdbl7RH8dHw5olksOM6jmEeG8dpPJGE2dOedYi5tfHELXNVc1TzxpsNqdNDMIhQOC81fv+HHT8LrF3FU1W7bmvfmsbzY+WHKpE6v1Vb0YSZ+gHD88UvcFZIqbSYa0lpK2EWlZ4UB5rL49SwUSvzCpvyu0+A866Eygs52XKfeXXFLf9nLTRgVKVa9Nti1fLhFAAAAPAHgfV6fW1FiJBL/Jw5FU38hyMbAAEAAI85iKII4WwkoUCgeIKQLXXrgcdWewebwiJPdjMPLBiqV9duMb4Bi1+2x1QDp7iGd5xT7ByMeaCHSr5z5d1naGFnShoZd9Fknsqw20y+D2Cz2MUGPm9McPWa1B9GS7JVbSHxEnkL6YNZGGXL4ADmEf8qqPMGB+hgT2k8Yyz09IVz7n2bM35EOQwq1nu90XcTBZplIaBcroHE+6ciP/RhbR74aFH7Z5hNt1ZMb7/ROoCxJemGrf67AhRW12R4a9122drspTBwYfPjG3XjB+Ii0wpL7qxV6UKdVpdqRF9FooSMbvCC6l+daoRpC6nM9APcxaxBDEQfPHf9bkDVZJHui4kAAQAAS8tTEbqVyJORfnHA3ff/ErxVPJWLWWg4J4D8SoyYrwZHbbC+KXXOloJZCzTHrug/1Zj5Ytkio9SwjH+RFOsm/XlRaJwRJc+gFO46U8N/mLnRqHZbHqDPoa0zQ5fzmdF5/Ah62HBeVY5zWV3CGStArY2K44XhTZk48X9svB9lRzHsgJC2mQZZMsj5H/qnPfKUWbiz/CgCvSoj6SP4t07jjOan5mCmOR/eOog98seudLaYNCORQJYiQtcpn3eTI06kqnHwxCp4AFj1eicu1yv/V9iZHsUVeVEEl4MOX1ZRAoWfVwmT4dsKHrbZtPCFKv9h8rBsYlX3rR9d0e1k/kNfsBQAAACy8zziTzEc76UyTsspYDyrJdp9XA==";
		
	/**
	 * Last segment of storagePath; changing it points the bindings at a different database file.
	 */
	private static final String SQLITE_STORAGE = "smp_data4.sqlite";
	protected static final String VAULT_DIR = "vault";
	protected static final String OFFLINE_DIR = ".offline";
	
	/**
	 * Static, so it is shared by every caller. It stays null until initLibrary runs and is
	 * replaced by each later call.
	 */
	private static SmpBindings bindings;
	private static Initializer initializer;

	private String sExternal;
	private String storagePath;
	
	/**
	 * The Context from the first call fixes the paths; later calls ignore their argument and
	 * return the same instance.
	 */
	public static Initializer getInstance(Context ctx){
		if(initializer == null){
			initializer = new Initializer(ctx);
		}
		return initializer;
	}
	
	private Initializer(Context context){
		setupPaths(context);
	}
	
	private void setupPaths(Context context){
		sExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
		// For example, an external root of /sdcard gives /sdcard/.offline/vault/smp_data4.sqlite.
		storagePath = sExternal + File.separator + OFFLINE_DIR + File.separator + VAULT_DIR + File.separator + SQLITE_STORAGE;
		File file = new File(storagePath);
		// Only the directories are created here, not the database file itself.
		if(!file.exists())
			file.getParentFile().mkdirs();
	}

	/**
	 * System properties are read at call time, so they must be set before this call to take
	 * effect.
	 */
	public void initLibrary(SmpBindings.SmpBindingListener listener) throws Exception{
		bindings = new SmpBindings(storagePath, System.getProperty(HUB_HOST_SETTING, hubUrl),
				System.getProperty(HUB_PORT_SETTING, hubPort), hubNodeId, hubPublicKey, listener);
	}

	public String getStoragePath() {
		return storagePath;
	}

	public long getStorageUsage() {
		// File.length returns 0 while the database file does not exist yet.
		return new File(storagePath).length();
	}

	public long getStorageAvailable() {
		StatFs stat = new StatFs(sExternal);
		// Both factors are cast to long before multiplying so the product cannot overflow int. For
		// example, 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which is past
		// the int range.
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
	}

	public boolean isBindingsAlive() {
		return bindings != null;
	}

	/**
	 * AS_NONE and AS_NO_ACCOUNT mean no user exists. Every other status, including any added
	 * later, counts as created.
	 */
	public boolean isUserCreated() {
		SmpBindings.AccountStatus status = bindings.GetAccountStatus();
		switch(status){
			case AS_NONE:
			case AS_NO_ACCOUNT:
				return false;
			default:
				return true;
		}
	}

	public void createUser(String password) throws Exception{
		bindings.Create(password);	
	}

	public boolean loginUser(String password) {
		return bindings.Login(password);
	}

	public void logoffUser() {
		bindings.Logoff();
	}

	public SmpBindings.NetworkStatus getNetworkStatus(){
		// Falls back to NS_NONE so the status can be polled before initLibrary without touching a
		// null bindings field.
		return isBindingsAlive() ? bindings.GetNetworkStatus() : SmpBindings.NetworkStatus.NS_NONE;
	}
	
	public long startKeyExchange() throws Exception{
		return bindings.SendIdentityExchange();
	}
	
	public long finishKeyExchange(String altMsg) {
		return bindings.ReceiveIdentityExchange(altMsg);
	}

	public void setIdentity(Identity identity) throws IOException {
		bindings.SetIdentityMetadata(identity.getToken(), identity.serialize());
	}

	/**
	 * knownOnly true keeps only IS_Known tokens and false keeps every other state, so the two
	 * calls split the token list between them with no overlap.
	 */
	public List<Identity> getIdentities(boolean knownOnly, boolean doIncludeRecent) throws Exception {
		Log.i("smp","begin getIdentities");
		List<Identity> idents = new ArrayList<Identity>();
		long[] tokens = bindings.GetIdentities();
		for (long t : tokens) {
			SmpBindings.IdentityState state = bindings.GetIdentityState(t);
			if (knownOnly) {
				if (state == SmpBindings.IdentityState.IS_Known) {
					idents.add(getIdentityByToken(t, doIncludeRecent));
				}
			} else {
				if (state != SmpBindings.IdentityState.IS_Known) {
					idents.add(getIdentityByToken(t, doIncludeRecent));
				}
			}
		}
		Log.i("smp","end getIdentities");
		return idents;
	}

	public Identity getIdentityByToken(long token, boolean doIncludeRecent) throws Exception {
		Identity i = new Identity(token, bindings.GetIdentityMetadata(token));
		// Converts between enums by ordinal, so the constants of Identity.IdentitySession and
		// Identity.KeyExchangeState must stay in the same order as SmpBindings.SessionState and
		// IdentityState. Reordering either side mislabels states or throws
		// ArrayIndexOutOfBoundsException.
		i.setSession(Identity.IdentitySession.values()[bindings.GetSessionState(token).ordinal()]);
		i.setKeState(Identity.KeyExchangeState.values()[bindings.GetIdentityState(token).ordinal()]);	
		// The recent message is null when getLastMessageByToken finds no text or file message.
		i.setRecentMessage(getLastMessageByToken(token));
		return i;
	}

	public SmpBindings.SessionState getIdentitySessionState(long token) {
		return bindings.GetSessionState(token);
	}

	public void deleteIdentity(long token){
		bindings.DeleteIdentity(token);
	}
	
	public long sendMessage(Message message) {
		return bindings.AddMsg(message);
	}
	
	public Message getMessage(long id) throws Exception {
		return bindings.GetMsg(id, true, true);
	}

	public void setMessageRead(long messageId) {
		// Moves the message into the MSGBOX_IN_READ box.
		bindings.SetMsgBox(messageId, SmpBindings.MSGBOX_IN_READ);
	}

	public long sendFeedbackMessage(String text) {
		return bindings.SendFeedback(text);
	}

	public List<Message> getAllMessagesByToken(long token) throws Exception {
		Log.i("SMPWrapper", "getAllMessagesByToken Queries");
		List<Message> messages = new ArrayList<Message>();
		// The "from" queries put the token in the third argument and the "to" queries put it in
		// the second. Text and file types are queried separately because they are loaded with
		// different GetMsg flags below.
		long[] fromIdsText = bindings.QueryMsgIds(0, 0, token, Message.TYPE_TEXT, SmpBindings.SmpQueryOrder.SmpQueryOrderNone, 0, 0);
		long[] toIdsText = bindings.QueryMsgIds(0, token, 0, Message.TYPE_TEXT, SmpBindings.SmpQueryOrder.SmpQueryOrderNone, 0, 0);
		long[] fromIdsFile = bindings.QueryMsgIds(0, 0, token, Message.TYPE_FILE, SmpBindings.SmpQueryOrder.SmpQueryOrderNone, 0, 0);
		long[] toIdsFile = bindings.QueryMsgIds(0, token, 0, Message.TYPE_FILE, SmpBindings.SmpQueryOrder.SmpQueryOrderNone, 0, 0);
		
		// Each array holds both directions. For example, 3 incoming and 2 outgoing text ids give
		// textIds a length of 5.
		long[] textIds = new long[fromIdsText.length + toIdsText.length];
		long[] fileIds = new long[fromIdsFile.length + toIdsFile.length];
				
		System.arraycopy(fromIdsText, 0, textIds, 0, fromIdsText.length);
		System.arraycopy(toIdsText, 0, textIds, fromIdsText.length, toIdsText.length);
		System.arraycopy(fromIdsFile, 0, fileIds, 0, fromIdsFile.length);
		System.arraycopy(toIdsFile, 0, fileIds, fromIdsFile.length, toIdsFile.length);
		
		// Sorting ids only orders the fetches; the returned order comes from Collections.sort
		// using Message's natural ordering.
		Arrays.sort(textIds);
		Arrays.sort(fileIds);
		
		Log.i("SMPWrapper", "getAllMessagesByToken GetMsgs");
		for (long id : textIds) {
			// Text messages load with flags (true, false) and files with (false, true), the same
			// pairing getLastMessageByToken uses, while getMessage passes both as true.
			messages.add(bindings.GetMsg(id, true, false));
		}
		for (long id : fileIds) {
			messages.add(bindings.GetMsg(id, false, true));
		}
		Collections.sort(messages);
		Log.i("SMPWrapper", "getAllMessagesByToken Finished");
		return messages;
	}

	public Message getLastMessageByToken(long token) throws Exception {
		Message message = null;

		int[] types = { Message.TYPE_TEXT, Message.TYPE_FILE };

		// Only text and file types are searched, so messages of any other type never count as the
		// last one.
		SmpBindings.SmpConversationQueryResult lResult = bindings
				.GetLastConversationMsg(token, types);

		if (lResult != null) {

			// A result of any other type leaves message null, just like a null result.
			if (lResult.Type == Message.TYPE_TEXT) {
				message = bindings.GetMsg(lResult.Id, true, false);
			} else if (lResult.Type == Message.TYPE_FILE) {
				message = bindings.GetMsg(lResult.Id, false, true);
			}
		}

		return message;
	}
	
	public void runTest(SmpBindings.SmpTest test){
		bindings.RunTest(test);
	}
}
