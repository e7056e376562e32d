/*
 * Builds the window for grouping markers: a scrollable GroupingTreeComponent in the center, number
 * fields for maximum distance and minimum and maximum lod above it, and Load, Save, Build and
 * Build Split buttons below it. Each field forwards its committed value to the matching setter on
 * the tree, which rebuilds or repositions the tree and repaints it. Load reads a marker order
 * through the Pedigree, replaces the tree's selection with those markers, scrolls to them and
 * moves the chooser on to the next numbered file. Save and both Build buttons pass straight
 * through to the tree.
 */
package com.solnotec.tmap.grouping;

import com.solnotec.tmap.Quitter;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class creates a window for manually grouping markers into linkage
 * groups based on a lod analysis.
 *
 */
public class GroupingComponent extends JComponent {

    /**
     * Constructor.
     *
     * @param  minLod  Minimum lod of interest.
     * @param  maxLod  Threshold lod to declare linkage.
     * @param  maxDist  Maximum distance to consider, in cM
     * @param  ped  The Pedigree will provide 2 pt lod computations
     *
     */
    public GroupingComponent(Pedigree ped, double minLod, double maxLod,
                             double maxDist) {
        // Must be assigned before the tree is created, since the tree's constructor receives
        // this.ped, and later putInNewFrame and LoadListener read it.
        this.ped = ped;
        // A null value tells LoadListener to create the chooser on first use; after that it is
        // kept so its directory and selected file carry over between loads.
        chooser = null;
        setLayout(new BorderLayout());

        //create central panel
        groupingComp = new GroupingTreeComponent(this.ped, minLod, maxLod, maxDist);
        // The scroll pane's viewport is what LoadListener moves to show the loaded markers.
        scrollPane = new JScrollPane(groupingComp);
        add(scrollPane, BorderLayout.CENTER);

        //create top panel
        JPanel topPanel = new JPanel();
        add(topPanel, BorderLayout.NORTH);

        topPanel.add(new JLabel("Max dist:"));
        JFormattedTextField distText = new
         JFormattedTextField(java.text.NumberFormat.getInstance());
        // The value is set before the listener is attached, so filling in the starting value does
        // not trigger a rebuild of the tree.
        distText.setValue(new Double(maxDist));
        distText.setColumns(5);
        PropertyChangeListener distLis = new DistListener();
        distText.addPropertyChangeListener(distLis);
        topPanel.add(distText);

        topPanel.add(new JLabel("Min lod:"));
        JFormattedTextField minLodText = new
         JFormattedTextField(java.text.NumberFormat.getInstance());
        minLodText.setValue(new Double(minLod));
        minLodText.setColumns(5);
        PropertyChangeListener minLodLis = new MinLodListener();
        minLodText.addPropertyChangeListener(minLodLis);
        topPanel.add(minLodText);

        topPanel.add(new JLabel("Max lod:"));
        JFormattedTextField maxLodText = new
         JFormattedTextField(java.text.NumberFormat.getInstance());
        maxLodText.setValue(new Double(maxLod));
        maxLodText.setColumns(5);
        PropertyChangeListener maxLodLis = new MaxLodListener();
        maxLodText.addPropertyChangeListener(maxLodLis);
        topPanel.add(maxLodText);

        //create bottom panel
        JPanel bottomPanel = new JPanel();
        add(bottomPanel, BorderLayout.SOUTH);

        JButton loadButton = new JButton("Load");
        ActionListener loadListener = new LoadListener();
        loadButton.addActionListener(loadListener);
        bottomPanel.add(loadButton);

        JButton saveButton = new JButton("Save");
        ActionListener saveListener = new SaveListener();
        saveButton.addActionListener(saveListener);
        bottomPanel.add(saveButton);

        JButton buildButton = new JButton("Build");
        // Build and Build Split share this listener class, and the flag is the only difference
        // passed on to makeMapFrame.
        ActionListener buildListener = new BuildListener(false);
        buildButton.addActionListener(buildListener);
        bottomPanel.add(buildButton);

        JButton buildSplitButton = new JButton("Build Split");
        ActionListener buildSplitListener = new BuildListener(true);
        buildSplitButton.addActionListener(buildSplitListener);
        bottomPanel.add(buildSplitButton);

    }

    /**
     * This method puts *this* component in a new frame.
     *
     */
    public void putInNewFrame() {
        JFrame f = new JFrame("Grouping markers in "+ped.getFilename());
        f.getContentPane().add(this);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.addWindowListener(new Quitter());
        // A fixed starting size; a taller tree is reached through the scroll pane.
        f.setSize(600, 600);
        f.setVisible(true);
    }

    /*****************************************************
     * Listeners.
     *****************************************************/

    private class DistListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Formatted fields fire property events for other properties too, and only "value"
            // carries a committed number. The parsed value may be a Long or a Double (typing "30"
            // can give Long 30), so it is read through Number.doubleValue.
            if (evt.getPropertyName().equals("value")) {
                Number dVal = (Number) evt.getNewValue();
                groupingComp.setMaxDist(dVal.doubleValue());
            }
        }
    }

    private class MinLodListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("value")) {
                Number dVal = (Number) evt.getNewValue();
                groupingComp.setMinLod(dVal.doubleValue());
            }
        }
    }

    private class MaxLodListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("value")) {
                Number dVal = (Number) evt.getNewValue();
                groupingComp.setMaxLod(dVal.doubleValue());
            }
        }
    }

    private class LoadListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // set title only once
            if (chooser == null) {
                chooser = new JFileChooser();
                chooser.setDialogTitle("Choose linkage group file");
            }
            int returnVal = chooser.showOpenDialog(null);
            // On approval the markers named in the file are selected, and the view scrolls to the
            // smallest top y among them. A name with no matching marker yields 0, which pulls the
            // view to the top. The chooser then advances only if the next file exists, for example
            // order3.txt to order4.txt.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                String[] altOrder = ped.getOrder(filename);
                // Returning here leaves the current selection and the chooser's file unchanged, so
                // the next Load offers the same file again.
                if (altOrder == null)
                    return;  //error occurred

                //Clear out any previous selections
                groupingComp.clearSelectedMarkers();

                //Select the markers
                int y = groupingComp.selectMarkersByName(altOrder);

                //Scroll to the topmost marker
                scrollPane.getViewport().
                    setViewPosition(new Point(0, y));

                //Increment to next alternate order file
                ChooserFileIncrementer.increment(chooser, true);
            }
        }
    }

    private class SaveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The tree asks for its own file, marks the saved markers as used and clears the
            // selection.
            groupingComp.saveSelectedMarkers();
        }
    }

    private class BuildListener implements ActionListener {
        /**
         * True asks makeMapFrame for a split map.
         */
        boolean split;
        BuildListener(boolean split) {
            this.split = split;
        }
        public void actionPerformed(ActionEvent e) {
            // With nothing selected this only shows an error dialog. Otherwise the markers are
            // marked used and the selection is cleared.
            groupingComp.makeMapFrame(split);
        }
    }


    /*****************************************************
     * Member variables.
     *****************************************************/

    private GroupingTreeComponent groupingComp;
    private Pedigree ped;
    /**
     * Stays null until the first Load.
     */
    private JFileChooser chooser;
    /**
     * Kept as a field because LoadListener scrolls it after selecting markers.
     */
    private JScrollPane scrollPane;
}
