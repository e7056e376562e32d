package com.solnotec.tmap;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Test helper: writes the pedigree file of a simulated full-sib family with a known map. Each
 * group's markers are added in map order; each parent's genotype is given in its true phase.
 */
public class SimulatedFamily {

    private final List<String> names = new ArrayList<>();
    private final List<Integer> groups = new ArrayList<>();
    private final List<double[]> positions = new ArrayList<>();
    private final List<String[][]> parents = new ArrayList<>();

    public SimulatedFamily add(String name, int group, double cmMoth, double cmFath, String moth,
                               String fath) {
        names.add(name);
        groups.add(group);
        positions.add(new double[] { cmMoth, cmFath });
        parents.add(new String[][] { moth.split("/"), fath.split("/") });
        return this;
    }

    public String[] names() {
        return names.toArray(new String[0]);
    }

    /**
     * Writes the family. errors gives, per marker, the chance that a child's allele from the
     * mother is the wrong one; stored names the markers whose mother's ("M"), father's ("F") or
     * both parents' ("MF") alleles are written in repulsion.
     */
    public File write(File file, int children, long seed, Map<String, Double> errors,
                      Map<String, String> stored) throws Exception {
        Random random = new Random(seed);
        try (PrintWriter out = new PrintWriter(file)) {
            out.println("id mother father " + String.join(" ", names));
            for (int p = 0; p < 2; p++) {
                StringBuilder line = new StringBuilder(p == 0 ? "mum 0 0" : "dad 0 0");
                for (int m = 0; m < names.size(); m++) {
                    String[] a = parents.get(m)[p];
                    boolean swap = stored.getOrDefault(names.get(m), "").contains(p == 0 ? "M" : "F");
                    line.append(' ').append(a[swap ? 1 : 0]).append('/').append(a[swap ? 0 : 1]);
                }
                out.println(line);
            }
            for (int c = 0; c < children; c++) {
                int[][] haps = { meiosis(random, 0), meiosis(random, 1) };
                StringBuilder line = new StringBuilder("kid" + c + " mum dad");
                for (int m = 0; m < names.size(); m++) {
                    int hm = haps[0][m];
                    if (random.nextDouble() < errors.getOrDefault(names.get(m), 0.0))
                        hm = 1 - hm;
                    line.append(' ').append(parents.get(m)[0][hm]).append('/')
                        .append(parents.get(m)[1][haps[1][m]]);
                }
                out.println(line);
            }
        }
        return file;
    }

    /** The haplotype that one parent passes at each marker, by Haldane's map function. */
    private int[] meiosis(Random random, int parent) {
        int[] haps = new int[names.size()];
        Map<Integer, Integer> last = new HashMap<>();   // The group's previous marker.
        for (int m = 0; m < haps.length; m++) {
            Integer prev = last.put(groups.get(m), m);
            if (prev == null) {
                haps[m] = random.nextInt(2);
                continue;
            }
            double d = positions.get(m)[parent] - positions.get(prev)[parent];
            double r = 0.5 * (1 - Math.exp(-2 * d / 100));
            haps[m] = random.nextDouble() < r ? 1 - haps[prev] : haps[prev];
        }
        return haps;
    }
}
