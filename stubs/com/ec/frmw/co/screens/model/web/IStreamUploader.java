// Stand-in for the EC framework's stream uploader contract: the upload servlet creates it by class name, calls init with the request's view event, then hands it the uploaded file when it can load it.
package com.ec.frmw.co.screens.model.web;

import java.io.InputStream;
import java.rmi.RemoteException;

import com.ec.eccore.controller.event.ViewEvent;

public interface IStreamUploader {

    void init(ViewEvent viewEvent);

    boolean canLoad();

    /** Stores the uploaded stream. */
    Object upload(InputStream is) throws RemoteException;

    long getByteCount();

    String getSummary();
}
