/*
 * Simulates two unlinked groups of four markers 12 cM apart and opens the grouping window on them.
 * It checks that a click beside a marker selects exactly that marker's group, and that a maximum
 * distance below the spacing leaves the marker on its own. The tree is painted once into an
 * off-screen 500 by 400 image before any click, because the clicks depend on the marker column
 * that painting measures.
 */
package com.solnotec.tmap.grouping;

import static org.junit.Assert.assertArrayEquals;

import com.solnotec.tmap.SimulatedFamily;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search of the window's components for the first tree component, or null if there
     * is none.
     */
    private static GroupingTreeComponent findTree(Component c) {
        if (c instanceof GroupingTreeComponent)
            return (GroupingTreeComponent) c;
        for (Component child : c instanceof Container ? ((Container) c).getComponents()
                                                      : new Component[0]) {
            GroupingTreeComponent tree = findTree(child);
            if (tree != null)
                return tree;
        }
        return null;
    }

    /** Clicks at the tree's left edge beside the named marker; returns the selection. */
    private static String[] clickBeside(GroupingTreeComponent tree, String marker) {
        tree.clearSelectedMarkers();
        // Only the y that selectMarkerByName returns is used, plus 5 pixels; the selection it
        // makes is cleared at once, so only the click decides the result.
        int y = tree.selectMarkerByName(marker) + 5;
        tree.clearSelectedMarkers();
        // A single press at x = 1, the tree's left edge, with no popup trigger.
        tree.mousePressed(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 1, y, 1, false));
        // Sorted so the result can be compared with the group arrays whatever order the selection
        // holds.
        String[] names = Arrays.stream(tree.getSelectedMarkers()).map(Marker::getName)
                               .sorted().toArray(String[]::new);
        tree.clearSelectedMarkers();
        return names;
    }

    @Test
    public void linkageGroupsComeApartInTheTree() throws Exception {
        SimulatedFamily family = new SimulatedFamily();
        for (int i = 0; i < 4; i++) {
            family.add("a" + i, 0, 12 * i, 12 * i, "1/2", "3/4");
            family.add("b" + i, 1, 12 * i, 12 * i, "1/2", "1/3");
        }
        // 80 children, seed 3, no genotype errors and all markers in coupling; the fixed seed
        // makes the clicks' results repeatable.
        File file = family.write(tmp.newFile("two.ped"), 80, 3, Map.of(), Map.of());
        GroupingComponent window = new GroupingComponent(new Pedigree(file.getPath()), 5.0, 8.0,
                                                         30.0);
        GroupingTreeComponent tree = findTree(window);
        tree.setSize(500, 400);
        BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 500, 400);
        tree.paintComponent(g);   // Measures the marker column.

        String[] groupA = { "a0", "a1", "a2", "a3" };
        String[] groupB = { "b0", "b1", "b2", "b3" };
        assertArrayEquals(groupA, clickBeside(tree, "a2"));
        assertArrayEquals(groupB, clickBeside(tree, "b0"));

        // Distances of about 12 cM: a Max dist of 5 leaves every marker on its own.
        tree.setMaxDist(5);
        assertArrayEquals(new String[] { "a2" }, clickBeside(tree, "a2"));
    }
}
