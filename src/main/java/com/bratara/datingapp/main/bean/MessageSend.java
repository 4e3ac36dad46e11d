/*
 * Carries the receiver ID, the user name and a parent ID for a message about to be sent, through
 * getters and setters.
 */
package com.bratara.datingapp.main.bean;

public class MessageSend {
	
	private String receiver_id;
	private String userName;
	private String parent_id;
	
	public MessageSend(String id, String name) {
		receiver_id = "";
		userName = "";
		// The empty defaults are overwritten by the arguments on the next lines, except for
		// parent_id, which stays "" until setParent_id is called.
		parent_id = "";
		receiver_id = id;
		userName = name;
	}

	public String getReceiver_id() {
		return receiver_id;
	}

	public void setReceiver_id(String receiver_id) {
		this.receiver_id = receiver_id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

}
