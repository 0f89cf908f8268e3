/*
 * A Swing tab with two XML editor panes side by side, one for an instance document and one for a
 * schema, each checked in the background as the user types. A key release in either pane goes to
 * runTimer, which restarts that pane's timer so the pane's check task runs only after a 2000ms
 * pause. The checks report back through processXMLError and processXMLSchemaError, which write the
 * message into the error area and mark the position with highlightErrors. Each pane's tag list is
 * shared state: it collects that pane's highlight tags and also keys that pane's timer. The Run
 * button instead runs the schema validation once through a SwingWorker handed to the view.
 */
package net.sf.altanex.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import net.sf.altanex.transform.ScheduledValidation;
import net.sf.altanex.transform.ScheduledXML;
import net.sf.altanex.ui.util.IndentHelper;
import net.sf.altanex.ui.util.UndoHelper;
import net.sf.saxon.type.SchemaException;

import org.bounce.text.LineNumberMargin;
import org.bounce.text.xml.XMLEditorKit;
import org.xml.sax.SAXParseException;

public class TabXMLSchemaSandbox extends javax.swing.JPanel implements Tab, XMLSandboxTab {

    private TabbedView view;
    private final Color elemCol = (new Color(128, 0, 128));
    private final Color attCol = (new Color(128, 0, 128));
    private final Color namespaceCol = Color.RED;
    private final Color textCol = Color.BLACK;
    // one timer for each pane, keyed by that pane's tag list itself
    private Map<List<Object>, Timer> timers = new IdentityHashMap();
    /**
     * Each highlighter is taken from its pane in the constructor, after the pane's editor kit is
     * installed, and is paired with its own tag list and painter in every call to highlightErrors
     * and runTimer.
     */
    private Highlighter xsdHighlighter;
    private DefaultHighlighter.DefaultHighlightPainter xsdHighlightPainter;
    private List<Object> xsdHighlightTags = new ArrayList();
    private Highlighter xmlHighlighter;
    private DefaultHighlighter.DefaultHighlightPainter xmlHighlightPainter;
    /**
     * Holds the tags returned by addHighlight for the XML pane so runTimer can remove exactly
     * those highlights; this list object is also the key of the XML pane's timer.
     */
    private List<Object> xmlHightlightTags = new ArrayList();
    private ScheduledXML scheduledXML;
    private ScheduledValidation scheduledXSD;
    /**
     * Fixed divider position returned by getSplitPanePos; it is separate from the inner split
     * pane's position, which is saved in the properties.
     */
    private final int splitPanePos = 420;
    /**
     * Read only by the key-release handlers; the Run button validates whatever these flags say.
     */
    private boolean checkXML = true;
    private boolean checkXSD = true;
    private ResourceBundle bundle = ResourceBundle.getBundle("net/sf/kernow/i18n/TabbedView");

    /**
     * Creates new form TabXMLSchemaSandbox
     */
    public TabXMLSchemaSandbox() {

        initComponents();

        // Each pane gets its own kit, so the styles, auto-indentation and tag completion below are
        // set once per kit.
        XMLEditorKit xmlKit = new XMLEditorKit();
        XMLEditorKit xsdKit = new XMLEditorKit();
        xmlEditorPane.setEditorKit(xmlKit);
        xsdEditorPane.setEditorKit(xsdKit);     
        
        this.setKitStyles(xmlKit);
        this.setKitStyles(xsdKit);

        new IndentHelper().addTabIndentSupport(xmlEditorPane);
        new IndentHelper().addTabIndentSupport(xsdEditorPane);
        xmlScrollPane.setRowHeaderView(new LineNumberMargin(xmlEditorPane));
        xsdScrollPane.setRowHeaderView(new LineNumberMargin(xsdEditorPane));
        xmlEditorPane.addMouseListener(new EditorMouseAdapter(xmlEditorPane));
        xsdEditorPane.addMouseListener(new XMLSchemaEditorMouseAdapter(xsdEditorPane));
        xmlKit.setAutoIndentation(true);
        xsdKit.setAutoIndentation(true);
        xmlEditorPane.getDocument().putProperty("tabSize", 2);
        xsdEditorPane.getDocument().putProperty("tabSize", 2);
        xmlKit.setTagCompletion(true);
        xsdKit.setTagCompletion(true);

        // These objects are TimerTasks that runTimer runs from inside a fresh wrapper task, so
        // they are never scheduled themselves and can be reused on every pause.
        scheduledXML = new ScheduledXML(this);
        scheduledXSD = new ScheduledValidation(this);

        // The map compares keys by identity: both tag lists start out empty and so are equal by
        // ArrayList.equals, and a HashMap would merge them into one entry. These first timers must
        // exist before any key release, since runTimer cancels the current timer unconditionally.
        timers.put(xmlHightlightTags, new Timer());
        timers.put(xsdHighlightTags, new Timer());
        xmlHighlighter = xmlEditorPane.getHighlighter();
        xmlHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
        xsdHighlighter = xsdEditorPane.getHighlighter();
        xsdHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);

        // The schema pane starts with a minimal schema; loadProperties may replace it with saved
        // text.
        xsdEditorPane.setText(this.getDefaultSchema());
        new UndoHelper().addUndoSupport(xmlEditorPane);
        new UndoHelper().addUndoSupport(xsdEditorPane);
    }

    private void setKitStyles(XMLEditorKit kit) {

        // Element and attribute names share the same purple, while values are drawn in black bold
        // and all namespace parts in red.
        kit.setStyle("element-name",elemCol,Font.BOLD);
        kit.setStyle("element-prefix",elemCol,Font.BOLD);
        kit.setStyle("element-value",textCol,Font.BOLD);
        kit.setStyle("attribute-name",attCol,Font.PLAIN);
        kit.setStyle("attribute-prefix",attCol,Font.PLAIN);
        kit.setStyle("attribute-value",textCol,Font.BOLD);
        kit.setStyle("namespace-name",namespaceCol,Font.PLAIN);
        kit.setStyle("namespace-prefix",namespaceCol,Font.PLAIN);
        kit.setStyle("namespace-value",namespaceCol,Font.BOLD);
    }
    
    @Override
    public void setRunButtonsEnabled(boolean enable) {}  
    
    // no carets
    @Override
    public void setAllCaretPositions() {}

    @Override
    public void insertInto(javax.swing.JTabbedPane pane, int pos) {
        final String name = "XML Schema Sandbox";
        final String tooltip = "Try some validation code here";
        // Inserted with no icon at the position the caller chooses.
        pane.insertTab(name, null,this,tooltip,pos);
    }

    @Override
    public void init(TabbedView view) {
        this.view = view;
    }

    @Override
    public void loadProperties(java.util.Properties props) {
        
        // A missing divider property falls back to 100; a stored value that is not an integer
        // makes parseInt throw.
        innerSplitPane.setDividerLocation(Integer.parseInt(props.getProperty("xmlSchemaSandboxInnerSplitPanePos", "100")));
        String savedXSD = props.getProperty("xmlschemasandbox_xsd", "");
        // set default if none
        if (savedXSD.trim().equals("")) {
            savedXSD = this.getDefaultSchema();
        }
        xsdEditorPane.setText(savedXSD);
        xmlEditorPane.setText(props.getProperty("xmlschemasandbox_xml"));
    }

    @Override
    public void saveProperties(java.util.Properties props) {
        props.setProperty("xmlschemasandbox_xsd", xsdEditorPane.getText());
        props.setProperty("xmlschemasandbox_xml", xmlEditorPane.getText());
        props.setProperty("xmlSchemaSandboxInnerSplitPanePos",Integer.toString(innerSplitPane.getDividerLocation()));
    }

    @Override
    public int getSplitPanePos() {
        return splitPanePos;
    }

    @Override
    public String getXML() {
        return (xmlEditorPane.getText());
    }

    public String getXSD() {
        return xsdEditorPane.getText();
    }
    
    // SAXParseException errors from parsing XSD
    public void processXMLSchemaError(SAXParseException spe) {
        // Line and column stay at -1 when the parser has no position; highlightErrors maps -1 to
        // the start of the first line.
        final int line = spe.getLineNumber();
        final int col = spe.getColumnNumber();
        final String msg = "Line " + line + ", Col " + col + " " + spe.getMessage();
        // The checks run off the event thread, so the error is shown on it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                errorTextArea.setText(msg);
                errorTextArea.setToolTipText(msg);
                highlightErrors(line, col, xsdEditorPane, xsdHighlighter, xsdHighlightPainter, xsdHighlightTags);
            }
        });
    }

    // SchemaException errors from the XSD
    public void processXMLSchemaError(SchemaException se) {
        // Unlike the SAXParseException overload, this one touches the components directly on the
        // calling thread without invokeLater, and the locator must not be null.
        final int line = se.getLocator().getLineNumber();
        final int col = se.getLocator().getColumnNumber();
        final String msg = "Line " + line + ", Col " + col + " " + se.getMessage();
        errorTextArea.setText(msg);
        errorTextArea.setToolTipText(msg);
        this.highlightErrors(line, col, xsdEditorPane, xsdHighlighter, xsdHighlightPainter, xsdHighlightTags);
    }

    @Override
    public void processXMLError(SAXParseException spe) {
        final int line = spe.getLineNumber();
        final int col = spe.getColumnNumber();
        final String msg = "Line " + line + ", Col " + col + " " + spe.getMessage();
        // XML well-formedness errors shift a known column back by one before highlighting, while
        // both schema error handlers pass the column unchanged.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                errorTextArea.setText(msg);
                errorTextArea.setToolTipText(msg);
                highlightErrors(line, col == -1 ? col : col - 1, xmlEditorPane, xmlHighlighter, xmlHighlightPainter, xmlHightlightTags);
            }
        });
    }
    
    public void highlightErrors(int line, int col, JEditorPane editorPane, Highlighter highlighter, DefaultHighlighter.DefaultHighlightPainter highlighterPainter, List<Object> tagList) {
        try {
            String txt = editorPane.getText();
            String lines[] = txt.split("\n");
            int start = 0;
            for (int i = 0; i < line - 1; i++) {
                start += lines[i].length();
            }
            // Offsets assume one character per line break, matching the split on "\n".
            start += line - 1 > 0 ? line - 1 : 0; // account for line breaks                                     
            col = col == -1 ? 0 : col;                        
            start += col;

            // For line -1 the loop above never ran and no break was added, so start is just the
            // column; the line is then set to 1 only so the end can be measured against the first
            // line.
            if (line == -1) {
                line = 1;
            }

            int end = start + (lines[line - 1].length() - col);

            // if the highlight is very short, widen it
            if (end-start < 5) {
                start = start - 5;
            }

            // The tag is kept so the next runTimer pass on this pane can remove it.
            tagList.add(highlighter.addHighlight(start, end, highlighterPainter));
            editorPane.repaint();
        } catch (BadLocationException ex) {
            System.out.println("bad loc: " + ex.toString());
        } catch (Exception e) {}
    }

    // delays the check until typing has paused
    private void runTimer(final TimerTask task,final Highlighter highlighter,final  List<Object> tagList) {
        // remove errors
        errorTextArea.setText("");
        errorTextArea.setToolTipText("");
        // A cancelled java.util.Timer cannot schedule again, so a new one is created. Cancelling
        // drops the check scheduled by the previous keystroke in the same pane, so only the last
        // key release within any 2000ms window leads to a check of that pane.
        timers.get(tagList).cancel();
        Timer timer = new Timer();
        timers.put(tagList, timer);
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the old highlights are removed on the
                // Swing event thread. They stay visible until the pause has passed, while the
                // error text was cleared at once above.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (Object tag : tagList) {
                            highlighter.removeHighlight(tag);
                        }
                        tagList.clear();
                    }
                });
                // The check itself runs on the Timer thread, not the event thread.
                task.run();
            }
        },
        2000); // 2000ms delay
    }

    /**
     * This method is called from within the constructor to initialize the
     * form. WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The schema pane goes on the right of the split pane and the XML pane on the left, under
        // the error area and the row of check boxes and the button.
        runValidationButton = new javax.swing.JButton();
        innerSplitPane = new javax.swing.JSplitPane();
        xsdScrollPane = new javax.swing.JScrollPane();
        xsdEditorPane = new javax.swing.JEditorPane();
        xmlScrollPane = new javax.swing.JScrollPane();
        xmlEditorPane = new javax.swing.JEditorPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        errorTextArea = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        syntaxCheckXMLChkBx = new javax.swing.JCheckBox();
        syntaxCheckXSDChkBx = new javax.swing.JCheckBox();

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("net/sf/kernow/i18n/XSLTSandboxTab"); // NOI18N
        // The button label comes from a different bundle than the one held in the bundle field,
        // under the key Run_Transform.
        runValidationButton.setText(bundle.getString("Run_Transform")); // NOI18N
        runValidationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runValidationButtonActionPerformed(evt);
            }
        });

        xsdEditorPane.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        xsdEditorPane.setMinimumSize(new java.awt.Dimension(20, 20));
        xsdEditorPane.setSelectionColor(new java.awt.Color(204, 204, 204));
        xsdEditorPane.addKeyListener(new java.awt.event.KeyAdapter() {
            // Checks are triggered on key release only, so text changed by other means, such as
            // setText in loadProperties, starts no check.
            public void keyReleased(java.awt.event.KeyEvent evt) {
                xsdEditorPaneKeyReleased(evt);
            }
        });
        xsdScrollPane.setViewportView(xsdEditorPane);

        innerSplitPane.setRightComponent(xsdScrollPane);

        xmlEditorPane.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        xmlEditorPane.setSelectionColor(new java.awt.Color(204, 204, 204));
        xmlEditorPane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                xmlEditorPaneKeyReleased(evt);
            }
        });
        xmlScrollPane.setViewportView(xmlEditorPane);

        innerSplitPane.setLeftComponent(xmlScrollPane);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        errorTextArea.setBackground(new java.awt.Color(236, 233, 216));
        errorTextArea.setColumns(20);
        errorTextArea.setEditable(false);
        errorTextArea.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        errorTextArea.setForeground(new java.awt.Color(204, 0, 0));
        errorTextArea.setLineWrap(true);
        errorTextArea.setRows(2);
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setBorder(null);
        errorTextArea.setSelectionColor(new java.awt.Color(204, 204, 204));
        jScrollPane3.setViewportView(errorTextArea);

        jLabel1.setText("Check:");

        syntaxCheckXMLChkBx.setSelected(true);
        syntaxCheckXMLChkBx.setText("XML");
        syntaxCheckXMLChkBx.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                syntaxCheckXMLChkBxActionPerformed(evt);
            }
        });

        syntaxCheckXSDChkBx.setSelected(true);
        syntaxCheckXSDChkBx.setText("XSD");
        syntaxCheckXSDChkBx.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                syntaxCheckXSDChkBxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(innerSplitPane, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(syntaxCheckXMLChkBx)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(syntaxCheckXSDChkBx)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 66, Short.MAX_VALUE)
                        .addComponent(runValidationButton))
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 290, Short.MAX_VALUE))
                .addContainerGap())
        );

        // The split pane takes all extra height, while the error area keeps a fixed height of 54.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(innerSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 54, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(runValidationButton)
                    .addComponent(jLabel1)
                    .addComponent(syntaxCheckXMLChkBx)
                    .addComponent(syntaxCheckXSDChkBx))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void xsdEditorPaneKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_xsdEditorPaneKeyReleased
        // With the XSD check box cleared, typing schedules nothing and existing highlights stay as
        // they are.
        if (checkXSD) {
            this.runTimer(scheduledXSD, xsdHighlighter, xsdHighlightTags);
        }
    }//GEN-LAST:event_xsdEditorPaneKeyReleased

    private void runValidationButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_runValidationButtonActionPerformed
        // Removes every highlight of the schema pane at once, not only those listed in the tag
        // list.
        this.xsdHighlighter.removeAllHighlights();
        this.errorTextArea.setText("");
        // Replacing the field also changes the task that later XSD key releases run, since
        // runTimer receives this field.
        scheduledXSD = new ScheduledValidation(this);
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object doInBackground() {
                // The view's progress methods are called from the worker thread, and
                // endIndeterminant receives the boolean result of validate.
                view.startIndeterminant(ResourceBundle.getBundle("net/sf/kernow/i18n/TabbedView").getString("Working..."));
                boolean success = false;
                success = scheduledXSD.validate();               
                view.setProgressText("Done");
                view.endIndeterminant(success);
                return "XML Schema Sandbox finished.";
            }
        };
        // The worker is handed to the view to run rather than started here.
        view.executeService(worker);
    }//GEN-LAST:event_runValidationButtonActionPerformed

    /**
     * Same flow as the XSD pane, but with the XML check task and the XML pane's highlighter and
     * tag list.
     */
    private void xmlEditorPaneKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_xmlEditorPaneKeyReleased
        if (checkXML) {
            this.runTimer(scheduledXML, xmlHighlighter, xmlHightlightTags);
        }
    }//GEN-LAST:event_xmlEditorPaneKeyReleased

    private void syntaxCheckXMLChkBxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_syntaxCheckXMLChkBxActionPerformed
        // A check already scheduled by runTimer is not cancelled here, so it may still report
        // after the box is cleared.
        xmlHighlighter.removeAllHighlights();
        errorTextArea.setText("");
        errorTextArea.setToolTipText("");
        setCheckXML(syntaxCheckXMLChkBx.isSelected());
    }//GEN-LAST:event_syntaxCheckXMLChkBxActionPerformed

    private void syntaxCheckXSDChkBxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_syntaxCheckXSDChkBxActionPerformed
        xsdHighlighter.removeAllHighlights();
        errorTextArea.setText("");
        errorTextArea.setToolTipText("");
        // The flag is taken from the check box's current state, so this handler serves both
        // checking and unchecking.
        setCheckXSD(syntaxCheckXSDChkBx.isSelected());
    }//GEN-LAST:event_syntaxCheckXSDChkBxActionPerformed

    /**
     * Used both by the constructor and by loadProperties when no schema was saved; it declares a
     * single string-typed element.
     */
    private String getDefaultSchema() {
        String schema = "<xs:schema \n    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n    elementFormDefault=\"qualified\">\n\n<xs:element name=\"foo\" type=\"xs:string\"/>\n    \n</xs:schema>";
        return schema;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea errorTextArea;
    private javax.swing.JSplitPane innerSplitPane;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JButton runValidationButton;
    private javax.swing.JCheckBox syntaxCheckXMLChkBx;
    private javax.swing.JCheckBox syntaxCheckXSDChkBx;
    private javax.swing.JEditorPane xmlEditorPane;
    private javax.swing.JScrollPane xmlScrollPane;
    private javax.swing.JEditorPane xsdEditorPane;
    private javax.swing.JScrollPane xsdScrollPane;
    // End of variables declaration//GEN-END:variables

    public boolean isCheckXML() {
        return checkXML;
    }

    /**
     * Only sets the flag; the matching check box is not updated, so the box and the flag can
     * differ if this is called directly.
     */
    public void setCheckXML(boolean checkXML) {
        this.checkXML = checkXML;
    }

    public boolean isCheckXSD() {
        return checkXSD;
    }

    /**
     * Like setCheckXML, only the flag changes; the schema pane's highlights and the error text are
     * left as they are.
     */
    public void setCheckXSD(boolean checkXSD) {
        this.checkXSD = checkXSD;
    }
}
