/*
 * Holds one text or file message and moves its text through a length-prefixed UTF encoding:
 * setText and getText pick the byte field by Type. Text goes into Payload and Extra; for files
 * Payload keeps the raw bytes and Extra the path. Ordering is by Timestamp.
 */
package com.valbetia.smpwrapper.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Message implements Comparable<Message> {

	public static final int TYPE_TEXT = 1000;
	public static final int TYPE_FILE = 1001;
	
	public enum Status {
		NONE,
		INCOMING,
		IN,
		OUT,
		SENT,
		IN_READ,
	}
	
	
	public long Id;
	public long To;
	public long From;
	public int Box;
	public int Type;
	public int Timestamp;
	public int PayloadSize;
	public int ExtraSize;
	public byte[] Payload;
	public byte[] Extra;

	
	public Message(){
	
	}
	
	public Message(long target, String msgText){
		this.To = target;
		// Box holds the Status ordinal, and getBox maps it back by position, so reordering Status
		// changes the meaning of stored values.
		this.Box = Status.OUT.ordinal();
		this.Type = Message.TYPE_TEXT;
		setText(msgText);
	}
	
	public Message(long target, String filePath, byte[] file) throws IOException{
		this.To = target;
		this.Box = Status.OUT.ordinal();
		this.Type = Message.TYPE_FILE;
		// Type must be set before setText, which switches on it and stores nothing for any other
		// type.
		setText(filePath);	
		setFileBody(file);
	}
	

	public long getId() {
		return Id;
	}
	public long getTo() {
		return To;
	}
	public long getFrom() {
		return From;
	}
	public Status getBox() {
		return Status.values()[Box];
	}
	public int getType() {
		return Type;
	}
	public int getTimestamp() {
		return Timestamp;
	}

	public void setId(long id) {
		this.Id = id;
	}
	
	public String getText() {
		String ret = null;
		
		// Any failure, such as a null or truncated byte array, leaves the result null.
		try {	 
			switch(this.Type) {
			case TYPE_TEXT:
				ret = deserializeString(this.Payload);
				break;
			case TYPE_FILE:
				ret = deserializeString(this.Extra);
				break;
			}
		} catch (Exception e) {}
		
		return ret;
	}

	public void setText(String text) {
		try {	
			switch(this.Type) {
			case TYPE_TEXT:
				this.Payload = serializeString(text);
				this.Extra = serializeString(text);
				break;
			case TYPE_FILE:
				this.Extra = serializeString(text);
				break;
			default:
				return;
			}
			
		} catch (Exception e) {}
	}
	
	public void setFileBody(byte[] file){
		this.Payload = file;
	}
	
	public byte[] getFileBody(){
		return this.Payload;
	}
	
	private static byte[] serializeString(String text) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // A null string is stored as the empty one; writeUTF prefixes a two-byte length, so "hi"
        // becomes 4 bytes.
        out.writeUTF( text == null ? "" : text);
        
        byte[] ret = baos.toByteArray();
        out.close();
		
		return ret;
	}
	
	
	private static String deserializeString(byte[] bytes) throws IOException {
		ByteArrayInputStream bios = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bios);
        String ret = in.readUTF();
        
        in.close();
		
		return ret;
	}

	@Override
	public int compareTo(Message another) {
		// This gives ascending order, so timestamps 100 and 250 give -150 and the earlier sorts
		// first.
		return this.Timestamp - another.Timestamp;
	}
}
