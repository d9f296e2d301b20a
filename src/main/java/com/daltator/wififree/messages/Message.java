/*
 * Holds one message or coupon as nine values, and builds one from a JSON object whose keys are the
 * name constants below. The same key constants serve as column names in MessagesDBHelper, so
 * renaming one changes both the expected JSON and the table schema. Only the status can change
 * after construction; MessagesAdapter switches it between the STATE_* codes and MessagesDBHelper
 * writes it back by idNotificationToken.
 */
package com.daltator.wififree.messages;

import com.daltator.wififree.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final String IMAGE_URL = "imageURL";
    public static final String ICON_URL = "iconURL";
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    public static final String LAST_UPDATE = "lastUpdate";
    public static final String CREATED_AT = "createdAt";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String STATUS = "status";
    public static final String ID_NOTIFICATION_TOKEN = "idNotificationToken";
    /**
     * Status codes are compared case-insensitively elsewhere, so "s" also counts as sent; sent is
     * what MessagesAdapter and getAllUnopenedMessages treat as unread.
     */
    public static final String STATE_SENT = "S";
    public static final String STATE_READ = "R";
    public static final String STATE_DELETED = "D";
    /**
     * MessagesDBHelper splits its reads on TYPE_COUPON, and any other notificationType counts as a
     * plain message.
     */
    public static final String TYPE_COUPON = "coupon";
    public static final String TYPE_NOTIFICATION = "notification";

    public final String title;
    public final long idNotificationToken;

    /**
     * The only mutable field, so every holder of the same Message object sees a status change at
     * once.
     */
    private String status;
    public final String notificationType;
    public final long createdAt;
    public final long lastUpdate;
    public final String description;
    public final String imageURL;
    public final String iconURL;

    public Message(String title, long idNotificationToken, String status, String notificationType, long createdAt, long lastUpdate,
                   String description, String imageURL, String iconURL) {
        this.title = title;
        this.idNotificationToken = idNotificationToken;
        this.status = status;
        this.notificationType = notificationType;
        this.createdAt = createdAt;
        this.lastUpdate = lastUpdate;
        this.description = description;
        this.imageURL = imageURL;
        this.iconURL = iconURL;
    }

    /**
     * Gets the status of the object. It can be any of the STATE_* strings.
     *
     * @return
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status of the object. It can only be any of the STATE_* strings.
     *
     * @param status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Creates a new message object from a correctly formatted JSONObject. Returns null if the JSONObject doesn't conform.
     *
     * @param jObject
     * @return
     */
    public static Message fromJSONObject(JSONObject jObject) {
        // Stays null if any of the nine keys is missing or has the wrong type, because the first
        // failing get throws before the constructor runs; a partly filled message is never built.
        Message mensaje = null;
        try {
            String title = jObject.getString(TITLE);
            long idNotificationToken = jObject.getLong(ID_NOTIFICATION_TOKEN);
            String status = jObject.getString(STATUS);
            String notificationType = jObject.getString(NOTIFICATION_TYPE);
            long createdAt = jObject.getLong(CREATED_AT);
            long lastUpdate = jObject.getLong(LAST_UPDATE);
            String description = jObject.getString(DESCRIPTION);
            String imageURL = jObject.getString(IMAGE_URL);
            String iconURL = jObject.getString(ICON_URL);
            mensaje = new Message(title, idNotificationToken, status, notificationType, createdAt, lastUpdate, description, imageURL, iconURL);
        } catch (JSONException e) {
            Ln.e(e, "Error creating the message from the json object.");
        }
        return mensaje;
    }

}
