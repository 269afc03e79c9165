/*
 * Tests the bundle recorder by building small jars with chosen manifest headers in a temporary
 * folder, pointing the recorder's private bundlesDir field at it and running execute. The written
 * bundleRegistry.json must list exactly the jars that have both a name and a version, including
 * those in subfolders. When the folder does not exist, nothing may be created.
 */
package com.pelverix.maven.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleDataRecorderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void recordsJarsWithNameAndVersionInAllSubfolders() throws Exception {
        File dir = temp.getRoot();
        jar(new File(temp.newFolder("nested"), "full.jar"), "Bundle-Name", "Full",
                "Bundle-Version", "1.2.0", "Bundle-Category", "tools", "Bnd-LastModified", "1700000000000");
        jar(new File(dir, "plain.jar"), "Bundle-Name", "Plain", "Bundle-Version", "0.1");
        // No Bundle-Name here, so this jar must not appear in the output, and the non-jar file
        // below must not stop the run.
        jar(new File(dir, "unnamed.jar"), "Bundle-Version", "2.0");
        Files.write(new File(dir, "broken.jar").toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));

        run(dir);

        String json = new String(Files.readAllBytes(new File(dir, "bundleRegistry.json").toPath()),
                StandardCharsets.UTF_8);
        // Both arrays are compared as sets, so the order in which the recorder walks files does
        // not matter.
        Set<JsonElement> written = new HashSet<>();
        JsonParser.parseString(json).getAsJsonArray().forEach(written::add);
        Set<JsonElement> expected = new HashSet<>();
        // Plain has no category or lastModified keys because they stay null.
        JsonParser.parseString("[{\"name\":\"Full\",\"version\":\"1.2.0\",\"category\":\"tools\","
                + "\"lastModified\":\"1700000000000\"},{\"name\":\"Plain\",\"version\":\"0.1\"}]")
                .getAsJsonArray().forEach(expected::add);
        assertEquals(expected, written);
    }

    @Test
    public void missingFolderWritesNothing() throws Exception {
        File dir = new File(temp.getRoot(), "absent");
        run(dir);
        assertFalse(dir.exists());
    }

    private static void run(File bundlesDir) throws Exception {
        BundleDataRecorder recorder = new BundleDataRecorder();
        // The field is private, so it is set by reflection before execute runs.
        Field field = BundleDataRecorder.class.getDeclaredField("bundlesDir");
        field.setAccessible(true);
        field.set(recorder, bundlesDir);
        recorder.execute();
    }

    private static void jar(File file, String... headers) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Headers come as name-value pairs; an odd count would throw on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
        }
        // Closing with no entries leaves a jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }
}
