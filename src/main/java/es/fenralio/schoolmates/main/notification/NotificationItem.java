/*
 * One notification as built by Gson from the server's JSON. Fields are filled by matching names,
 * and type decides how NotificationAdapter renders and routes it.
 */
package es.fenralio.schoolmates.main.notification;

import es.fenralio.schoolmates.PlaceholderMarker;

public class NotificationItem extends PlaceholderMarker {
    public Long uid;
    public String name;
    public String avatar_host;
    public String avatar_url;

    public String type;

    // time is in seconds, not milliseconds
    public Long time;

    public String status; // viewed, checked

    public String nid;
    public NotificationDetails details;
}
