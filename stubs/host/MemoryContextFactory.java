// Stand-in for the application server's JNDI: one in-memory naming context for the whole JVM, named in jndi.properties.
package host;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Only lookup and rebind work on these contexts, all sharing one static map; every other Context
 * method, close included, throws OperationNotSupportedException, unlike a server's JNDI context.
 */
public class MemoryContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            String name = args != null && args.length > 0 ? String.valueOf(args[0]) : null;
            switch (method.getName()) {
                case "lookup":
                    Object bound = BINDINGS.get(name);
                    if (bound == null) {
                        throw new NameNotFoundException(name + " is not bound");
                    }
                    return bound;
                case "rebind":
                    BINDINGS.put(name, args[1]);
                    return null;
                default:
                    throw new OperationNotSupportedException(method.getName());
            }
        });
    }
}
