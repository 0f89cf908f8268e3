package net.sf.altanex.ui;

import org.xml.sax.SAXParseException;

/**
 * A tab whose XML is checked by ScheduledXML.
 */
public interface XMLSandboxTab {

    String getXML();

    void processXMLError(SAXParseException spe);
}
