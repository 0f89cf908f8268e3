/*
 * Builds a four-item popup menu over one editor pane and serves as both the mouse listener that
 * opens it and the action listener for its items. A mouse press or release shows the menu at the
 * pointer when the event is a popup trigger. Choosing an item dispatches on the item's label to
 * the pane's clipboard or selection methods.
 */
package net.sf.altanex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows a popup menu with Cut, Copy, Paste and Select All over an editor pane.
 */
public class EditorMouseAdapter extends MouseAdapter implements ActionListener {

    protected final JEditorPane editorPane;
    protected final JPopupMenu popupMenu = new JPopupMenu();

    public EditorMouseAdapter(JEditorPane editorPane) {
        this.editorPane = editorPane;
        // Each item's action command defaults to its label, which actionPerformed compares
        // against.
        for (String name : new String[] {"Cut", "Copy", "Paste", "Select All"}) {
            JMenuItem item = new JMenuItem(name);
            item.addActionListener(this);
            popupMenu.add(item);
        }
    }

    // the popup trigger comes on press on some platforms and on release on others
    @Override
    public void mousePressed(MouseEvent evt) {
        this.showPopup(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        this.showPopup(evt);
    }

    private void showPopup(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            popupMenu.show(editorPane, evt.getX(), evt.getY());
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("Cut")) {
            editorPane.cut();
        } else if (command.equals("Copy")) {
            editorPane.copy();
        } else if (command.equals("Paste")) {
            editorPane.paste();
        } else {
            editorPane.selectAll();
        }
    }
}
