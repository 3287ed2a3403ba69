/*
 * Showing this dialog never opens a window of its own: setVisible(true) runs a save file chooser
 * over the owner and paints the canvas's graph manager through TSImageCanvas into the chosen file,
 * while setVisible(false) hides it as usual.
 */
package com.dorratra.ui.swing.tomsawyer;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.tomsawyer.canvas.image.TSImageCanvas;
import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;

/**
 * Saves the graph of a map canvas as a PNG image: showing the dialog asks for the file, then
 * writes the whole graph into it.
 */
public class TSESaveAsImageDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;

	private final TSBaseSwingCanvas fCanvas;

	public TSESaveAsImageDialog(Frame owner, String title, TSBaseSwingCanvas canvas) {
		super(owner, title, true);
		fCanvas = canvas;
	}

	/**
	 * Cancelling the chooser returns without writing anything, and an IOException is shown in an
	 * error message box instead of being thrown.
	 */
	public void setVisible(boolean visible) {
		if (!visible) {
			super.setVisible(false);
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(getTitle());
		chooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
		if (chooser.showSaveDialog(getOwner()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		// The check ignores case, so "map" becomes "map.png" while "Map.PNG" is kept as it is.
		if (!file.getName().toLowerCase().endsWith(".png")) {
			file = new File(file.getPath() + ".png");
		}
		// The stream is closed even when painting throws.
		try (OutputStream out = new FileOutputStream(file)) {
			new TSImageCanvas(fCanvas.getGraphManager(), out).paint();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getOwner(), e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
