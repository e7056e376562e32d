package com.solnotec.tmap.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnotec.tmap.SimulatedFamily;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhasingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void phasedPedigreeHasEachGroupInCoupling() throws Exception {
        SimulatedFamily family = new SimulatedFamily();
        String[] types = { "1/2 3/4", "1/2 1/3", "1/2 1/1", "1/1 1/2", "1/2 1/2" };
        for (int i = 0; i < 10; i++) {
            String[] t = types[i % 5].split(" ");
            family.add("m" + i, i / 5, 10 * (i % 5), 10 * (i % 5), t[0], t[1]);
        }
        Map<String, String> repulsion = Map.of("m1", "M", "m3", "F", "m4", "MF", "m6", "MF");
        File file = family.write(tmp.newFile("fam.ped"), 100, 11, Map.of(), repulsion);
        Pedigree ped = new Pedigree(file.getPath());
        // Stored in repulsion, m0 and m1 look unlinked.
        assertEquals(Double.POSITIVE_INFINITY, ped.compute2Pts().getDist(0, 1), 0);

        ped.phasing();   // As Phasing calls it, then Save phased pedigree.
        File phased = tmp.newFile("phased.ped");
        ped.writePed(phased);
        TwoPointData two = new Pedigree(phased.getPath()).compute2Pts();
        // Within each group, every pair up to 20 cM apart that is informative in a common parent
        // is in coupling: in repulsion it would show r >= 0.5, an infinite distance.
        for (int a = 0; a < 10; a++) {
            for (int b = a + 1; b <= a + 2 && b / 5 == a / 5; b++) {
                if (a % 5 != 2 || b % 5 != 3) {   // Not mother-only with father-only.
                    assertTrue(a + "-" + b + ": " + two.getDist(a, b),
                               two.getDist(a, b) < 50);
                }
            }
        }
    }

    @Test
    public void joinMapWorksheetRules() throws Exception {
        // Children k0..k3 receive haplotypes (0,0), (1,0), (0,1), (1,1) at every marker; k4 is
        // k0 again, missing at AB and with a genotype that fits no code at LM. AB2 is stored in
        // repulsion in the mother, so phasing swaps it there.
        String[][] markers = {
            { "AB", "1/2", "3/4" }, { "EF", "5/6", "7/5" }, { "HK", "8/9", "9/8" },
            { "LM", "x/y", "z/z" }, { "LM2", "p/q", "q/q" }, { "NP", "r/r", "s/r" },
            { "HOM", "t/t", "t/t" }, { "AB2", "2/1", "3/4" },
        };
        StringBuilder text = new StringBuilder("id mother father");
        StringBuilder mum = new StringBuilder("\nmum 0 0");
        StringBuilder dad = new StringBuilder("\ndad 0 0");
        for (String[] m : markers) {
            text.append(' ').append(m[0]);
            mum.append(' ').append(m[1]);
            dad.append(' ').append(m[2]);
        }
        text.append(mum).append(dad).append('\n');
        int[][] haps = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0, 0 } };
        for (int k = 0; k < haps.length; k++) {
            text.append("k").append(k).append(" mum dad");
            for (String[] m : markers) {
                int h = m[0].equals("AB2") ? 1 - haps[k][0] : haps[k][0];
                String g = m[1].split("/")[h] + "/" + m[2].split("/")[haps[k][1]];
                text.append(' ').append(k == 4 && m[0].equals("AB") ? "-" :
                                        k == 4 && m[0].equals("LM") ? "w/w" : g);
            }
            text.append('\n');
        }
        File file = tmp.newFile("rules.ped");
        Files.writeString(file.toPath(), text);
        Pedigree ped = new Pedigree(file.getPath());
        File loc = tmp.newFile("rules.loc");
        ped.phasing().writeJoinMapFile(loc);

        assertEquals(String.join("\n",
                "name = rules", "popt = CP", "nloc = 7", "nind = 5", "",
                "AB <abxcd> {00}", "ac bc ad bd --",
                "EF <efxeg> {01}", "eg fg ee ef eg",
                "HK <hkxhk> {01}", "hk kk hh hk hk",
                "LM <lmxll> {0-}", "ll lm ll lm --",
                "LM2 <lmxll> {1-}", "lm ll lm ll lm",
                "NP <nnxnp> {-1}", "np np nn nn np",
                "AB2 <abxcd> {10}", "bc ac bd ad bc", ""),
                Files.readString(loc.toPath()));
    }
}
