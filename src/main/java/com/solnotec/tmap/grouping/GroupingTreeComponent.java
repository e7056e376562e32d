package com.solnotec.tmap.grouping;

import com.solnotec.tmap.WorkingDialog;
import com.solnotec.tmap.compute.Pedigree;
import com.solnotec.tmap.compute.TwoPointData;
import com.solnotec.tmap.improve.MakeNewMapThread;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class manages and displays a tree where the leaves are markers and each
 * internal node represent a lod link with its particular lod value and height.
 *
 */
public class GroupingTreeComponent extends JComponent implements MouseListener {

    /**
     * Constructor.
     *
     * @param  minLod  Minimum lod of linkage
     * @param  maxLod  Lod of first linkage
     * @param  maxDist  Maximum distance to consider, in cM
     * @param  ped  The Pedigree will provide 2 pt lod computations
     *
     */
    public GroupingTreeComponent(Pedigree ped, double minLod, double maxLod,
                                 double maxDist) {
        //First print out a warning
        WorkingDialog dialog = new WorkingDialog(
                "Computing 2 point statistics for " + ped.getFilename());

        //Init class vars
        this.minLod = minLod;
        this.maxLod = maxLod;
        this.ped = ped;

        //Do the computations
        twoPts = this.ped.compute2Pts();
        // Order matters here. The raw tree is built first, then rootCl is made as a clustered
        // display copy, and then positioning assigns y values. The raw root is kept so that lod
        // changes can recluster without rebuilding.
        createLinkGroupTree(maxDist);
        rootCl = root.cluster(this.maxLod);
        rootCl.position(0, this.minLod);
        // -1 means the width has not been measured yet. It is measured on the first paint, because
        // that needs a Graphics for font metrics.
        markerWidth = -1;
        linkageGroupCounter = 1;
        saveChooser = null;

        //add self as a mouse listener
        addMouseListener(this);

        //Get rid of the warning
        dialog.dispose();
    }

    /**
     * <pre>
     * This method sets the minimum lod of the group tree.  This is the lod
     * displayed at the leftmost x-value.
     *
     * effect:  sets minLod
     * effect:  repositions all nodes in the tree
     * </pre>
     *
     * @param  minLod  the minimum lod of the linkage group tree
     */
    public void setMinLod(double minLod) {
        this.minLod = minLod;
        // Clustering does not depend on minLod, so repositioning is enough.
        rootCl.position(0, this.minLod);
        repaint();
    }

    /**
     * <pre>
     * This method sets the maximum lod of the group tree.  This is the lod
     * threshold of the first node in the tree.
     *
     * effect:  sets maxLod
     * effect:  reclusters the entire group tree
     * effect:  repositions all nodes in the tree
     * </pre>
     *
     * @param  maxLod  the maximum lod of the linkage group tree
     */
    public void setMaxLod(double maxLod) {
        this.maxLod = maxLod;
        // The cluster is always rebuilt from the unclustered root, not from the previous clustered
        // copy.
        rootCl = root.cluster(this.maxLod);
        rootCl.position(0, minLod);
        repaint();
    }

    /**
     * <pre>
     * This method sets the maximum distance of the group tree.  This is used
     * to prefilter all of the initial pairing to ignore those that are too
     * far apart in map distance (cM).
     *
     * effect:  recreates the entire group tree
     * effect:  reclusters the entire group tree
     * effect:  repositions all nodes in the tree
     * </pre>
     *
     * @param  maxDistance  the maximum distance of interest, in cM
     */
    public void setMaxDist(double maxDistance) {
        // This creates new Marker objects, so state held on the old markers is not carried over.
        createLinkGroupTree(maxDistance);
        rootCl = root.cluster(maxLod);
        rootCl.position(0, minLod);
        repaint();
    }

    /**
     * Getter.
     *
     * @return  Array of selected markers in "this" tree
     */
    public Marker[] getSelectedMarkers() {
        return rootCl.getMarkerArray(true);
    }

    /**
     * This method unselects all markers.
     */
    public void clearSelectedMarkers() {
        rootCl.setSelected(false);
        repaint();
    }

    /**
     * This method saves the list of selected markers to a file.  It prompts
     * for a file.
     */
    public void saveSelectedMarkers() {
        Marker[] markers = rootCl.getMarkerArray(true);
        // With nothing selected, an error dialog is shown and no file is written.
        if (markers.length == 0) {
            noMarkersSelError("save");
            return;
        }

        // set title once
        if (saveChooser == null) {
            saveChooser = new JFileChooser();
            saveChooser.setDialogTitle("Save linkage group");
        }
        int returnVal = saveChooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            PrintWriter out;
            try {
                // FileWriter replaces the content of an existing file.
                out = new PrintWriter(new FileWriter(saveChooser.
                                                     getSelectedFile()));
            }
            catch (IOException e) {
                System.err.println("IOException");
                return;  //error occurred
            }

            // write the markers to the file
            for (int i=0; i<markers.length;i++) {
                out.println(markers[i].getName());
            }
            out.close();
            // PrintWriter does not throw on write failures, so checkError is the only signal. On
            // failure, markers are not marked used or cleared.
            if (out.checkError()) {
                System.err.println("Error writing markers.");
                return;
            }

            // now mark them as used
            for (int i=0; i<markers.length; i++)
                markers[i].setUsed(true);

            // clear them away
            clearSelectedMarkers();

            //Increment to next save file
            ChooserFileIncrementer.increment(saveChooser, false);
        }
    }

    /**
     * This method creates a pop up of the map builder with the selected markers
     * in the current tree.
     *
     * @param  splitMaker  Whether to build a split map.
     */
    public void makeMapFrame(boolean splitMaker) {
        Marker[] markers = getSelectedMarkers();
        String[] markerNames = new String[markers.length];
        if (markers.length == 0) {
            noMarkersSelError("build");
            return;
        }
        for (int i=0; i<markers.length; i++) {
            markerNames[i] = markers[i].getName();
            // Markers are marked used when the build starts, not when the map is finished.
            markers[i].setUsed(true);
        }
        // The label is "1" on the first build and increases by one with each build.
        new MakeNewMapThread(ped, markerNames, splitMaker,
                 getLocationOnScreen(), false, ""+linkageGroupCounter++);
        clearSelectedMarkers();
    }

    public int selectMarkersByName(String[] markerNames) {
        // A name that is not found yields 0, which pulls the result to the top. An empty array
        // returns Integer.MAX_VALUE.
        int y = Integer.MAX_VALUE;
        for (int i = 0; i < markerNames.length; i++) {
            int markerY = selectMarkerByName(markerNames[i]);
            if (markerY < y) y = markerY;
        }
        return y;
    }

    /**
     * Select given marker name.
     *
     * @param name Marker to select
     * @return Vertical position of named marker.  Returns 0 if no marker
     *         of that name.
     */
    public int selectMarkerByName(String name) {
        // If names are duplicated, only the first match is selected.
        Marker m = rootCl.findMarkerByName(name);
        if (m != null) {
            m.setSelected(true);
            return m.getTop();
        }
        return 0;
    }

    /*****************************************************
     * Graphics methods
     *****************************************************/
    
    /**
     * Paints this tree
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The visible range is passed down so that subtrees outside it can skip painting.
        Rectangle clipRect = getVisibleRect();
        //clear the space in the image
        g2.setPaint(Color.white);
        g2.fill(g2.getClipBounds());
        g2.setStroke(new BasicStroke(2.0f));
        Font font = new Font("SansSerif", Font.PLAIN, 10);
        g2.setFont(font);
        //draw the lines
        if (markerWidth <= 0) {
            // The width is measured once, after the font above is set, so that the measurement
            // matches what is drawn.
            markerWidth = rootCl.getMaxMarkerWidth(g2);
        }
        rootCl.paint(g2, makeDisplayParameters(), clipRect.y,
                     clipRect.y + clipRect.height);
    }

    /**
     * This method returns the preferred size of this component based
     * on the group tree.
     *
     * @return  The preferred size.
     */
    public Dimension getPreferredSize() {
        // The width covers only the marker labels. The height depends on the current minLod,
        // because pruned merges add gaps.
        return new Dimension(markerWidth, rootCl.getPreferredHeight(minLod));
    }

    /*****************************************************
     * Mouse listener methods and data
     *****************************************************/

    public void mousePressed(MouseEvent e) {
        // The same display parameters as paint are used, so hit testing matches what is drawn.
        LinkGroupNode node = rootCl.
            findNodeForPoint(e.getPoint(), makeDisplayParameters());
        if (node != null) {
            // This is a toggle. A fully selected node is cleared, and a partly selected or
            // unselected node becomes fully selected.
            node.setSelected(!node.isAllSelected());
            repaint();
        }
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * Creates the tree.  Any groups left unjoined are merged at lod 0.
     *
     * @param  maxDistance  Maximum distance to consider, in cM
     *
     * effect:  sets root
     */
    private void createLinkGroupTree(double maxDistance) {
        //sort all of the lod's between pairs of markers
        ArrayList pairings = new ArrayList();
        ArrayList linkageGroupNodes = new ArrayList();
        int numMarkers = twoPts.getNumMarkers();
        // Each pair i>j is visited once, and markers are created in index order, so get(j) is
        // marker j.
        for (int i = 0; i < numMarkers; i++) {
            //add the marker to the tree
            Marker newMarker = new Marker(twoPts.getMarkerName(i));
            linkageGroupNodes.add(newMarker);
            //get lod pairings for this marker
            for (int j = 0; j < i; ++j) {
                // Pairs at or beyond maxDistance are dropped, so such markers can only join in the
                // lod 0 merges below.
                if (twoPts.getDist(i, j) < maxDistance)
                    pairings.add(new Pairing(newMarker,
                                             (Marker) linkageGroupNodes.get(j),
                                             twoPts.getLod(i, j)));
            }
        }
        Pairing[] pairArray = (Pairing[]) pairings.toArray(new Pairing[0]);
        // Pairs are sorted by descending lod, so the strongest links merge first, giving a
        // single-linkage tree.
        Arrays.sort(pairArray);
        //create tree by joining highest lod pairings
        for (int i = 0; i < pairArray.length; i++) {
            Pairing p = pairArray[i];
            // Parent links set by LinkGroupMerge let these roots show whether the two markers are
            // already in one group.
            LinkGroupNode root1 = p.marker1.getRoot();
            LinkGroupNode root2 = p.marker2.getRoot();
            //skip if already joined
            if (root1 == root2)
                continue;
            //remove nodes that need to be joined
            int k = 0;
            // Both roots are removed by identity before their merge is added, so the list always
            // holds only the current top nodes.
            while (k < linkageGroupNodes.size()) {
                if (linkageGroupNodes.get(k) == root1 ||
                    linkageGroupNodes.get(k) == root2)
                    linkageGroupNodes.remove(k);
                else
                    k++;
            }
            //create new node
            linkageGroupNodes.add(new LinkGroupMerge(root1, root2, p.lodScore));
        }
        //create root node from remaining nodes
        root = (LinkGroupNode) linkageGroupNodes.get(0);
        // Groups left unjoined are chained at lod 0. For example, groups A, B and C become
        // ((A,B),C).
        for (int i = 1; i < linkageGroupNodes.size(); i++) {
            root = new LinkGroupMerge(root,
                                      (LinkGroupNode)
                                       linkageGroupNodes.get(i),
                                      0.0);
        }
    }

    /**
     * This private method creates a new DisplayParameters object based on
     * its current dimensions.
     */
    private DisplayParameters makeDisplayParameters() {
        DisplayParameters dp = new DisplayParameters();
        dp.markerX = getSize().width - markerWidth;
        // If minLod exceeds maxLod, maxLod is used, so the lod span is never negative.
        dp.minLod = (minLod < maxLod) ? minLod : maxLod;
        dp.maxLod = maxLod;
        // For example, a width of 600 with markerWidth 100 gives markerX 500. With lods 3 to 8,
        // that is 100 pixels per lod unit.
        dp.scale = (dp.markerX) / (dp.maxLod - dp.minLod);
        return dp;
    }

    /**
     * Convenience method to display a "no markers" message.  This method does
     * not return until the dialog has been closed.
     *
     * @param action The action that was attempted
     */
    private void noMarkersSelError(String action) {
        // The dialog is modal and parented to no window.
        JOptionPane.showMessageDialog(null,
            "Can't "+ action + " with no markers selected",
            "No markers selected", JOptionPane.ERROR_MESSAGE);
    }

    /*****************************************************
     * Private class which contains markers and the relative lod
     * and is used for sorting.
     *****************************************************/

    private static class Pairing implements Comparable {
        Marker marker1;
        Marker marker2;
        double lodScore;

        Pairing(Marker marker1, Marker marker2, double lodScore) {
            this.marker1 = marker1;
            this.marker2 = marker2;
            this.lodScore = lodScore;
        }

        //compares lod's so bigger lod sorts first
        public int compareTo(Object o) {
            Pairing p = (Pairing) o;
            // The order is reversed so that the higher lod sorts first. Arrays.sort on objects is
            // stable, so equal lods keep their pairing order.
            if (lodScore < p.lodScore)
                return 1;
            else if (lodScore > p.lodScore)
                return -1;
            else
                return 0;
        }
    }

    /*****************************************************
     * Member variables.
     *****************************************************/

    private Pedigree ped;
    private TwoPointData twoPts;
    private LinkGroupNode root;
    private LinkGroupNode rootCl;
    private double minLod;
    private double maxLod;
    private JFileChooser saveChooser;
    private int markerWidth;
    private int linkageGroupCounter;


}
