// Stand-in for the EC framework's web model base: the view framework creates a model by class name, gives it its screen configuration and calls init with the view event.
package com.ec.eccore.model;

import com.ec.eccore.controller.event.ViewEvent;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractWebModel {

    private Element configuration = DocumentHelper.createElement("model");
    private ViewEvent viewEvent;

    public void init(ViewEvent viewEvent) throws WebModelInitException {
        this.viewEvent = viewEvent;
    }

    /** The model's configuration element of the screen (holding its {@code <arg>}s). */
    public Element getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Element configuration) {
        this.configuration = configuration;
    }

    public ViewEvent getViewEvent() {
        return viewEvent;
    }
}
