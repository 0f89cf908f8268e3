package net.sf.altanex.transform;

import java.io.IOException;
import java.io.StringReader;
import java.util.TimerTask;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.altanex.ui.TabXMLSchemaSandbox;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Compiles the tab's schema as it is typed, and validates the tab's XML against it on request.
 * The first error goes to the tab.
 */
public class ScheduledValidation extends TimerTask {

    private final TabXMLSchemaSandbox tab;

    public ScheduledValidation(TabXMLSchemaSandbox tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        this.compileSchema();
    }

    /**
     * Validates the XML against the schema; false if either has an error.
     */
    public boolean validate() {
        Schema schema = this.compileSchema();
        if (schema == null) {
            return false;
        }
        try {
            schema.newValidator().validate(new StreamSource(new StringReader(tab.getXML()), "XSDSandbox_XML"));
            return true;
        } catch (SAXParseException spe) {
            tab.processXMLError(spe);
        } catch (SAXException | IOException e) {
            System.out.println("validation failed: " + e.toString());
        }
        return false;
    }

    // null when the schema has an error
    private Schema compileSchema() {
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            return factory.newSchema(new StreamSource(new StringReader(tab.getXSD()), "XSDSandbox_XSD"));
        } catch (SAXParseException spe) {
            tab.processXMLSchemaError(spe);
        } catch (SAXException e) {
            System.out.println("schema check failed: " + e.toString());
        }
        return null;
    }
}
