package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.workstation.internal.Activator;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.view.save.JRPdfSaveContributor;

public class GUIUtils {

    /**
     * Both choosers are shared by every caller, so the directory, filter and title set in one call
     * are still there in the next.
     */
    static JFileChooser saveFileChooser = new JFileChooser();
    static JFileChooser readFileChooser = new JFileChooser();

    /**
     * Prompts the user for the name of a file to write to. The ".srxml"
     * extension is appended if missing.
     * 
     * @param prompt
     *            a verbose prompt (not shown in the save dialog)
     * @param defaultFileOrDir
     *            an initial file selection
     * @param parent
     *            the GUI component which initiated the request
     * @param filter
     *            a filefilter used in previewing acceptable file targets
     * @return the user-specified file or null if the user cancelled selection
     */
    public static File promptForFileToWrite(String prompt, File defaultFileOrDir, FileFilter filter, Component parent, IGenericServices genericServices) {
        File selectedFile = null;

        // A directory only moves the view; a file is also preselected as the name.
        if (defaultFileOrDir != null) {
            if (defaultFileOrDir.isDirectory())
                saveFileChooser.setCurrentDirectory(defaultFileOrDir);
            else
                saveFileChooser.setSelectedFile(defaultFileOrDir);
        }

        saveFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveFileChooser.setFileFilter(filter);

        int returnVal = saveFileChooser.showSaveDialog(parent);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = saveFileChooser.getSelectedFile();
            // The check ignores case, so "a.SRXML" is kept, while "report" becomes "report.srxml".
            if(!file.getName().toLowerCase().endsWith(".srxml")) {
            	file = new File(file.getPath() + ".srxml");
            }
            // Existence is checked after the extension is added, so the file tested is the one
            // that will actually be written.
            if (file.exists()) {            	
                // Declining the overwrite returns null, just as cancelling does; parent serves as
                // both the owner component and the window.
                if(!yesNoQuery(Messages.getString("GUIUtils.OverWriteQ", file),Messages.getString("GUIUtils.OverWrite"), parent,genericServices,parent))
                {return null;}
            }
            selectedFile = file;
        }

        return selectedFile;
    }

    /**
     * promptForFileToRead
     * 
     * Prompts the user for the name of a file to read
     * 
     * @param prompt
     *            a verbose prompt displayed to the user
     * @param directory
     *            the initial directory to display
     * @param parent
     *            the GUI component which initiated the request
     * @param filter
     *            a filefilter used in previewing acceptable file targets
     * @return the user-specified file or null if the user cancelled selection
     */
    public static File promptForFileToRead(String prompt, File directory, FileFilter filter, Component parent, IGenericServices genericServices) {
        File selectedFile = null;

        readFileChooser.setDialogTitle(prompt);
        if (directory != null) {
            readFileChooser.setCurrentDirectory(directory);
        }
        // A null filter falls back to the accept-all option.
        if (filter == null) {
            readFileChooser.setAcceptAllFileFilterUsed(true);
        } else {
            readFileChooser.setFileFilter(filter);
        }
        readFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = 0;

        returnVal = readFileChooser.showOpenDialog(parent);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = readFileChooser.getSelectedFile();
            // A missing or unreadable file shows an error and still returns null, so callers see
            // the same result as a cancel.
            if (file.exists() && file.canRead()) {
                selectedFile = file;
            } else {
                errorMsg(genericServices, Messages.getString("GUIUtils.FileError") + file.getPath(), parent);
            }
        }

        return selectedFile;
    }

    /**
     * popupMsg
     * 
     * Pop up an alert dialog with message msg
     * 
     * @param msg
     *            a message to display
     * @param parent
     *            the GUI element which initiated the request
     */
    public static void popupMsg(String msg, Component parent) {
        JOptionPane.showMessageDialog(parent, msg);
    }

    /**
     * yesNoQuery
     * 
     * Pops up a query dialog with options yes and no (no as default
     * answer).
     * 
     * @return true if user selects yes, false otherwise
     */
    public static boolean yesNoQuery(String msg, String title, Component parent, IGenericServices genericServices, Component window) {
        IStringLocalizer local = Activator.getDefault().getLocalizationService().getStringLocalizer();

        String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");// $NON-NLS-1$
        String no = local.IStringLocalizer_getLocalizedString("Confirm_No");// $NON-NLS-1$

        String[] options = new String[] { yes, no };
        // options[1] ("no") is the default, so confirming without choosing answers no.
        int answer = WilyJDialog.showOptionDialog(genericServices, window, msg, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                WilyUIUtilities.getStandardWarningIcon(), options, options[1]);

        // Only the first option counts as yes; any other result returns false.
        if (answer == JOptionPane.YES_OPTION) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * errorMsg
     * 
     * Displays an error dialog.
     * 
     * @param message
     *            the message to be displayed
     * @return always false
     */
    public static boolean errorMsg(IGenericServices genericServices, String message, Component parent) {
        WilyJDialog.showMessageDialog(genericServices, parent, message, "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        // Always false, which lets a caller return this result directly as its own failure value.
        return (false);
    }

    /**
     * main
     * 
     * Runs the file reader and writer prompts stand-alone.
     * 
     * @param args
     */
    public static void main(String args[]) {

        // Runs without services or a parent component, using the PDF save contributor as the file
        // filter.
        File selectedToRead = promptForFileToRead("Enter a file to read", new File("dull.txt"), new JRPdfSaveContributor(Locale.getDefault(), null), null, null); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(selectedToRead);

        File selectedToWrite = promptForFileToWrite("Enter a file to write.", null, new JRPdfSaveContributor(Locale.getDefault(), null), null, null);//$NON-NLS-1$
        System.out.println(selectedToWrite);

    }
}
