package com.solnotec.tmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

// Small dialog that is used to indicate that the program is running in an interval where the Swing
// event thread is blocked.
public class WorkingDialog extends JFrame {

    /**
     * Shown at once, and the caller must dispose it when the blocking work ends. Closing it exits
     * the program.
     */
    public WorkingDialog(String label) {
        super("TMAP: Working");

        JLabel jLabel = new JLabel(label);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 400;
        int height = 200;

        jLabel.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(jLabel);
        getContentPane().setBackground(Color.white);
        setSize(width, height);
        // Centred on screen, the same way ContinueToGroupingDialog is.
        setLocation((screenSize.width - width) / 2, (screenSize.height - height) / 2);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
    }
}
