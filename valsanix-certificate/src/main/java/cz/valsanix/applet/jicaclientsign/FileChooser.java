/*
 * Shows AWT and Swing dialogs for picking files, confirming file actions, and entering a PKCS#12
 * file path with an ASCII-only password. The result goes into mSelectedFile and mPassword, which
 * callers read after the dialog method returns. The open and save helpers mostly go through
 * fileOpenDialogFD; fileSaveDialogFileChooser uses JFileChooser instead. Each helper resets
 * mSelectedFile first, so a cancelled dialog leaves it null. showLoginDialog combines a file
 * field, a Browse button that reuses fileOpenDialogFD and a password field, and enables its OK
 * button only while the file field is non-empty.
 */
package cz.valsanix.applet.jicaclientsign;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

class FileChooser {
    
    /**
     * Set when the user confirms a dialog, and null after a cancel.
     */
    private File mSelectedFile = null;
    /**
     * Password from the last confirmed login dialog, and null after a cancel.
     */
    private String mPassword = null;

    public FileChooser() {}


    /**
     * Walks the component tree recursively and sets the enabled state of each JButton whose icon
     * is the very same object as UIManager's icon under the key icon. Buttons are not searched
     * further, because the JButton branch is tested first.
     */
    public void disableButtonInContainer(Container c, String icon, boolean bEnable) {
        Component[] components = c.getComponents();
        JButton button;
        Icon icon_x;

        for (Component comp : components) {
            if (comp instanceof JButton) {
                button = (JButton) comp;
                icon_x = button.getIcon();
                if ((icon_x != null) && (icon_x == UIManager.getIcon(icon))) {
                    button.setEnabled(bEnable);
                }
            } else if (comp instanceof Container) {
                disableButtonInContainer((Container) comp, icon, bEnable);
            }

        }

    }

    public File getSelectedFile() {
        return mSelectedFile;
    }

    /**
     * Uses the AWT FileDialog in SAVE mode, since bMustGet is false.
     */
    public boolean fileSaveDialog(String filepath, String title) {
        mSelectedFile = null;
        return fileOpenDialogFD(filepath, title,false);
    }

    /**
     * filepath preselects a file and title is optional; only APPROVE_OPTION stores the selection.
     */
    public boolean fileSaveDialogFileChooser(String filepath, String title) {
        mSelectedFile = null;

        JFileChooser chooser = new JFileChooser();

        if (filepath != null && !filepath.isEmpty()) {
            File filepathfinal = new File(filepath);
            chooser.setSelectedFile(filepathfinal);
        }

        if (title != null && !title.isEmpty()) {
            chooser.setDialogTitle(title);
        }

        int returnVal = chooser.showSaveDialog(null);
        
        boolean bRes = (returnVal == JFileChooser.APPROVE_OPTION);

        if (bRes) {
            mSelectedFile = chooser.getSelectedFile();
        }

        return bRes;
    }

    /**
     * bMustGet true opens the dialog in LOAD mode and false in SAVE mode. filepath is split into
     * its name and parent directory to preselect the file.
     */
    public boolean fileOpenDialogFD(String filepath, String title, boolean bMustGet) {
        mSelectedFile = null;
        File oldfile = null;
        boolean bRes = false;
        if (filepath != null) {
            oldfile = new File(filepath);
        }

        FileDialog fchoose = new FileDialog((JFrame) null,title,(bMustGet)?FileDialog.LOAD:FileDialog.SAVE);

        
        if (oldfile != null) {
            fchoose.setFile(oldfile.getName());
            fchoose.setDirectory(oldfile.getParent());
        }

        // show dialog
        fchoose.setVisible(true);
        
        fchoose.setModal(true);
        
        fchoose.setAlwaysOnTop(true);
        
        fchoose.toFront();
        
        fchoose.requestFocus();
        bRes = fchoose.getFile() != null;

        if (bRes) {
            // The directory and the file name are joined by plain concatenation to form the full
            // path.
            mSelectedFile = new File(fchoose.getDirectory() + fchoose.getFile());
        }

        fchoose.dispose();


        return bRes;
    }

    public boolean fileOpenDialog(String filepath, String title) {
        mSelectedFile = null;
        return fileOpenDialogFD(filepath, title, true);
    }

    /**
     * Returns true only for Yes. No is the default button, and closing the window also gives
     * false.
     */
    public static boolean confirmReplaceFile(File fOld) {
        Object[] options = {"Yes", "No"};

        int n = JOptionPane.showOptionDialog(
                null, "The file " + fOld.getName() + " already exists. Do you want to replace the existing file?", "Confirmation",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, //do not use a custom Icon
                options, //the titles of buttons
                options[1]); //default button title

        return n == JOptionPane.YES_OPTION;
    }

    /**
     * Same Yes/No pattern as confirmReplaceFile, with No as the default.
     */
    public static boolean confirmOpenFile(String fOld) {
        Object[] options = {"Yes", "No"};

        int n = JOptionPane.showOptionDialog(
                null, "Do you want to open file? "+fOld , "Open",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, //do not use a custom Icon
                options, //the titles of buttons
                options[1]); //default button title

        return n == JOptionPane.YES_OPTION;
    }

    /**
     * Returns true only when OK is pressed with a non-empty file name, and only then sets both
     * mSelectedFile and mPassword. oldfilename prefills the file field.
     */
    public boolean showLoginDialog(String oldfilename, String title) {
        JTextField fileName = new JTextField();
        if (oldfilename != null && !oldfilename.isEmpty()) {
            fileName.setText(oldfilename);
        }

        final JTextField passwordField = newAsciiPasswordFieldFocused();
        
        JPanel panel1 = new JPanel(new BorderLayout());
        JPanel panel2 = new JPanel(new BorderLayout());
        JButton buttonBrowse = new JButton("Browse ...");

        buttonBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On confirm, the chosen absolute path replaces the field text, and the document
                // listener then enables OK.
                if ( fileOpenDialogFD(fileName.getText(), title, true) ) {
                    fileName.setText(mSelectedFile.getAbsolutePath());
                }
            }
        });
        panel1.add(fileName, BorderLayout.CENTER);
        panel1.add(buttonBrowse, BorderLayout.EAST);
 
        panel2.add(passwordField, BorderLayout.CENTER);
        // A filler the size of the Browse button keeps the password field as wide as the file
        // field.
        panel2.add(Box.createRigidArea(buttonBrowse.getPreferredSize()), BorderLayout.EAST);

        Object[] message = new Object[4];
        message[0] = "PKCS#12 file:";
        message[1] = panel1;
        message[2] = "Password (ASCII characters):";
        message[3] = panel2;

        // Both rows are 450 pixels wide and as tall as the text field.
        Dimension s = new Dimension(450, fileName.getPreferredSize().height);
        panel1.setPreferredSize(s);
        panel2.setPreferredSize(s);

        JOptionPane pane = new JOptionPane(message,
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION );
        
        JDialog dialog = pane.createDialog(title);
        
        // disable OK on fileName empty
        hookOkButtonEnabler(dialog, fileName);               

        dialog.pack();
        // The dialog from createDialog is modal, so execution continues only after it closes.
        dialog.setVisible(true);

        boolean bRes = false;

        // selected file ----
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) && !fileName.getText().isEmpty()) {
            bRes = true;
            mSelectedFile = new File(fileName.getText());
            mPassword = passwordField.getText();
            dialog.dispose();
        } else {
            mSelectedFile = null;
            mPassword = null;
            dialog.dispose();
        }

        return bRes;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Writes fixed texts into the global UIManager keys for JFileChooser labels and tooltips. They
     * affect every JFileChooser created afterwards.
     */
    public static void lokalizeFileChooser(String language) {
        UIManager.put("FileChooser.saveDialogTitleText", "Ulo\u0139\u013eit soubor na disk");
        UIManager.put("FileChooser.saveInLabelText", "Adres\u0102\u02c7\u0139\u2122");
        UIManager.put("FileChooser.upFolderToolTipText", "\u0102\u0161rove\u0139\u0088 v\u0102\u02dd\u0139\u02c7e");
        UIManager.put("FileChooser.homeFolderToolTipText", "Plocha");
        UIManager.put("FileChooser.homeFolderAccessibleName", "Plocha");
        UIManager.put("FileChooser.saveButtonText", "Ulo\u0139\u013eit");
        UIManager.put("FileChooser.saveButtonToolTipText", "Ulo\u0139\u013eit zvolen\u0102\u02dd soubor");
        UIManager.put("FileChooser.newFolderToolTipText", "Vytvo\u0139\u2122it novou slo\u0139\u013eku");

        UIManager.put("FileChooser.listViewButtonToolTipText", "Seznam");
        UIManager.put("FileChooser.detailsViewButtonToolTipText", "Detaily");

        UIManager.put("FileChooser.viewMenuLabelText", "Zobrazit");
        UIManager.put("FileChooser.refreshActionLabelText", "Obnovit");
        UIManager.put("FileChooser.newFolderActionLabelText", "Vytvo\u0139\u2122it novou slo\u0139\u013eku");
        UIManager.put("FileChooser.listViewActionLabelText", "Seznam");
        UIManager.put("FileChooser.detailsViewActionLabelText", "Detaily");

        UIManager.put("FileChooser.cancelButtonText", "Storno");
        UIManager.put("FileChooser.cancelButtonToolTipText", "Stornovat");

        UIManager.put("FileChooser.filesOfTypeLabelText", "Typ souboru");
        UIManager.put("FileChooser.fileNameLabelText", "N\u0102\u02c7zev souboru");

        UIManager.put("FileChooser.acceptAllFileFilterText", "V\u0161echny soubory");

    }

    /**
     * Finds the OK button under the dialog's first component and sets its state from the current
     * text. It then updates the state on every document change. If no OK button is found, nothing
     * is hooked.
     */
    private void hookOkButtonEnabler(JDialog dialog, JTextField fileName) {

        JComponent panelOptionPane = (JComponent) dialog.getComponent(0);
        final JButton okButton = getOkButton(panelOptionPane);
        if (okButton != null) {
            enableButtonOnNonempty(fileName.getDocument(), okButton);
            fileName.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    enableButtonOnNonempty(e.getDocument(), okButton);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    enableButtonOnNonempty(e.getDocument(), okButton);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    enableButtonOnNonempty(e.getDocument(), okButton);
                }
            });
        }
    }

    private void enableButtonOnNonempty(Document doc, JButton button) {
        if (doc.getLength() > 0) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Depth-first search for a component whose class is exactly JButton and whose text is "OK",
     * ignoring case. Returns null if there is none.
     */
    private JButton getOkButton(JComponent container) {
        if (container.getClass() == JButton.class
                && ((JButton) container).getText().equalsIgnoreCase("OK")) {
            return (JButton) container;
        }
        for (int i = 0; i < container.getComponentCount(); i++) {
            if (getOkButton((JComponent) container.getComponent(i)) != null) {
                return getOkButton((JComponent) container.getComponent(i));
            }
        }
        return null;
    }

    /**
     * Builds a password field that accepts only printable ASCII 0x20 to 0x7E plus Backspace and
     * Delete, and that takes keyboard focus when added to a window.
     */
    public JPasswordField newAsciiPasswordFieldFocused() {
        final JPasswordField passwordField = new JPasswordField();
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // if not ASCII printable, Backspace, Delete
                if ((c < 0x20 || c > 0x7E) // first/last printable ASCII-valued symbol
                 && (c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE) ) {
                    e.consume();
                }
            }
        });
        passwordField.addAncestorListener(new AncestorListener() {
            public void ancestorRemoved(AncestorEvent e) {
            }

            public void ancestorMoved(AncestorEvent e) {
            }

            // Requests focus once the field is in a window, so the password can be typed right
            // away.
            public void ancestorAdded(AncestorEvent e) {
                passwordField.requestFocusInWindow();
            }
        });

        passwordField.addFocusListener(new FocusListener() {
            private boolean isFirstTime = true;
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // The first focus loss pulls focus back to the field, once only. Later losses are
                // left alone so the user can move to other controls.
                if (isFirstTime) {
                    passwordField.requestFocusInWindow();
                    isFirstTime = false;
                }
            }
        });
        return passwordField;
    }
}
