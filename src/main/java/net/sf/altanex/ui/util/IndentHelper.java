package net.sf.altanex.ui.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Tab and Shift+Tab indent and unindent the selected lines of an editor pane by one tab.
 */
public class IndentHelper {

    public void addTabIndentSupport(final JEditorPane editorPane) {
        // with no selection, Tab still types a tab
        final Action insertTab = editorPane.getActionMap().get(DefaultEditorKit.insertTabAction);

        editorPane.getInputMap().put(KeyStroke.getKeyStroke("TAB"), "indent-lines");
        editorPane.getActionMap().put("indent-lines", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                if (editorPane.getSelectionStart() == editorPane.getSelectionEnd()) {
                    insertTab.actionPerformed(evt);
                } else {
                    shiftLines(editorPane, true);
                }
            }
        });
        editorPane.getInputMap().put(KeyStroke.getKeyStroke("shift TAB"), "unindent-lines");
        editorPane.getActionMap().put("unindent-lines", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                shiftLines(editorPane, false);
            }
        });
    }

    // adds or takes off one leading tab on each selected line, then selects those lines
    private void shiftLines(JEditorPane editorPane, boolean indent) {
        Document doc = editorPane.getDocument();
        Element root = doc.getDefaultRootElement();
        int selStart = editorPane.getSelectionStart();
        // a selection that ends at the start of a line leaves that line out
        int first = root.getElementIndex(selStart);
        int last = root.getElementIndex(Math.max(selStart, editorPane.getSelectionEnd() - 1));
        try {
            for (int i = first; i <= last; i++) {
                int lineStart = root.getElement(i).getStartOffset();
                if (indent) {
                    doc.insertString(lineStart, "\t", null);
                } else if (doc.getText(lineStart, 1).equals("\t")) {
                    doc.remove(lineStart, 1);
                }
            }
        } catch (BadLocationException ex) {
            System.out.println("bad loc: " + ex.toString());
        }
        editorPane.select(root.getElement(first).getStartOffset(), root.getElement(last).getEndOffset() - 1);
    }
}
