package com.solnotec.tmap.compute;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Wraps a native pedigree handle. All work goes through the TmapJni library, which is loaded
 * before any instance can exist.
 */
public class Pedigree {

    /**
     * Native pointer, where 0 means none. It is freed in finalize.
     */
    private long ped;
    private String filename;

    /**
     * Mode codes passed to makeMapNative, so their values must agree with the native side.
     */
    private static final int MAKE_MAP_COMPUTE_DISTS = 0;
    private static final int MAKE_MAP_BUILD = 1;
    private static final int MAKE_MAP_IMPROVE = 2;

    // Try to load the TmapJni library.
    static {
        // firstError keeps only the System.loadLibrary message, and that is what the dialog
        // reports.
        boolean libLoaded = false;   // Not loaded yet.
        String firstError = "";
        try {
            System.loadLibrary("TmapJni");
            libLoaded = true;
        } catch (UnsatisfiedLinkError error) {
            firstError = error.getMessage();
        }
        // Second (and final) try:  Look for the library in the same place as the .jar file.
        if (!libLoaded) {
            // The directory of the .jar file is taken from the java.class.path property.
            String classpath = System.getProperty("java.class.path");
            String[] possibleFilenames = { "TmapJni.dll", "libTmapJni.so" };
            // The group keeps everything before the jar name, including the trailing separator, so
            // a library name can be appended directly. With a single-jar class path such as
            // "lib/tmap.jar", the prefix is "lib/".
            Pattern pattern = Pattern.compile("(.*?)\\w*.jar");
            Matcher matcher = pattern.matcher(classpath);
            if (matcher.matches()) {
                String filePathPrefix = matcher.group(1);
                for (int i = 0; i < possibleFilenames.length; i++) {
                    try {
                        // System.load takes only absolute paths.
                        File library = new File(filePathPrefix + possibleFilenames[i]);
                        System.load(library.getAbsolutePath());
                        libLoaded = true;
                        break;
                    } catch (UnsatisfiedLinkError e) {
                        // Try the next filename.
                    }
                }
            }
        }

        if (!libLoaded) {
            JOptionPane.showMessageDialog(
                    null, "Couldn't find TmapJni library: " + firstError, "No TmapJni library",
                    JOptionPane.ERROR_MESSAGE);
            // No Pedigree can work without the library, so the program ends here.
            System.exit(1);
        }
    }

    public Pedigree(String pedPath) throws Exception {
        ped = readPedigreeFile(pedPath);
        // readPedigreeFile returns 0 on failure.
        if (ped == 0L)  // Special constant for a null pointer.
            throw new Exception("Couldn't read pedigree file.");
        // Kept only for display in dialog titles and labels.
        filename = (new File(pedPath)).getName();  // Chop off everything but the filename.
    }

    /**
     * Releases the native memory on collection. The check keeps a 0 handle from being freed.
     */
    protected void finalize() {
        if (ped != 0L)
            freePed(ped);
    }

    public String getFilename() {
        return filename;
    }

    // Phase the pedigree.  Returns a Swaps object that can be written to a JoinMap worksheet,
    // or null if phasing failed.  Used by Phasing.
    public Swaps phasing() {
        // A 0 result from the native call means phasing failed.
        long swapsNative = phasingNative(ped);
        if (swapsNative != 0L)
            return new Swaps(swapsNative);
        else
            return null;
    }

    // Calculate pairwise lods and distances between markers.
    public TwoPointData compute2Pts() {
        // The rows of lods and dists are left null here, so the native call must supply them.
        int numMarkers = getNumMarkers(ped);
        String[] markers = new String[numMarkers];
        double[][] lods = new double[numMarkers][];
        double[][] dists = new double[numMarkers][];
        compute2PtsNative(ped, markers, lods, dists);
        return new TwoPointData(markers, lods, dists);
    }

    // Build a map with a provided order.  Return a Map object.
    public Map computeMap(String[] orderedMarkers, boolean split) {
        return makeMap(orderedMarkers, split, MAKE_MAP_COMPUTE_DISTS);
    }

    /**
     * On a read failure this shows an error dialog and returns null, and callers only test for
     * null.
     */
    public String[] getOrder(String filename) {
        String[] order = getOrderNative(ped, filename);
        if (order == null) {
            JOptionPane.showMessageDialog(
                                null, "Couldn't read linkage group file", "Linkage group file",
                                JOptionPane.ERROR_MESSAGE);
        }
        return order;
    }

    // Build an order given a fixed group of markers.  Returns a Map object.  Used by BuilderBase.
    public Map build(String[] orderedMarkers, boolean split) {
        return makeMap(orderedMarkers, split, MAKE_MAP_BUILD);
    }

    // Try to improve the order of a group of markers.  Returns a Map object.
    public Map improve(String[] orderedMarkers, boolean split) {
        return makeMap(orderedMarkers, split, MAKE_MAP_IMPROVE);
    }

    public void writePed(File file) {
        writePedNative(ped, file.getAbsolutePath());
    }

    public void writeMap(String[] order, boolean split, File file) {
        writeMapNative(ped, order, split, file.getAbsolutePath());
    }

    // ==========================================================================
    // Private methods to set up map-building calls:
    // ==========================================================================

    // Shared code for computeMap(), build() and improve().
    private Map makeMap(String[] order, boolean split, int mode) {
        Map map;
        // With n markers there are n-1 gaps, so the distance arrays are one shorter than the error
        // arrays; for example, 4 markers give 3 distances and 4 errors. An empty order skips the
        // native call and yields an empty map.
        if (order.length > 0) {
            double[] distMoth = new double[order.length - 1];
            double[] distFath = new double[order.length - 1];
            double[] errorMoth = new double[order.length];
            double[] errorFath = new double[order.length];

            // If we're building or improving a map, run the JNI at low priority.
            Thread thisThread = Thread.currentThread();
            // Build and improve run at minimum priority, while computing distances keeps the
            // original priority. The priority is restored after buildMap.
            int originalPriority = thisThread.getPriority();
            if (mode != MAKE_MAP_COMPUTE_DISTS)
                thisThread.setPriority(Thread.MIN_PRIORITY);

            makeMapNative(ped, order, split, distMoth, distFath, errorMoth, errorFath, mode);

            map = buildMap(order, distMoth, distFath, errorMoth, errorFath);

            if (mode != MAKE_MAP_COMPUTE_DISTS)
                thisThread.setPriority(originalPriority);
        }
        else {
            MarkerPosition[] emptyMap = { };
            map = new Map(emptyMap);
        }
        return map;
    }

    // Build a Map out of the information generated by the JNI.
    private Map buildMap(String[] order, double[] distMoth, double[] distFath, double[] errorMoth,
                         double[] errorFath) {
        // Positions are running sums of the gaps, starting at 0. For example, distMoth {2, 5}
        // gives maternal positions 0, 2, 7.
        MarkerPosition[] markers = new MarkerPosition[order.length];
        double positionMoth = 0;
        double positionFath = 0;
        for (int i = 0; i < order.length; i++) {
            double nextDistMoth, nextDistFath;
            if (i < order.length - 1) {
                nextDistMoth = distMoth[i];
                nextDistFath = distFath[i];
            }
            else  // No distance to go on the last marker.
                nextDistMoth = nextDistFath = 0;

            markers[i] = new MarkerPosition(order[i], positionMoth, positionFath, errorMoth[i],
                                            errorFath[i]);

            positionMoth += nextDistMoth;
            positionFath += nextDistFath;
        }
        return new Map(markers);
    }

    // ==========================================================================

    // Constructor and finalize() functions:
    private native long readPedigreeFile(String pedfileName);

    private native void freePed(long pedigree);

    private native int getNumMarkers(long pedigree);

    // JNI methods:
    private native long phasingNative(long pedigree);

    private native void compute2PtsNative(long pedigree, String[] markers,
                                          double[][] lods, double[][] dists);

    private native void writePedNative(long pedigree, String pedPath);

    private native String[] getOrderNative(long pedigree, String markerPath);

    private native void writeMapNative(long pedigree, String[] markers, boolean split,
                                       String mapPath);

    private native void makeMapNative(long pedigree, String[] markers, boolean split,
                                      double[] distMoth, double[] distFath,
                                      double[] errorMoth, double[] errorFath,
                                      int whichNativeMethod);

    private native void writeJoinMapFileNative(long pedigree, long swapsPtr, String joinPath);

    private native void freeSwaps(long firstSwap);


    /**
     * Inner class, so writeJoinMapFile can pass the enclosing pedigree's handle along with its
     * own.
     */
    public class Swaps {

        private long swapsPtr;


        private Swaps(long swapsPtr) {
            this.swapsPtr = swapsPtr;
        }


        // We'll need to cleanup the swap array.
        protected void finalize() {
            // Frees the native swap list once this object is collected.
            freeSwaps(swapsPtr);
        }


        public void writeJoinMapFile(File file) {
            writeJoinMapFileNative(ped, swapsPtr, file.getAbsolutePath());
        }
    }
}
