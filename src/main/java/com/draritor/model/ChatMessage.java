/*
 * One chat line with sender, text, time as text and whether the user sent it; own decides a row's
 * side and colour in CustomChatAdapter.
 */
package com.draritor.model;

public class ChatMessage {
	String username;
	String msg;
	String time;
	boolean own;

	public ChatMessage(String username, String msg, String time, boolean own) {
		this.username = username;
		this.msg = msg;
		this.time = time;
		this.own = own;
	}

	public String getUsername() {
		return username;
	}

	public String getMsg() {
		return msg;
	}

	public String getTime() {
		return time;
	}

	public boolean isOwn() {
		return own;
	}
}
