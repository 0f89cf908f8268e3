/*
 * Builds whole TabbedView windows with user.home pointed at a temporary folder, so no settings
 * file is shared between tests or written to the real home directory. One test saves texts and a
 * divider position in one view and checks that a second view restores them. The other drives the
 * tab's run button through the view's worker thread, then checks the errors, highlight, output and
 * progress bar.
 */
package net.sf.altanex.ui;

import static net.sf.altanex.ui.TabXMLSchemaSandboxTest.field;
import static net.sf.altanex.ui.TabXMLSchemaSandboxTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TabbedViewTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void setUp() {
        // This must run before any TabbedView is built, because the view reads user.home when it
        // initializes its settings-file field.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    private static TabXMLSchemaSandbox tabOf(TabbedView view) throws Exception {
        return (TabXMLSchemaSandbox) TabXMLSchemaSandboxTest.<JTabbedPane>field(view, "tabbedPane").getComponentAt(0);
    }

    @Test
    public void startShowsTheTabWithTheTextsSavedOnClosing() throws Exception {
        TabbedView first = new TabbedView();
        TabXMLSchemaSandbox tab = tabOf(first);
        TabXMLSchemaSandboxTest.<JEditorPane>field(tab, "xmlEditorPane").setText("<foo>saved</foo>");
        TabXMLSchemaSandboxTest.<JEditorPane>field(tab, "xsdEditorPane").setText("<xs:schema/>");
        TabXMLSchemaSandboxTest.<JSplitPane>field(tab, "innerSplitPane").setDividerLocation(250);
        // Saving directly instead of closing the window lets the second view below read the file
        // this one wrote.
        first.saveProperties();

        TabbedView view = new TabbedView();
        JTabbedPane tabs = field(view, "tabbedPane");
        assertEquals("XML Schema Sandbox", tabs.getTitleAt(0));
        assertEquals("Try some validation code here", tabs.getToolTipTextAt(0));
        assertEquals(420, TabXMLSchemaSandboxTest.<JSplitPane>field(view, "splitPane").getDividerLocation());
        tab = tabOf(view);
        assertEquals("<foo>saved</foo>", tab.getXML());
        assertEquals("<xs:schema/>", tab.getXSD());
        assertEquals(250, TabXMLSchemaSandboxTest.<JSplitPane>field(tab, "innerSplitPane").getDividerLocation());
    }

    // runs the tab's button and waits for the view to report the worker's result
    private static void run(TabbedView view, TabXMLSchemaSandbox tab, String xml) throws Exception {
        final JTextArea output = field(view, "outputTextArea");
        // Counting lines before the click means the wait ends only once a new output line is
        // appended.
        final int lines = output.getLineCount();
        TabXMLSchemaSandboxTest.<JEditorPane>field(tab, "xmlEditorPane").setText(xml);
        TabXMLSchemaSandboxTest.<JButton>field(tab, "runValidationButton").doClick();
        waitFor(() -> output.getLineCount() > lines);
        // Flushes the event queue so that progress-bar and error updates posted before this point
        // have run before the assertions.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(output.getText().endsWith("XML Schema Sandbox finished.\n"));
    }

    @Test
    public void runButtonValidatesTheXMLAgainstTheSchema() throws Exception {
        TabbedView view = new TabbedView();
        TabXMLSchemaSandbox tab = tabOf(view);
        JProgressBar progress = field(view, "progressBar");
        JTextArea errors = field(tab, "errorTextArea");

        run(view, tab, "<bar/>");
        assertTrue(errors.getText(), errors.getText().matches("Line 1, Col \\d+ cvc-elt.1.a: .*'bar'.*"));
        assertEquals(1, TabXMLSchemaSandboxTest.<JEditorPane>field(tab, "xmlEditorPane").getHighlighter().getHighlights().length);
        assertEquals(progress.getMinimum(), progress.getValue());

        // A valid document clears the error text and leaves the bar full with the caption Done.
        run(view, tab, "<foo>ok</foo>");
        assertEquals("", errors.getText());
        assertEquals("Done", progress.getString());
        assertEquals(progress.getMaximum(), progress.getValue());
    }
}
