package com.solnotec.tmap.compute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TwoPointTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final double INF = Double.POSITIVE_INFINITY;

    /**
     * Eight children: the haplotypes received from the mother and father at marker L, and at
     * markers R2 and R7 with 2 and 7 of the 16 meioses flipped.
     */
    @Test
    public void twoPointRules() throws Exception {
        String[] names = { "L", "L2", "R2", "R7", "HOM", "LM", "NP" };
        StringBuilder text = new StringBuilder("id mother father " + String.join(" ", names) +
                                               "\nmum 0 0 a/b a/b a/b a/b a/a a/b a/a" +
                                               "\ndad 0 0 c/d c/d c/d c/d a/a c/c a/b\n");
        for (int k = 0; k < 8; k++) {
            int m = k & 1;
            int f = (k >> 1) & 1;
            String l = "ab".charAt(m) + "/" + "cd".charAt(f);
            String r2 = "ab".charAt(k < 2 ? 1 - m : m) + "/" + "cd".charAt(f);
            String r7 = "ab".charAt(k < 4 ? 1 - m : m) + "/" + "cd".charAt(k < 3 ? 1 - f : f);
            text.append("kid" + k + " mum dad " + l + " " + l + " " + r2 + " " + r7 +
                        " a/a " + "ab".charAt(m) + "/c a/" + "ab".charAt(f) + "\n");
        }
        File file = tmp.newFile("rules.ped");
        Files.writeString(file.toPath(), text);
        TwoPointData two = new Pedigree(file.getPath()).compute2Pts();

        String[] read = new String[two.getNumMarkers()];
        for (int i = 0; i < read.length; i++) {
            read[i] = two.getMarkerName(i);
            assertEquals(0, two.getLod(i, i), 0);
            assertEquals(0, two.getDist(i, i), 0);
        }
        assertArrayEquals(names, read);
        // Linked, no recombinant among 16: lod 16 log10 2, distance 0.
        assertEquals(16 * Math.log10(2), two.getLod(0, 1), 1e-9);
        assertEquals(0, two.getDist(0, 1), 1e-9);
        // r = 2/16: lod 2 log10(1/4) + 14 log10(7/4), distance -50 ln(3/4).
        double lod = 2 * Math.log10(0.25) + 14 * Math.log10(1.75);
        assertEquals(lod, two.getLod(0, 2), 1e-9);
        assertEquals(lod, two.getLod(2, 0), 1e-9);
        assertEquals(-50 * Math.log(0.75), two.getDist(2, 0), 1e-9);
        // Unlinked, r = 7/16: lod near 0.
        assertEquals(7 * Math.log10(0.875) + 9 * Math.log10(1.125), two.getLod(0, 3), 1e-9);
        assertEquals(0.054, two.getLod(0, 3), 0.01);
        // No informative meiosis: homozygous parents, or each marker informative in one parent.
        assertEquals(0, two.getLod(0, 4), 0);
        assertEquals(INF, two.getDist(0, 4), 0);
        assertEquals(0, two.getLod(5, 6), 0);
        assertEquals(INF, two.getDist(5, 6), 0);
        // Informative in the mother only: 8 meioses, none recombinant with L.
        assertEquals(8 * Math.log10(2), two.getLod(0, 5), 1e-9);
    }
}
