// Stand-in for the EC framework's session context: the EC user and system behind the current call, from the settings (user, system).
package com.ec.eccore.util.session;

import com.ec.eccore.util.Settings;

import java.security.Principal;

public final class ECSessionContext {

    private ECSessionContext() {
    }

    /** The signed-in user id; ECSessionContextException when nobody is signed in. */
    public static String getUserId() {
        String userId = Settings.get("user");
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

    /** The signed-in user as a principal named by the user id. */
    public static Principal getCurrentPrincipal() {
        final String userId = getUserId();
        return () -> userId;
    }

    /** The user id of the principal; the signed-in user for null. */
    public static String getUserId(Principal principal) {
        return principal == null ? getUserId() : principal.getName();
    }

    /** The EC system name the principal works in (the stand-in has one system). */
    public static String getSystemName(Principal principal) {
        return getSystemName();
    }

    /** The description of the principal's database: setting system.description, else the system name. */
    public static String getDatabaseDescription(Principal principal) {
        String description = Settings.get("system.description");
        return description == null || description.trim().isEmpty() ? getSystemName() : description;
    }
}
