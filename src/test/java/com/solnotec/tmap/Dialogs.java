/*
 * Runs an action that shows a modal option-pane dialog while a daemon thread polls the open
 * windows every 50 ms. The thread finds the option pane inside a showing dialog by a depth-first
 * search of its components, records the message and disposes the dialog, so the blocked action can
 * return.
 */
package com.solnotec.tmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test helper: runs code that shows a modal message dialog, closes the dialog as a user would,
 * and returns its message.
 */
public class Dialogs {

    public static String closeMessageOf(Runnable action) throws InterruptedException {
        // One-element array so the lambda can write the result; it stays null until a dialog is
        // found, and that is also what ends the polling loop.
        final String[] message = { null };
        Thread closer = new Thread(() -> {
            while (message[0] == null) {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(w) : null;
                    if (pane != null) {
                        message[0] = String.valueOf(pane.getMessage());
                        w.dispose();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon, so a thread still polling after the join gives up cannot keep the JVM running.
        closer.setDaemon(true);
        closer.start();
        action.run();
        // Waits at most ten seconds; if no dialog appeared by then, the result is null.
        closer.join(10000);
        return message[0];
    }

    /**
     * Depth-first search that returns the first option pane in child order, or null if the tree
     * has none.
     */
    private static JOptionPane find(Component c) {
        if (c instanceof JOptionPane)
            return (JOptionPane) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JOptionPane pane = find(child);
                if (pane != null)
                    return pane;
            }
        }
        return null;
    }
}
