// Stand-in for the EC framework's business action base class: the controller creates an action by class name, calls init(UserEvent), then execute(Connection).
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractBusinessAction {

    // Initialised here, so they are ready before any subclass field initialiser runs.
    protected Logger log = Logger.getLogger(getClass());
    protected Logger cat = log;

    protected UserEvent userEvent;

    private Element screenArgXML;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        if (userEvent == null) {
            throw new UnableToMakeBusinessAction("No user event given to " + getClass().getName());
        }
        this.userEvent = userEvent;
    }

    public UserEvent getUserEvent() {
        return userEvent;
    }

    /** The action's element of screen.xml, holding its {@code <arg name="..."/>} children; an empty element when none was set. */
    public Element getScreenArgXML() {
        if (screenArgXML == null) {
            screenArgXML = DocumentHelper.createElement("action");
        }
        return screenArgXML;
    }

    /** Set by the host from the screen configuration before the action runs. */
    public void setScreenArgXML(Element screenArgXML) {
        this.screenArgXML = screenArgXML;
    }

    public abstract Object execute(Connection conn) throws BusinessActionExecuteException;
}
