// Stand-in for the servlet container's HTTP session: an id and the session attributes, held in memory.
package host;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public final class MemorySession {

    private MemorySession() {
    }

    /** A new session; only its id and attributes are supported. */
    public static HttpSession create() {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId": return id;
                case "getAttribute": return attributes.get((String) args[0]);
                // A null value throws here; a servlet session removes the attribute instead.
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                default: throw new UnsupportedOperationException("HttpSession." + method.getName());
            }
        });
    }
}
