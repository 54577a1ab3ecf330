// Stand-in for the EC framework's XSLT item: one stylesheet of a transform chain, named by its web path.
package com.ec.eccore.util.xml;

public class XSLTItem {

    private final String xsltPath;

    public XSLTItem(String xsltPath) {
        this.xsltPath = xsltPath;
    }

    public String getXsltPath() {
        return xsltPath;
    }
}
