/*
 * Shows a centred frame after phasing that offers to group markers using the phased pedigree. The
 * Grouping button closes this frame and opens a grouping view built from the same pedigree. Quit
 * only disposes the frame. Closing it with the window control ends the whole program instead.
 */
package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;
import com.solnotec.tmap.grouping.GroupingComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

// Dialog displayed after phasing.  Asks the user if they want to attempt to group markers into
// linkage groups.
class ContinueToGroupingDialog extends JFrame {

    /**
     * Set once by the constructor and passed unchanged to the grouping view.
     */
    private Pedigree ped;


    ContinueToGroupingDialog(Pedigree ped) {
        super("Determine linakge groups?");
        this.ped = ped;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 400;
        int height = 200;
        setLayout(new FlowLayout());
        getContentPane().setBackground(Color.white);

        JTextArea message = new JTextArea("Do you want to use the phased pedigree to group " +
                                          "markers into linkage groups now?", 3, 35);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setEditable(false);
        message.setFont(message.getFont().deriveFont(Font.BOLD));
        getContentPane().add(message);

        JButton groupingButton = new JButton("Grouping");
        groupingButton.addActionListener(new GroupingListener());
        getContentPane().add(groupingButton);

        JButton quitButton = new JButton("Quit");
        quitButton.addActionListener(new QuitListener());
        getContentPane().add(quitButton);

        setSize(width, height);
        // Centres the frame: on a 1920 by 1080 screen, x = (1920 - 400) / 2 = 760 and y = (1080 -
        // 200) / 2 = 440.
        setLocation((screenSize.width - width) / 2, (screenSize.height - height) / 2);
        // The title-bar close ends the program, whereas both buttons only dispose this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
    }


    /**
     * Inner class so it can dispose the enclosing frame and reach its pedigree.
     */
    private class GroupingListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // This frame is removed before the grouping view opens, so only one of the two is on
            // screen.
            dispose();
            // Same min lod, max lod and max dist values that Grouping.main passes.
            new GroupingComponent(ped, 5.0, 8.0, 30.0).putInNewFrame();
        }
    }


    /**
     * Leaves the pedigree and any files saved during phasing as they are and opens nothing
     * further.
     */
    private class QuitListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }
}
