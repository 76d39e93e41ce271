/*
 * Gson target for the JSON in a message's data field; the message service compares type with the
 * static constants to choose a branch.
 */
package com.dormerio.fcm;

import com.google.gson.annotations.Expose;

public class NotificationData {
    @Expose
    public String type;

    public static String RESULT =  "result";
    public static String LINK = "link";
    public static String PUBLIC_MESSAGE = "public_message";
    public static String PRIVATE_MESSAGE = "private_message";

    @Expose
    public String submission_token;

    @Expose
    public String status;

    @Expose
    public String username;

    @Expose
    public String link;
}
