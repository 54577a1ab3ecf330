// Stand-in for the servlet container's HTTP session: an id and the session attributes, held in memory.
package host;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public final class MemorySession {

    private MemorySession() {
    }

    /** A new session; other members than id, attributes and times are not supported. */
    public static HttpSession create() {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final long created = System.currentTimeMillis();
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId": return id;
                case "getCreationTime": case "getLastAccessedTime": return created;
                case "getAttribute": case "getValue": return attributes.get((String) args[0]);
                case "setAttribute": case "putValue":
                    if (args[1] == null) {
                        attributes.remove((String) args[0]);
                    } else {
                        attributes.put((String) args[0], args[1]);
                    }
                    return null;
                case "removeAttribute": case "removeValue": attributes.remove((String) args[0]); return null;
                case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                case "hashCode": return id.hashCode();
                case "equals": return proxy == args[0];
                case "toString": return "session " + id;
                default: throw new UnsupportedOperationException("HttpSession." + method.getName());
            }
        });
    }
}
