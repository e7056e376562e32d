package com.solnotec.tmap;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener that ends the program with status 0 once the last window that a Quitter was
 * added to has closed. The grouping and map windows each add their own.
 */
public class Quitter extends WindowAdapter {

    // Window events all arrive on the event thread.
    private static int openWindows = 0;

    public void windowOpened(WindowEvent e) {
        openWindows++;
    }

    public void windowClosed(WindowEvent e) {
        if (--openWindows == 0)
            System.exit(0);
    }
}
