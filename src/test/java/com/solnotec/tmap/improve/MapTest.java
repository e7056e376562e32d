/*
 * Tests map building on simulated families. They cover build from a scrambled order, improve from
 * a disturbed order, computeMap on a fixed or empty order, the tab-separated map file and the map
 * window. A shared six-marker pedigree with errors at m2 is simulated once for the class. Orders
 * are compared forward or reversed, because assertMapOrder accepts either direction.
 */
package com.solnotec.tmap.improve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solnotec.tmap.SimulatedFamily;
import com.solnotec.tmap.compute.Map;
import com.solnotec.tmap.compute.MarkerPosition;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapTest {

    /**
     * A class rule, because simulate makes the shared pedigree file once, before every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    // Six markers 10 cM apart in the mother, 4 cM in the father; m2 has bad genotypes.
    private static final String[] TRUE_ORDER = { "m0", "m1", "m2", "m3", "m4", "m5" };
    private static Pedigree ped;

    @BeforeClass
    public static void simulate() throws Exception {
        SimulatedFamily family = new SimulatedFamily();
        for (int i = 0; i < TRUE_ORDER.length; i++)
            family.add(TRUE_ORDER[i], 0, 10 * i, 4 * i, "1/2", i % 2 == 0 ? "3/4" : "1/3");
        // 150 children with seed 7; about a fifth of the children get the wrong allele from the
        // mother at m2 (chance 0.2), which the improve test expects to give m2 the largest mother
        // error.
        File file = family.write(tmp.newFile("map.ped"), 150, 7, java.util.Map.of("m2", 0.2),
                                 java.util.Map.of());
        ped = new Pedigree(file.getPath());
    }

    private static String[] names(Map map) {
        String[] names = new String[map.markers.length];
        for (int i = 0; i < names.length; i++)
            names[i] = map.markers[i].name;
        return names;
    }

    /**
     * Passes if the order equals the true order forward or backward; the failure message shows the
     * order that was found.
     */
    private static void assertMapOrder(String[] order, String... trueOrder) {
        List<String> reversed = new ArrayList<>(List.of(order));
        Collections.reverse(reversed);
        assertTrue(String.join(" ", order), List.of(order).equals(List.of(trueOrder)) ||
                                            reversed.equals(List.of(trueOrder)));
    }

    @Test
    public void buildFindsTheMapInPlaceEndToEnd() throws Exception {
        // Eight markers 8 cM apart without bad genotypes: no error at an end marker stands in for
        // the recombinations of the end interval.
        SimulatedFamily family = new SimulatedFamily();
        for (int i = 0; i < 8; i++)
            family.add("m" + i, 0, 8 * i, 8 * i, "1/2", i % 2 == 0 ? "3/4" : "1/3");
        File file = family.write(tmp.newFile("build.ped"), 100, 4, java.util.Map.of(),
                                 java.util.Map.of());
        String[] order = { "m6", "m1", "m0", "m4", "m7", "m3", "m2", "m5" };
        Map map = new Pedigree(file.getPath()).build(order, false);   // As BuilderBase calls it.
        // The array passed to build is checked rather than the map, so build is expected to
        // rewrite the order in place.
        assertMapOrder(order, family.names());
        assertArrayEquals(order, names(map));
        // The last of eight markers sits at 7 × 8 = 56 cM, with 8 cM of slack.
        assertEquals(56, map.markers[7].posMoth, 8);
        for (MarkerPosition m : map.markers) {
            // Not split: one map for both sexes.
            assertEquals(m.posMoth, m.posFath, 0);
            assertEquals(m.errorMoth, m.errorFath, 0);
        }
        assertTrue(map.markers[0].errorMoth < 0.01 && map.markers[7].errorMoth < 0.01);
    }

    @Test
    public void improveRestoresAMovedMarkerAndAReversedStretch() {
        // m1 moved to the end, m3 and m2 reversed.
        String[] order = { "m0", "m3", "m2", "m4", "m5", "m1" };
        // improve is also expected to rewrite the given order in place, which is why the array
        // itself is checked next.
        Map map = ped.improve(order, true);   // As MakeNewMapThread calls it.
        assertMapOrder(order, TRUE_ORDER);
        // Split: the sexes' own maps, 50 cM in the mother and 20 in the father.
        MarkerPosition last = map.markers[5];
        // True lengths are 5 × 10 = 50 cM in the mother and 5 × 4 = 20 cM in the father; the
        // tolerances of 12 and 6 allow for sampling in 150 children.
        assertEquals(50, last.posMoth, 12);
        assertEquals(20, last.posFath, 6);
        // Index of the largest mother error, keeping the first one on a tie.
        int worst = 0;
        for (int i = 0; i < 6; i++) {
            if (map.markers[i].errorMoth > map.markers[worst].errorMoth)
                worst = i;
        }
        assertEquals("m2", map.markers[worst].name);
    }

    @Test
    public void emptyAndFixedOrders() throws Exception {
        // An empty order must give an empty map rather than fail.
        assertEquals(0, ped.computeMap(new String[0], false).markers.length);
        String[] order = { "m1", "m0", "m2" };
        Map map = ped.computeMap(order, true);   // As PedigreeThread calls it.
        // Unlike build and improve, computeMap must leave this order as given.
        assertArrayEquals(new String[] { "m1", "m0", "m2" }, order);
        assertArrayEquals(order, names(map));
        assertEquals(0, map.markers[0].posMoth, 0);
        // m1 to m0 is 10 cM, m0 to m2 20 cM in the mother.
        assertTrue(map.markers[2].posMoth > map.markers[1].posMoth);
        // The true positions of m2 are 10 + 20 = 30 cM in the mother and 4 + 8 = 12 cM in the
        // father, so with a delta of 5 the sexes must differ by more than 5 cM.
        assertNotEquals(map.markers[2].posMoth, map.markers[2].posFath, 5);
    }

    @Test
    public void mapFileHasTheWindowsColumns() throws Exception {
        String[] order = { "m0", "m1", "m2" };
        for (boolean split : new boolean[] { false, true }) {
            File file = tmp.newFile("map" + split + ".txt");
            // The map is written, then recomputed for comparison. A split map gives five fields,
            // with the father's position third and the father's error fifth; an unsplit one gives
            // three, with the mother's error third.
            ped.writeMap(order, split, file);
            Map map = ped.computeMap(order, split);
            List<String> lines = Files.readAllLines(file.toPath());
            assertEquals(3, lines.size());
            for (int i = 0; i < 3; i++) {
                String[] f = lines.get(i).split("\t");
                MarkerPosition m = map.markers[i];
                assertEquals(split ? 5 : 3, f.length);
                assertEquals(order[i], f[0]);
                assertEquals(m.posMoth, Double.parseDouble(f[1]), 0.01);
                assertEquals(split ? m.posFath : m.errorMoth, Double.parseDouble(f[2]), 0.01);
                if (split)
                    assertEquals(m.errorFath, Double.parseDouble(f[4]), 0.001);
            }
        }
        File empty = tmp.newFile("empty.txt");
        ped.writeMap(new String[0], false, empty);
        // An empty order must write nothing at all, not even a line break.
        assertEquals(0, empty.length());
    }

    /**
     * Adds c and then each descendant in depth-first pre-order, so a component with no children is
     * followed in the list by its next sibling.
     */
    private static List<Component> all(Component c, List<Component> found) {
        found.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents())
                all(child, found);
        }
        return found;
    }

    /**
     * Polls every 50 ms for up to 200 tries, about ten seconds, and returns the current text
     * whether or not it changed.
     */
    private static String waitForChange(JLabel label, String old) throws Exception {
        for (int i = 0; i < 200 && label.getText().equals(old); i++)
            Thread.sleep(50);
        return label.getText();
    }

    @Test
    public void mapWindowShowsTheMapAndDropsAnUntickedMarker() throws Exception {
        MapComponent[] window = new MapComponent[1];
        // Built on the event thread through invokeAndWait, as Swing requires.
        EventQueue.invokeAndWait(() -> window[0] = new MapComponent(ped, TRUE_ORDER, false, "1"));
        List<Component> parts = all(window[0], new ArrayList<>());
        JLabel total = (JLabel) parts.stream().filter(c -> c instanceof JLabel).findFirst().get();
        // The first label found is taken as the total; the test waits for it to change from the
        // bare caption and expects a number with at most one decimal.
        String shown = waitForChange(total, "total distance");
        assertTrue(shown, shown.matches("total distance = \\d+(\\.\\d)?"));

        JCheckBox m1 = (JCheckBox) parts.stream().filter(c -> c instanceof JCheckBox &&
                ((JCheckBox) c).getText().equals("m1")).findFirst().get();
        // The position label is taken as the component right after the check box in pre-order.
        JLabel m1Position = (JLabel) parts.get(parts.indexOf(m1) + 1);
        String position = m1Position.getText();
        assertNotEquals("--", position);
        // Unticking m1 by a click on the event thread should turn its position label to "--".
        EventQueue.invokeAndWait(m1::doClick);
        assertEquals("--", waitForChange(m1Position, position));
    }
}
