/*
 * Holds the fields shared by every chat message: messageId starts at -1, and createdDate and
 * utcTimestamp are set when the object is created.
 */
package beltavel.main.chat;

import java.text.DateFormat;
import java.util.Date;

import app.util.AppUtils;

public abstract class ChatMessage
{
	protected int messageId = -1;
	protected boolean sent;
	protected String createdDate = DateFormat.getDateTimeInstance().format(new Date());
	protected String utcTimestamp = AppUtils.currentTimeInZoneFormatted("UTC", "yyyy-MM-dd HH:mm:ss.SSSSSSS");
	protected boolean removed;
}
