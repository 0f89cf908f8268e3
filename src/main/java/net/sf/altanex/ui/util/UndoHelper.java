/*
 * Attaches a fresh UndoManager to the pane's current document and binds Ctrl+Z and Ctrl+Y to undo
 * and redo through the pane's input and action maps.
 */
package net.sf.altanex.ui.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;

/**
 * Ctrl+Z and Ctrl+Y undo and redo the edits of an editor pane's document.
 */
public class UndoHelper {

    public void addUndoSupport(JEditorPane editorPane) {
        final UndoManager undoManager = new UndoManager();
        // The listener sits on the document, so a document set on the pane later is not tracked.
        editorPane.getDocument().addUndoableEditListener(undoManager);

        editorPane.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo");
        editorPane.getActionMap().put("undo", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                // The canUndo check keeps undo from throwing CannotUndoException when nothing is
                // left; the canRedo guard below does the same for redo.
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        });
        editorPane.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo");
        editorPane.getActionMap().put("redo", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        });
    }
}
