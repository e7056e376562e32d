package com.solnotec.tmap.grouping;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

/**
 * This class represents a node in a binary tree represents the
 * current position and selected status for all linkage groups.
 *
 */
abstract class LinkGroupNode {

    /**
     * Constructor.
     */
    public LinkGroupNode() {
        // The parent stays null until a LinkGroupMerge adopts this node.
        parent = null;
    }

    /**
     * <pre>
     * This method gets the root node of this tree.
     * </pre>
     *
     * @return  The root of this tree
     */
    protected LinkGroupNode getRoot() {
        LinkGroupNode node = this;
        // The walk costs time proportional to depth. It is used when building the tree, to test
        // whether two markers already share a group.
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /**
     * Gets position for this layout of markers.
     *
     * @param  min  Left most line to begin position
     * @param  minLod  Smallest lod to be included
     *
     * @return Right most line of position
     */
    abstract int position(int min, double minLod);

    /**
     * This method draws the lines demarcating children leaves from the
     * parent at this node.
     *
     * @param  g2  For drawing
     * @param  params  Current display parameters
     * @param  first  First y value in the clip region
     * @param  last  Last y value in the clip region
     *
     * @return Point from which the parent's line should begin
     */
    abstract Point paint(Graphics2D g2, DisplayParameters params,
                         int first, int last);

    /**
     * <pre>
     * This determines the preferred height of this node based on the given
     * cutoff lod.  The amount is subclass dependent.
     * </pre>
     *
     * @param  minLod  The cutoff lod
     *
     * @return The preferred height
     */
    abstract int getPreferredHeight(double minLod);

    /**
     * Returns the widest marker width in this node using the given Graphics.
     *
     * @param  g2  For drawing
     *
     * @return The max so far
     */
    abstract int getMaxMarkerWidth(Graphics2D g2);

    /**
     * Looks for node under given point.
     *
     * @param  pt  Position to look under
     * @param  params  Current display parameters
     *
     * @return Node clicked on or null
     */
    abstract LinkGroupNode findNodeForPoint(Point pt, DisplayParameters params);

    /**
     * <pre>
     * Looks for a marker with the given name.  If more than one component
     * with the same name is found then the first found is returned.
     * </pre>
     *
     * @param markerName Name to look for
     * @return Marker or null
     */
    abstract Marker findMarkerByName(String markerName);

    /**
     * Sets the flag indicating whether this node is selected or not.  This
     * recursive method traverses all of the subtrees of this node.
     *
     * @param  selected  True if markers rooted at this node are selected
     */
    abstract void setSelected(boolean selected);

    /**
     * <pre>
     * Returns whether the selected bit is set in this sub-tree.  If all
     * members of the tree are selected, then the bit was set for the entire
     * sub-tree.
     * </pre>
     *
     * @return Whether all markers in this sub-tree are selected
     */
    boolean isAllSelected() {
        // Statuses are AND-ed up the tree, so bit 0 is set only if every marker below is selected.
        return (getStatus() & statusSelectedMask) != 0;
    }

    /**
     * <pre>
     * Gets the status of this sub-tree.  The interpretation of this integer
     * is product specific.
     * </pre>
     *
     * @return status (lowest 2 bits assigned)
     */
    abstract int getStatus();

    /**
     * <pre>
     * Clusters sub-trees into a single line based on lod.  Note that clusters
     * preserve the markers in the sub-tree, it just displays them in a more
     * condensed format.
     * </pre>
     *
     * @param  maxLod  Maximum lod to allow in a single height
     *
     * @return Clustered copy of "this".
     */
    LinkGroupNode cluster(double maxLod) {
        // Nodes without structure to collapse return themselves. LinkGroupMerge overrides this.
        return this;
    }

    /**
     * <pre>
     * This adds the Markers in this node to the given list.
     * </pre>
     *
     * @param  markersSoFar  Add markers to this list
     * @param  selectedOnly  Only get those that are currently selected
     */
    protected abstract void getMarkerList(ArrayList markersSoFar,
                                          boolean selectedOnly);

    /**
     * Returns list of markers in an array.
     *
     * @param  selectedOnly  Only get those that are currently selected
     *
     * @return Array of markers
     */
    Marker[] getMarkerArray(boolean selectedOnly) {
        ArrayList markersSoFar = new ArrayList();
        // The list order follows the traversal, with child1 before child2 and clusters in sorted
        // order.
        getMarkerList(markersSoFar, selectedOnly);
        return (Marker[]) markersSoFar.toArray(new Marker[0]);
    }

    /*****************************************************
     * Methods for all states objects.
     *****************************************************/

    /**
     * Sets the color to use for drawing given current state.
     *
     * @param  g2  For color setting
     */
    protected void setPaintColor(Graphics2D g2) {
        // The index is the two-bit status, so getStatus must return a value from 0 to 3. Selected
        // takes precedence over used.
        Color[] colors = new Color[] {
            Color.black,    //0 not selected OR used
            Color.red,      //1 selected, not used
            Color.gray,     //2 used, not selected
            Color.red,      //3 used AND selected
        };
        // For groups, the AND means red only if all markers are selected and gray only if all are
        // used.
        g2.setPaint(colors[getStatus()]);
    }

    /*****************************************************
     * Member variables.
     *****************************************************/

    protected LinkGroupNode parent;
    /**
     * Bit 0 means selected and bit 1 means used. These are the bits getStatus combines.
     */
    protected static int statusSelectedMask = 1;
    protected static int statusUsedMask = 2;
}
