import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Licence {
	
	/**
	 * Registration pages, shown over the game
	 */
	public static String[] pages = {
		"试玩到此结束。继续游戏需要注册，注册通过发送一条短信完成。按任意键发送注册短信。"
	};
	
	/**
	 * Page shown, 1-based (0 = none)
	 */
	public static int pageIndex;
	
	/**
	 * Paints since the page was set
	 */
	public static int pageTicks;
	
	/**
	 * Page showing, page ready for a key, key pressed
	 */
	public static boolean checking, ready, pressed;
	
	/**
	 * Registration level, 1 or more once registered
	 */
	public static int level;
	
	// record store of the registration level (not the game's own, which saveGame rewrites)
	private static final String RECORDSTORE_ID = "BJLICENCE";
	
	/**
	 * Read the stored level; a registered game never shows the pages
	 */
	public static void init() {
		level = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_ID, true);
			if (rs.getNumRecords() > 0) {
				level = rs.getRecord(1)[0];
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (level >= 1) {
			pageIndex = 1;
		}
	}
	
	/**
	 * Show a page
	 * @param n page, 1-based
	 */
	public static void setPage(int n) {
		pageIndex = n;
		pageTicks = 0;
		checking = true;
	}
	
	/**
	 * Cut a text into lines no wider than width
	 * @param text text (no spaces needed)
	 * @param font font
	 * @param width line width in pixels
	 * @return lines
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 1; i <= text.length(); i++) {
			if (i > start + 1 && font.substringWidth(text, start, i - start) > width) {
				lines.addElement(text.substring(start, i - 1));
				start = i - 1;
			}
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Send the registration message
	 * @param number phone number
	 * @param text message text
	 * @return true only when it was sent
	 */
	public static boolean verify(String number, String text) {
		try {
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
			try {
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(text);
				conn.send(msg);
			} finally {
				conn.close();
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Registration done
	 */
	public static void start() {
		if (level < 1) {
			setLevel(1);
		}
	}
	
	/**
	 * Store a new level
	 * @param n level
	 */
	public static void setLevel(int n) {
		level = n;
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_ID, true);
			byte[] data = {(byte) n};
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, 1);
			} else {
				rs.addRecord(data, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
