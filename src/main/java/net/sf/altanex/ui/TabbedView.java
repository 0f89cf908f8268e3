/*
 * Builds the main window as a vertical split, with the tabs on top, a read-only output area below,
 * and a progress bar along the bottom. The constructor creates one sandbox tab and restores its
 * settings from a properties file in the user's home directory. The closing handler writes every
 * tab's settings back to that file. Work passed to executeService runs one task at a time on a
 * single executor thread. Progress updates and output lines are posted to the event thread with
 * invokeLater.
 */
package net.sf.altanex.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The main window: the tabs above an output area, and a progress bar along the bottom.
 */
public class TabbedView extends javax.swing.JFrame {

    /**
     * The file name is fixed and its folder is read from user.home when the view is created, which
     * is how the tests redirect it to a temporary folder.
     */
    private final File propsFile = new File(System.getProperty("user.home"), "TabbedView.properties");
    private final Properties props = new Properties();
    private final List<Tab> tabs = new ArrayList<Tab>();
    /**
     * With a single thread, submitted workers run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Creates new form TabbedView
     */
    public TabbedView() {
        initComponents();
        // This must come before the tab is created so that tab.loadProperties below sees the
        // file's values.
        this.loadProperties();

        Tab tab = new TabXMLSchemaSandbox();
        tab.init(this);
        tab.insertInto(tabbedPane, 0);
        tab.loadProperties(props);
        tab.setAllCaretPositions();
        tabs.add(tab);
    }

    private void initComponents() {

        splitPane = new javax.swing.JSplitPane();
        tabbedPane = new javax.swing.JTabbedPane();
        outputScrollPane = new javax.swing.JScrollPane();
        outputTextArea = new javax.swing.JTextArea();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                setDividerToSelectedTab();
            }
        });
        splitPane.setTopComponent(tabbedPane);

        outputTextArea.setEditable(false);
        outputTextArea.setRows(5);
        outputScrollPane.setViewportView(outputTextArea);
        splitPane.setBottomComponent(outputScrollPane);

        progressBar.setStringPainted(true);
        progressBar.setString("");

        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(progressBar, java.awt.BorderLayout.SOUTH);
        setSize(800, 650);
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // EXIT_ON_CLOSE exits once this has saved
        this.saveProperties();
    }

    // also runs when the first tab is inserted, which selects it
    private void setDividerToSelectedTab() {
        // The pane's components are the tab objects themselves, so the cast gives back the Tab
        // whose divider position is applied.
        splitPane.setDividerLocation(((Tab) tabbedPane.getSelectedComponent()).getSplitPanePos());
    }

    // no settings file yet leaves the properties empty
    private void loadProperties() {
        if (propsFile.exists()) {
            try (InputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            } catch (IOException ex) {
                // A read failure is only printed, and the window starts with whatever was loaded,
                // possibly nothing.
                System.out.println("cannot read " + propsFile + ": " + ex);
            }
        }
    }

    /**
     * Each tab writes into the shared properties first, and then the whole set replaces the file's
     * contents. A write failure is only printed.
     */
    void saveProperties() {
        for (Tab tab : tabs) {
            tab.saveProperties(props);
        }
        try (OutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, null);
        } catch (IOException ex) {
            System.out.println("cannot write " + propsFile + ": " + ex);
        }
    }

    private void setRunButtonsEnabled(boolean enable) {
        for (Tab tab : tabs) {
            tab.setRunButtonsEnabled(enable);
        }
    }

    /**
     * Puts the bar into indeterminate mode with a caption and disables every tab's run buttons
     * until endIndeterminant. Because the work is posted to the event thread, a worker thread may
     * call this.
     */
    public void startIndeterminant(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(true);
                progressBar.setString(text);
                setRunButtonsEnabled(false);
            }
        });
    }

    public void setProgressText(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setString(text);
            }
        });
    }

    /**
     * Stops the animation, leaves the bar full on success or empty on failure, and re-enables the
     * run buttons.
     */
    public void endIndeterminant(final boolean success) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setValue(success ? progressBar.getMaximum() : progressBar.getMinimum());
                setRunButtonsEnabled(true);
            }
        });
    }

    /**
     * Runs the worker on this view's own thread, then adds what it returned, or why it failed, to
     * the output area.
     */
    public void executeService(final SwingWorker worker) {
        // Calling run() rather than SwingWorker.execute keeps the work on this executor thread
        // until doInBackground returns, so get() below does not block waiting.
        executor.execute(new Runnable() {
            public void run() {
                worker.run();
                String result;
                try {
                    result = String.valueOf(worker.get());
                } catch (ExecutionException ex) {
                    // A failure inside doInBackground arrives wrapped, so the cause's message is
                    // shown. An exception without a message prints as the text null.
                    result = ex.getCause().getMessage();
                } catch (InterruptedException ex) {
                    result = ex.getMessage();
                }
                final String line = result;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        outputTextArea.append(line + "\n");
                    }
                });
            }
        });
    }

    public static void main(String args[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new TabbedView().setVisible(true);
            }
        });
    }

    private javax.swing.JScrollPane outputScrollPane;
    private javax.swing.JTextArea outputTextArea;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JTabbedPane tabbedPane;
}
