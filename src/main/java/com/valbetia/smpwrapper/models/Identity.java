package com.valbetia.smpwrapper.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Orders identities by their most recent message, newest first; one without a recent message
 * comes after one with.
 */
public class Identity implements Comparable<Identity>{

	public Identity(long token, String name) {
		super();
		this.token = token;
		this.name = name;
	}
	public Identity(long token, String name, String phoneNumber) {
		super();
		this.token = token;
		this.name = name;
		this.phoneNumber = phoneNumber;
	}
	public Identity(long token, String name, String phoneNumber, String invitationMessage) {
		super();
		this.token = token;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.invitationMessage = invitationMessage;
	}
	
	/**
	 * The token is not part of the serialized bytes, so the caller must supply it here.
	 */
	public Identity(long token, byte[] serialized) throws IOException{
		this.token = token;
		this.deserialize(serialized);
	}
	
	
	@Override
	public String toString() {
		return "Identity [token=" + token + ", session=" + session
				+ ", keState=" + keState + ", name=" + name + ", phoneNumber="
				+ phoneNumber + ", recentMessage=" + recentMessage + "]";
	}
	public void setRecentMessage(Message msg) {
		recentMessage = msg;
	}
	public Message getRecentMessage() {
		return recentMessage;
	}
	/**
	 * Writes name, phone number and invitation message in that order, each as modified UTF-8 with
	 * a two-byte length prefix. A null field is written as an empty string; for example, "Al"
	 * becomes 00 02 41 6C.
	 */
	public byte[] serialize() throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        this.writeStringOs(out, this.name);
        this.writeStringOs(out, this.phoneNumber);
        this.writeStringOs(out, this.invitationMessage);
        
        byte[] contactSerialized = baos.toByteArray();
        out.close();
		
		return contactSerialized;
	}
	/**
	 * Must read in the same order that serialize writes.
	 */
	private void deserialize(byte[] serialized) throws IOException {
		ByteArrayInputStream bios = new ByteArrayInputStream(serialized);
        DataInputStream in = new DataInputStream(bios);
        this.name = readStringIs(in);
        this.phoneNumber = readStringIs(in);
        this.invitationMessage = readStringIs(in);

        in.close();
	}
	private void writeStringOs(DataOutputStream out, String field) throws IOException {
		out.writeUTF( field == null ? "" : field);
	}
	/**
	 * An empty string comes back as null, so an empty field does not round-trip as empty. Any read
	 * failure, such as a truncated array, also gives null instead of an exception.
	 */
	private String readStringIs(DataInputStream in) {
		String ret = null;
		try {
			String tmp = in.readUTF();
			ret = tmp.equals("") ? null : tmp;
		} catch (Exception e) {}
		return ret;
	}
	public long getToken() {
		return token;
	}
	public void setToken(long token) {
		this.token = token;
	}

	public IdentitySession getSession() {
		return session;
	}
	public void setSession(IdentitySession session) {
		this.session = session;
	}
	public KeyExchangeState getKeState() {
		return keState;
	}
	public void setKeState(KeyExchangeState keState) {
		this.keState = keState;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getInvitationMessage() {
		return invitationMessage;
	}
	public void setInvitationMessage(String invitationMessage) {
		this.invitationMessage = invitationMessage;
	}
	
	
	public enum IdentitySession {
		NONE,
		REQUESTED,
		ESTABLISHED
	}
	
	public enum KeyExchangeState {
		UNKNOWN,			//Base state for new contacts.
		SENT_PENDING,		//A keyed message has been sent, awaiting arrival.
		SENT_PENDING_FAILED,//A keyed message has been sent, awaiting arrival, and has reported as not received on the other side
		RECIEVED_PENDING,	//A keyed message has been received, waiting before setting to KNOWN
		RECIEVED_PENDING_FAILED,//A keyed message has been received, the other side has failed to hear back from us,
								//do not automatically respond
		HUB_TEMPORARY, //No keying information, temporary identity slot for incoming messages. Don't automatically respond or key.
		KNOWN			//Keying is verified as happening both ways.
	}
	
	private long token;
	private IdentitySession session;
	private KeyExchangeState keState;
	private String name;
	private String phoneNumber;
	private String invitationMessage;
	
	public Message recentMessage;
	
	@Override
	public int compareTo(Identity another) {
		
		Message thisLast = this.getRecentMessage();
		Message otherLast = another.getRecentMessage();
		int ret = 0;
		
		// Both sides need a recent message for a timestamp comparison; one without a recent
		// message comes after one with.
		if(thisLast != null && otherLast != null)
			ret = otherLast.Timestamp - thisLast.Timestamp;
		else if(thisLast != null || otherLast != null)
			ret = thisLast == null ? 1 : -1;
		
		return ret;
	}
}
