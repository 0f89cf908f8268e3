/*
 * Parses the tab's current XML with a namespace-aware SAX parser whose handler ignores content, so
 * only well-formedness is checked. It runs as a timer task. A positioned parse error goes to the
 * tab, and any other failure, including parser setup, is printed to standard output.
 */
package net.sf.altanex.transform;

import java.io.StringReader;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import net.sf.altanex.ui.XMLSandboxTab;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that the tab's XML is well-formed, and hands the first error to the tab.
 */
public class ScheduledXML extends TimerTask {

    private final XMLSandboxTab tab;

    public ScheduledXML(XMLSandboxTab tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(tab.getXML())), new DefaultHandler());
        } catch (SAXParseException spe) {
            tab.processXMLError(spe);
        } catch (Exception e) {
            System.out.println("XML check failed: " + e.toString());
        }
    }
}
