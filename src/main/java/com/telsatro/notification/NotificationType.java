package com.telsatro.notification;

/**
 * The kinds of push notification. The type string serves as channel id, notification tag, group
 * key and intent action.
 */
public enum NotificationType {
    NOTIFICATIONS("notifications"),
    FRIENDSHIP("friendship"),
    IM("im"),
    UNKNOWN("unknown");

    private final String type;

    NotificationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Null and any string that names no type give UNKNOWN.
     */
    public static NotificationType fromString(String type) {
        for (NotificationType notificationType : values()) {
            if (notificationType.type.equals(type)) {
                return notificationType;
            }
        }
        return UNKNOWN;
    }
}
