/*
 * Contract for a main-window tab: the window calls init, insertInto, loadProperties and
 * setAllCaretPositions in that order on start, and saveProperties before it exits.
 */
package net.sf.altanex.ui;

import java.util.Properties;

import javax.swing.JTabbedPane;

/**
 * A tab of the main window.
 */
public interface Tab {

    void setRunButtonsEnabled(boolean enable);

    void setAllCaretPositions();

    void insertInto(JTabbedPane pane, int pos);

    void init(TabbedView view);

    void loadProperties(Properties props);

    void saveProperties(Properties props);

    int getSplitPanePos();
}
