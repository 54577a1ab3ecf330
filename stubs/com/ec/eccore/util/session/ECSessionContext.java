// Stand-in for the EC framework's session context: the EC user and system behind the current call, from the settings (user, system) or a per-thread user set by the host.
package com.ec.eccore.util.session;

import com.ec.eccore.util.Settings;

public final class ECSessionContext {

    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<String>();

    private ECSessionContext() {
    }

    /** Signs a user in on the calling thread; null falls back to the "user" setting. */
    public static void setCurrentUser(String userId) {
        if (userId == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userId);
        }
    }

    /** The signed-in user id; ECSessionContextException when nobody is signed in. */
    public static String getUserId() {
        String userId = CURRENT_USER.get();
        if (userId == null) {
            userId = Settings.get("user");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new ECSessionContextException("No user is signed in (setting 'user' is empty).");
        }
        return userId;
    }

    /** The EC system (database) name; ECSessionContextException when not set. */
    public static String getSystemName() {
        String system = Settings.get("system");
        if (system == null || system.trim().isEmpty()) {
            throw new ECSessionContextException("No EC system name (setting 'system' is empty).");
        }
        return system;
    }
}
