/*
 * Exercises TabXMLSchemaSandbox through its private components, which are read with reflection,
 * and through simulated key and mouse input. The tests cover saved settings, the checks that
 * typing starts, on-demand validation, undo and redo, line indenting, and the popup menu. Results
 * that arrive off the test thread are awaited by polling with waitFor.
 */
package net.sf.altanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import net.sf.altanex.transform.ScheduledValidation;

import org.junit.Before;
import org.junit.Test;

public class TabXMLSchemaSandboxTest {

    private TabXMLSchemaSandbox tab;
    private JEditorPane xml;
    private JEditorPane xsd;
    private JTextArea errors;

    /**
     * Reads a private field declared on the owner's own class, not a superclass, and casts it to
     * whatever type the caller expects. A wrong type fails only where the value is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times, 100 ms apart, so about ten seconds in all. On timeout it
        // returns quietly and leaves the following assertions to fail.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Before
    public void setUp() throws Exception {
        tab = new TabXMLSchemaSandbox();
        xml = field(tab, "xmlEditorPane");
        xsd = field(tab, "xsdEditorPane");
        errors = field(tab, "errorTextArea");
    }

    @Test
    public void savedTextsAndDividerComeBackAndABlankSchemaFallsBackToTheDefault() throws Exception {
        String defaultSchema = tab.getXSD();
        Properties props = new Properties();
        xml.setText("<foo/>");
        xsd.setText(" \n ");
        TabXMLSchemaSandboxTest.<JSplitPane>field(tab, "innerSplitPane").setDividerLocation(300);
        tab.saveProperties(props);

        TabXMLSchemaSandbox restored = new TabXMLSchemaSandbox();
        restored.loadProperties(props);
        assertEquals("<foo/>", restored.getXML());
        assertEquals(defaultSchema, restored.getXSD());
        assertEquals(300, TabXMLSchemaSandboxTest.<JSplitPane>field(restored, "innerSplitPane").getDividerLocation());
    }

    private static void keyReleased(JEditorPane pane) {
        for (KeyListener listener : pane.getKeyListeners()) {
            // Calls each key listener directly rather than posting an event; this is how typing
            // triggers the tab's checks in these tests.
            listener.keyReleased(new KeyEvent(pane, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
        }
    }

    @Test
    public void xmlCheckAfterTypingHighlightsToTheEndOfTheErrorLine() throws Exception {
        xml.setText("<foo>\n<b>text</c>\n</foo>");
        keyReleased(xml);
        waitFor(() -> xml.getHighlighter().getHighlights().length > 0);
        assertTrue(errors.getText(), errors.getText().startsWith("Line 2, Col "));
        Highlighter.Highlight[] highlights = xml.getHighlighter().getHighlights();
        assertEquals(1, highlights.length);
        assertEquals("<foo>\n<b>text</c>".length(), highlights[0].getEndOffset());
    }

    @Test
    public void schemaCheckAfterTypingHighlightsTheSchemaPane() throws Exception {
        xsd.setText(tab.getXSD() + "<");
        keyReleased(xsd);
        waitFor(() -> xsd.getHighlighter().getHighlights().length > 0);
        assertTrue(errors.getText(), errors.getText().startsWith("Line 7, Col "));
        assertEquals(1, xsd.getHighlighter().getHighlights().length);
        assertEquals(0, xml.getHighlighter().getHighlights().length);
    }

    @Test
    public void uncheckedBoxesStopTheChecks() throws Exception {
        TabXMLSchemaSandboxTest.<JCheckBox>field(tab, "syntaxCheckXMLChkBx").doClick();
        TabXMLSchemaSandboxTest.<JCheckBox>field(tab, "syntaxCheckXSDChkBx").doClick();
        xml.setText("<");
        xsd.setText("<");
        keyReleased(xml);
        keyReleased(xsd);
        // No event marks a check that never ran, so the test sleeps for a fixed 2.5 s instead of
        // polling.
        Thread.sleep(2500);
        assertEquals("", errors.getText());
    }

    @Test
    public void validateReportsABrokenSchema() throws Exception {
        xml.setText("<foo/>");
        // The global xs:element has no name, so compiling the schema fails and validate returns
        // false before any XML is validated.
        xsd.setText("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element/></xs:schema>");
        assertFalse(new ScheduledValidation(tab).validate());
        // Waiting for an empty task makes sure everything the tab queued on the event thread
        // before this point has run.
        SwingUtilities.invokeAndWait(() -> { }); // the error is shown on the event thread
        assertTrue(errors.getText(), errors.getText().startsWith("Line 1, Col "));
        assertEquals(1, xsd.getHighlighter().getHighlights().length);
    }

    // runs the action that the pane binds to the key
    private static void press(JEditorPane pane, String key) {
        Object action = pane.getInputMap().get(KeyStroke.getKeyStroke(key));
        pane.getActionMap().get(action).actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, null));
    }

    @Test
    public void ctrlZUndoesTypingAndCtrlYRedoesIt() {
        for (JEditorPane pane : new JEditorPane[] {xml, xsd}) {
            String before = pane.getText();
            pane.setCaretPosition(before.length());
            pane.replaceSelection("abc");
            press(pane, "control Z");
            assertEquals(before, pane.getText());
            press(pane, "control Y");
            // The second Ctrl+Y has nothing left to redo, and the canRedo guard turns it into a
            // no-op.
            press(pane, "control Y");
            assertEquals(before + "abc", pane.getText());
        }
    }

    @Test
    public void tabIndentsTheSelectedLinesAndShiftTabUnindentsThem() {
        for (JEditorPane pane : new JEditorPane[] {xml, xsd}) {
            pane.setText("a\nb\nc\nd");
            pane.select(0, 6);
            press(pane, "TAB");
            assertEquals("\ta\n\tb\n\tc\nd", pane.getText());
            assertEquals("\ta\n\tb\n\tc", pane.getSelectedText());
            press(pane, "shift TAB");
            assertEquals("a\nb\nc\nd", pane.getText());
            // With an empty selection at the start of "d", Tab falls back to the editor's own
            // insert-tab action.
            pane.select(6, 6);
            press(pane, "TAB");
            assertEquals("a\nb\nc\n\td", pane.getText());
        }
    }

    @Test
    public void popupMenuCopiesAndPastes() throws Exception {
        JFrame frame = new JFrame();
        frame.add(tab);
        frame.pack();
        frame.setVisible(true);
        try {
            for (JEditorPane pane : new JEditorPane[] {xml, xsd}) {
                pane.setText("<foo/>");
                EditorMouseAdapter adapter = null;
                for (MouseListener listener : pane.getMouseListeners()) {
                    if (listener instanceof EditorMouseAdapter) {
                        adapter = (EditorMouseAdapter) listener;
                    }
                }
                // This is a synthetic right-button release with the popup-trigger flag set. The
                // frame is shown first because a popup can only appear over a showing component.
                adapter.mouseReleased(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                // The menu children are in constructor order (Cut, Copy, Paste, Select All), so
                // the clicks below select all, copy, and then paste at the end.
                assertTrue(adapter.popupMenu.isVisible());
                ((JMenuItem) adapter.popupMenu.getComponent(3)).doClick();
                ((JMenuItem) adapter.popupMenu.getComponent(1)).doClick();
                pane.setCaretPosition(pane.getText().length());
                ((JMenuItem) adapter.popupMenu.getComponent(2)).doClick();
                assertEquals("<foo/><foo/>", pane.getText());
                adapter.popupMenu.setVisible(false);
            }
        } finally {
            frame.dispose();
        }
    }
}
