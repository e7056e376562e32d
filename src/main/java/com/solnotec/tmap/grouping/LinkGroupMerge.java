package com.solnotec.tmap.grouping;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

/**
 * This class represents the merging of two sub-trees at a specific height.
 *
 */
class LinkGroupMerge extends LinkGroupNode {

    /**
     * Constructor.
     *
     * @param  child1  The first subtree child
     * @param  child2  The second subtree child
     * @param  lodScore  The maximum lod which joins "child1" and "child2"
     *
     */
    public LinkGroupMerge(LinkGroupNode child1, LinkGroupNode child2,
                          double lodScore) {
        this.child1 = child1;
        this.child2 = child2;
        // The parent links let getRoot find the current top node while the tree is being built.
        child1.parent = this;
        child2.parent = this;
        this.lodScore = lodScore;
        // The divider is only meaningful after position() has run.
        divider = 0;    //just in case
    }

    /**
     * Gets position for this layout of markers.
     *
     * @param  min  Left most line to begin position
     * @param  minLod  Smallest lod to be included
     *
     * @return Right most line of position
     */
    public int position(int min, double minLod) {
        // The divider is the y boundary between the children. It must be set before paint or
        // findNodeForPoint use it.
        divider = child1.position(min, minLod);
        //add gap when 'this' subtree will be pruned.
        int gap = (minLod < lodScore) ? 0 : clumpGap;
        return child2.position(divider + gap, minLod);
    }

    /**
     * This method draws the lines demarcating children leaves from the
     * parent at this node.  However, children are only drawn when they are in
     * the clip region.  This method is recursive.
     *
     * @param  g2  For drawing
     * @param  params  Current display parameters
     * @param  first  First y value in the clip region
     * @param  last  Last y value in the clip region
     *
     * @return Point from which the parent's line should begin
     */
    public Point paint(Graphics2D g2, DisplayParameters params,
                       int first, int last) {
        Point pt1, pt2;
        Point pt = new Point();
        if (divider >= first) {  //if divider is at or below clip region
            pt1 = child1.paint(g2, params, first, last);
        }
        else {
            pt1 = new Point(0, divider);
        }
        // The same applies below: child2 lies wholly under the divider.
        if (divider <= last) {  //if divider is at or above clip region
            pt2 = child2.paint(g2, params, first, last);
        }
        else {
            pt2 = new Point(0, divider);
        }
        // Lods above the display max are pinned to the marker column.
        if (lodScore > params.maxLod) {
            pt.x = params.markerX;
        }
        else {
            // For example, scale 100 with minLod 3 puts lod 5.5 at x 250. A lod below minLod gives
            // a negative x.
            pt.x = (int) (params.scale * (lodScore - params.minLod));
        }
        pt.y = (pt1.y + pt2.y) / 2;
        // Merges at or below the display minLod are not drawn, so their children appear as
        // separate groups.
        if (pt.x > 0) {  //don't draw if at far left
            setPaintColor(g2);
            g2.drawLine(pt1.x, pt1.y, pt.x, pt1.y);
            g2.drawLine(pt2.x, pt2.y, pt.x, pt2.y);
            g2.drawLine(pt.x, pt1.y, pt.x, pt2.y);
        }
        return pt;
    }

    /**
     * <pre>
     * This determines the preferred height of this node based on the given
     * cutoff lod.  The heights of both children are summed, plus a gap when
     * this node is pruned by the given minLod.
     * </pre>
     *
     * @param  minLod  The cutoff lod
     *
     * @return The preferred height
     */
    public int getPreferredHeight(double minLod) {
        int sum = child1.getPreferredHeight(minLod) +
                  child2.getPreferredHeight(minLod);
        //down-prune for min lod
        if (minLod >= lodScore)
            sum += clumpGap;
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
        int max1 = child1.getMaxMarkerWidth(g2);
        int max2 = child2.getMaxMarkerWidth(g2);
        return (max1 > max2) ? max1 : max2;
    }

    /**
     * Looks for node to the right of given x.
     *
     * @param  pt  Point to look under
     * @param  params  Current display parameters
     *
     * @return Node clicked on or null
     */
    public LinkGroupNode findNodeForPoint(Point pt, DisplayParameters params) {
        // A click at or left of this merge's vertical line selects the whole subtree.
        if (pt.x <= (int) (params.scale * (lodScore - params.minLod))) {
            return this;
        }
        // Otherwise the child is chosen by which side of the divider the click lies on. A click
        // exactly on the divider finds nothing.
        if (pt.y < divider)
            return child1.findNodeForPoint(pt, params);
        if (pt.y > divider)
            return child2.findNodeForPoint(pt, params);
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
        Marker leaf = child1.findMarkerByName(markerName);
        if (leaf != null)
            return leaf;
        return child2.findMarkerByName(markerName);
    }

    /**
     * Sets the flag indicating whether this node is selected or not.  This
     * recursive method traverses all of the subtrees of this node.
     *
     * @param  selected  True if markers rooted at this node are selected
     */
    void setSelected(boolean selected) {
        child1.setSelected(selected);
        child2.setSelected(selected);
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
        // A bit is set only if both subtrees have it set for all of their markers.
        return child1.getStatus() & child2.getStatus();
    }

    /**
     * Recursive clustering.
     *
     * @param  maxLod  Maximum lod to allow in a single height
     *
     * @return Clustered copy of "this".
     */
    public LinkGroupNode cluster(double maxLod) {
        // Subtrees joined at or above maxLod collapse into one cluster drawn at a single height.
        // Weaker merges keep their structure and recurse.
        if (lodScore < maxLod) {
            //don't cluster this
            return new LinkGroupMerge(child1.cluster(maxLod),
                                      child2.cluster(maxLod), lodScore);
        }
        else {
            //return cluster of all children
            return new LinkGroupCluster(getMarkerArray(false));
        }
    }

    /**
     * <pre>
     * Adds the markers of both children to the given list.
     * </pre>
     */
    protected void getMarkerList(ArrayList markersSoFar, boolean selectedOnly){
        child1.getMarkerList(markersSoFar, selectedOnly);
        child2.getMarkerList(markersSoFar, selectedOnly);
    }

    /*****************************************************
     * Member variables.
     *****************************************************/

    private LinkGroupNode child1;
    private LinkGroupNode child2;
    private double lodScore;
    private int divider;
    /**
     * The vertical gap in pixels between groups separated at or below minLod.
     */
    private static final int clumpGap = 7;
}
