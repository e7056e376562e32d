/*
 * Tests for reading pedigree and group files. A written pedigree must read back with the same
 * fields and the same group order. Malformed or missing files must be refused, while a loosely
 * formatted good one must read. Group files must be split into trimmed lines, and an unknown name
 * or a missing file must show an error dialog, which Dialogs closes and captures.
 */
package com.solnotec.tmap.compute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solnotec.tmap.Dialogs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PedigreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected order of the example group file, for both the original and the rewritten pedigree.
     */
    private static final String[] GROUP1 = { "a01", "a02", "a03", "a04", "a05", "a06" };

    /** The file's lines, less comments and blank lines, each split into its fields. */
    private static List<List<String>> fields(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            // The line is trimmed first, so indented comments are dropped too; splitting on runs
            // of spaces or tabs means whitespace differences between the two files are ignored.
            if (!line.isBlank() && !line.trim().startsWith("#"))
                rows.add(List.of(line.trim().split("[ \t]+")));
        }
        return rows;
    }

    private File write(String name, String text) throws Exception {
        // newFile fails if the name already exists in the folder, so each call within one test
        // needs a distinct name.
        File file = tmp.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void writtenPedigreeReadsBackTheSame() throws Exception {
        File original = new File("examples/family.ped");
        Pedigree ped = new Pedigree(original.getPath());
        File written = tmp.newFile("out.ped");
        // Comparing split fields rather than bytes lets the writer change spacing and drop
        // comments and blank lines.
        ped.writePed(written);
        assertEquals(fields(original), fields(written));

        Pedigree back = new Pedigree(written.getPath());
        String group = new File("examples/group1.txt").getPath();
        assertArrayEquals(GROUP1, back.getOrder(group));
        assertArrayEquals(ped.getOrder(group), back.getOrder(group));
    }

    @Test
    public void unreadableOrMalformedPedigreesAreRefused() throws Exception {
        // Header and two founders that the bad cases share; each case adds lines after it, except
        // the no-markers case, which replaces it.
        String head = "id mother father M1 M2\nmum 0 0 a/b c/c\ndad 0 0 a/a c/d\n";
        String[] bad = {
            head + "kid mum dad a/a\n",                          // a field missing
            head + "kid mum dad a/a/b c/c\n",                    // bad genotypes
            head + "kid mum dad a/ c/c\n",
            head + "kid mum dad ab c/c\n",
            head + "kid mum stranger a/a c/c\n",                 // unknown parent
            head + "kid mum 0 a/a c/c\n",
            head,                                                // no children
            "id mother father\nmum 0 0\ndad 0 0\nkid mum dad\n", // no markers
            head + "aunt 0 0 a/b c/c\nkid mum dad a/a c/c\n",    // a third founder
            head + "kid mum dad a/a c/c\nkid2 kid dad a/a c/c\n", // not one full-sib family
        };
        List<String> accepted = new ArrayList<>();
        // Collects every text the constructor accepts, so one failure lists all of them instead of
        // stopping at the first.
        for (int i = 0; i < bad.length; i++) {
            try {
                new Pedigree(write("bad" + i + ".ped", bad[i]).getPath());
                accepted.add(bad[i]);
            } catch (Exception e) {
                // Refused, as it should be.
            }
        }
        assertEquals(List.of(), accepted);
        try {
            new Pedigree(new File(tmp.getRoot(), "missing.ped").getPath());
            fail("a missing file was read");
        } catch (Exception e) {
            // The exact message is checked, not just that an exception was thrown.
            assertEquals("Couldn't read pedigree file.", e.getMessage());
        }
        // A good one reads, with comments, blank lines, tabs and missing genotypes.
        new Pedigree(write("good.ped", "# family\n\n" + head.replace(' ', '\t') +
                                       "kid mum dad - c/c\n").getPath());
    }

    @Test
    public void groupFileRules() throws Exception {
        Pedigree ped = new Pedigree("examples/family.ped");
        // The expected result keeps the file's order and trims spaces, tabs and the carriage
        // return, so the blank lines and the CRLF ending add no entries.
        File spaced = write("spaced.txt", "\n  a03 \t\n\nb01\r\na01\n");
        assertArrayEquals(new String[] { "a03", "b01", "a01" }, ped.getOrder(spaced.getPath()));
        assertArrayEquals(new String[0], ped.getOrder(write("empty.txt", "").getPath()));

        File unknown = write("unknown.txt", "a01\nzz9\n");
        // An array so the lambda can store the result; the test expects it to stay null when the
        // dialog is shown.
        String[][] order = new String[1][];
        // getOrder blocks on a modal dialog here, so it runs inside closeMessageOf, which closes
        // the dialog and returns its text.
        String message = Dialogs.closeMessageOf(() -> order[0] = ped.getOrder(unknown.getPath()));
        assertNull(order[0]);
        assertEquals("Couldn't read linkage group file", message);
        String missing = new File(tmp.getRoot(), "none.txt").getPath();
        assertEquals("Couldn't read linkage group file",
                     Dialogs.closeMessageOf(() -> order[0] = ped.getOrder(missing)));
    }
}
