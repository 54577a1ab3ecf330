// Stand-in for the EC framework's screen argument resolver: the value of a screen.xml <arg name=".." property=".." parameter=".." value=".."/>.
package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.ViewEvent;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * An {@code <arg>} names where its value comes from; the first source that gives a non-null value wins:
 * <ol>
 * <li>{@code property="NAME"}: the {@code datavalue} of {@code property[@name='NAME']} of the given object element;</li>
 * <li>{@code parameter="KEY"}: the user event parameter KEY (e.g. {@code RetrieveArgs.nav.DATE});</li>
 * <li>{@code value="TEXT"}: the literal TEXT (so it also serves as a default).</li>
 * </ol>
 * Nothing found gives null. For a view event, {@code parameter="KEY"} with no such request parameter gives the
 * event's data value object KEY (e.g. a File or InputStream the screen put there).
 */
public class XMLResolveArgs {

    public Object resolveArgumentValue(Element arg, UserEvent userEvent) {
        return resolveArgumentValue(arg, userEvent, null);
    }

    public Object resolveArgumentValue(Element arg, UserEvent userEvent, Element objectElement) {
        String value = null;
        String property = arg.attributeValue("property");
        if (property != null && objectElement != null) {
            value = getDataValue(objectElement, property);
        }
        String parameter = arg.attributeValue("parameter");
        if (value == null && parameter != null && userEvent != null) {
            value = userEvent.getParameter(parameter);
        }
        if (value == null) {
            value = arg.attributeValue("value");
        }
        return value;
    }

    public Object resolveArgumentValue(Element arg, ViewEvent viewEvent) {
        String parameter = arg.attributeValue("parameter");
        Object value = null;
        if (parameter != null && viewEvent != null) {
            value = viewEvent.getParameter(parameter);
            if (value == null) {
                value = viewEvent.getDataValueObjects().get(parameter);
            }
        }
        return value != null ? value : arg.attributeValue("value");
    }

    private static String getDataValue(Element objectElement, String propertyName) {
        Iterator<?> it = objectElement.elementIterator("property");
        while (it.hasNext()) {
            Element property = (Element) it.next();
            if (propertyName.equals(property.attributeValue("name"))) {
                return property.attributeValue("datavalue");
            }
        }
        return null;
    }
}
