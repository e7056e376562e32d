package com.solnotec.tmap.grouping;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents a set of markers which share a single height.  The
 * paint method draws a line to each marker and a joining line between the
 * first and last to signify sharing the same height.
 */
class LinkGroupCluster extends LinkGroupNode {

    /**
     * Constructor.
     *
     * @param  markers  The markers whose height is the same
     */
    public LinkGroupCluster(Marker[] markers) {
        this.markers = markers;
        // This sorts the caller's array in place by Marker's natural ordering. Painting, search
        // and marker lists all follow that order.
        Arrays.sort(this.markers);
    }

    /**
     * Gets position for this group of markers.
     *
     * @param  min  Left most line to begin position
     * @param  minLod  Smallest lod to be included
     *
     * @return Right most line of position
     */
    public int position(int min, double minLod) {
        // Markers are stacked back to back. Each position call returns the next free y.
        int topGap = 0;
        int bottomGap = 0;
        int sum = min + topGap;
        for (int i = 0; i < markers.length; i++) {
            sum = markers[i].position(sum, minLod);
        }
        return sum + bottomGap;
    }

    /**
     * Paints this group of markers.
     *
     * @param  g2  For drawing
     * @param  params  Current display parameters
     * @param  first  First y value in the clip region
     * @param  last  Last y value in the clip region
     *
     * @return Point where the line to the parent should start
     */
    public Point paint(Graphics2D g2, DisplayParameters params,
                       int first, int last) {
        //paint each child and lines to them
        int topY = 0;
        Point bPt = null;
        for (int i = 0; i < markers.length; i++) {
            // After the loop, bPt holds the last marker's point, which becomes the bottom of the
            // joining line.
            bPt = markers[i].paint(g2, params, first, last);
            //assumes no pruning before painting--it is the lesser value
            if (i == 0)
                topY = bPt.y;
            //draw line to marker
            setPaintColor(g2);
            // A horizontal line runs from the shared column at markerX to the point the marker's
            // paint returned.
            g2.drawLine(params.markerX, bPt.y, bPt.x, bPt.y);
        }
        //put joining line in
        g2.drawLine(params.markerX, topY, params.markerX, bPt.y);
        //return point midway between first and last markers
        return new Point(params.markerX, (topY + bPt.y) / 2);
    }

    /**
     * <pre>
     * This determines the preferred height of this node based on the given
     * cutoff lod.  Each marker has a preferred height.
     * </pre>
     *
     * @param  minLod  The cutoff lod
     *
     * @return The preferred height
     */
    public int getPreferredHeight(double minLod) {
        int sum = 0;
        for (int i = 0; i < markers.length; i++) {
            sum += markers[i].getPreferredHeight(minLod);
        }
        //note that there is NO spacing between markers
        return sum;
    }

    /**
     * Returns the widest marker width in this node using the given Graphics.
     *
     * @param  g2  For drawing
     *
     * @return The max so far
     */
    public int getMaxMarkerWidth(Graphics2D g2) {
        // A cluster with no markers reports a width of 0.
        int max = 0;
        for (int i = 0; i < markers.length; i++) {
            int next = markers[i].getMaxMarkerWidth(g2);
            if (next > max)
                max = next;
        }
        return max;
    }

    /**
     * Looks for node to the right of given x.  This assumes 'position()' has
     * already been invoked.
     *
     * @param  pt  Point to look under
     * @param  params  Current display parameters
     *
     * @return Node clicked on or null
     */
    public LinkGroupNode findNodeForPoint(Point pt, DisplayParameters params) {
        // All markers share one height, so a click at or left of the column selects the whole
        // cluster.
        if (pt.x <= params.markerX) {
            //count all of the markers in the cluster
            return this;
        }
        // Otherwise the click is passed to the markers in sorted order, and the first hit wins.
        for (int i = 0; i < markers.length; i++) {
            LinkGroupNode node = markers[i].findNodeForPoint(pt, params);
            if (node != null)
                return node;
        }
        return null;
    }

    /**
     * <pre>
     * Looks for a marker with the given name.  If more than one component
     * with the same name is found then the first found in the list is
     * returned.
     * </pre>
     *
     * @param markerName Name to look for
     * @return Marker or null
     */
    public Marker findMarkerByName(String markerName) {
        // Duplicate names resolve to the first marker in sorted order.
        for (int i = 0; i < markers.length; i++) {
            Marker found = markers[i].findMarkerByName(markerName);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Sets the flag indicating whether this node is selected or not.  This
     * recursive method traverses all of the subtrees of this node.
     *
     * @param  selected  True if markers rooted at this node are selected
     */
    void setSelected(boolean selected) {
        for (int i = 0; i < markers.length; i++) {
            markers[i].setSelected(selected);
        }
    }

    /**
     * <pre>
     * Gets the status of this sub-tree.  The interpretation of this integer
     * is product specific.
     * </pre>
     *
     * @return status (lowest 2 bits assigned)
     */
    int getStatus() {
        //AND status of all children
        int bits = markers[0].getStatus();
        // A bit stays set only if every marker has it. For example, statuses 3 and 1 give 1: all
        // selected, but not all used.
        for (int i = 1; i < markers.length; i++) {
            bits &= markers[i].getStatus();
        }
        return bits;
    }

    /**
     * <pre>
     * Adds the markers in this cluster to the given list.
     * </pre>
     */
    protected void getMarkerList(ArrayList markersSoFar, boolean selectedOnly){
        // Markers are appended in the cluster's sorted order.
        for (int i = 0; i < markers.length; i++) {
            markers[i].getMarkerList(markersSoFar, selectedOnly);
        }
    }

    /*****************************************************
     * Member variables.
     *****************************************************/

    private Marker[] markers;
}
