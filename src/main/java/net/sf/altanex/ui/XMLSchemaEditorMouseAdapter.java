package net.sf.altanex.ui;

import javax.swing.JEditorPane;

/**
 * The schema pane's popup menu, the same as the XML pane's.
 */
public class XMLSchemaEditorMouseAdapter extends EditorMouseAdapter {

    public XMLSchemaEditorMouseAdapter(JEditorPane editorPane) {
        super(editorPane);
    }
}
