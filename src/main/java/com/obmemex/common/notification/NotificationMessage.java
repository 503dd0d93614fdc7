/*
 * Serializable notification message holding an id, a send date, text content, string arguments and
 * the id of its notification bar entry. parse turns a JSON array into a list of messages and
 * returns an empty list on any failure. testNotificationMsg builds numbered sample messages.
 */
package com.obmemex.common.notification;

import android.util.Log;

import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.java.serialization.Serializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NotificationMessage implements Serializable{
	private static final long serialVersionUID = -5170897439846535706L;
	private long messageId;
	private Date sendDate;
	private String content;
	private HashMap<String, String> arguments;
	private int notificationBarID;

	/**
	 * Returns the current time on each call, not the stored send date.
	 */
	public Date getDateTime() {
		return new Date();
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public HashMap<String, String> getArguments() {
		return arguments;
	}

	/**
	 * Throws NullPointerException while no arguments map is set; a missing key returns null.
	 */
	public String getArgument(String key) {
		return arguments.get(key);
	}

	/**
	 * A named subclass keeps NotificationMessage as the element type in its declared superclass,
	 * which plain ArrayList.class cannot carry.
	 */
	private static class MessageList extends ArrayList<NotificationMessage> {
		private static final long serialVersionUID = -6062569644338161802L;
	};

	/**
	 * Any exception, including one from malformed JSON, is logged and yields an empty list, so
	 * callers see the same result as for an empty array. Debug builds also print the raw JSON.
	 */
	protected static ArrayList<NotificationMessage> parse(String json) {
		try {
			return Serializer.deserializeJson(json, MessageList.class);

		} catch (Exception e) {
			Log.e("Notification Service", "Message Parsing Failure!\n"
					+ e.toString());
			if (AppSettings.IS_DEBUG) {
				System.out.println("invalid json=" + json);
				e.printStackTrace();
			}
			return new ArrayList<NotificationMessage>();
		}
	}

	public int getNotificationBarID() {
		return notificationBarID;
	}

	public void setNotificationBarID(int notificationBarID) {
		this.notificationBarID = notificationBarID;
	}

	/**
	 * Generates numbered notification messages for testing.
	 * 
	 * @param testNum
	 *            number of messages to generate
	 * @return
	 */
	public static ArrayList<NotificationMessage> testNotificationMsg(int testNum) {
		ArrayList<NotificationMessage> msgList = new ArrayList<NotificationMessage>();
		// A testNum of 0 or less yields an empty list. Message i gets content "Test Content" + i,
		// id i and the current date.
		for (int i = 0; i < testNum; i++) {
			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.setContent("Test Content" + i);
			notificationMessage.setMessageId(i);
			notificationMessage.setSendDate(new Date());
			msgList.add(notificationMessage);
		}
		return msgList;
	}

}
