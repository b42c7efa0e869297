package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/** The test's own SMS service, found by MicroEmulator's Connector for "sms://": it refuses unless a test switches it on. */
public class Connection implements ClosedConnection, MessageConnection {

	public static boolean on;
	public static String sent;

	private String name;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!on) throw new IOException("no SMS service");
		this.name = name;
		return this;
	}

	static class Text implements TextMessage {
		String payload;
		public void setPayloadText(String data) { payload = data; }
	}

	public Message newMessage(String type) {
		return MessageConnection.TEXT_MESSAGE.equals(type) ? new Text() : null;
	}

	public void send(Message msg) {
		sent = name + " " + ((Text) msg).payload;
	}

	public void close() {
	}
}
