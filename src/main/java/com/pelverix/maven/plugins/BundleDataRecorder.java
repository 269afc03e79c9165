/*
 * Maven goal, bound to the install phase, that walks a configured directory tree for jar files,
 * reads bundle headers from each manifest, and writes the collected entries as JSON to
 * bundleRegistry.json in that same directory. execute checks that the directory exists before
 * scanning; if it does not, it logs an error and returns without failing the build. A jar that
 * cannot be read is logged and skipped, while a failure writing the output aborts the goal with
 * MojoExecutionException.
 */
package com.pelverix.maven.plugins;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.pelverix.osgi.bundle.BundleInfo;
import com.pelverix.osgi.bundle.BundleInfoParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.StringUtils;

@Mojo(name = "build", defaultPhase = LifecyclePhase.INSTALL)
public class BundleDataRecorder extends AbstractMojo {

    /**
     * Both the root of the scan and the location of the output file.
     */
    @Parameter(property = "bundlesDir", required = true)
    private File bundlesDir;

    public void execute() throws MojoExecutionException {
        // An unset value fails here with NullPointerException rather than MojoExecutionException.
        Preconditions.checkNotNull(bundlesDir);
        if (checkTargetDirExist()) {
            writeBundleRegistryFile();
        } else {
            getLog().error("Bundles Directory specified does not exist." + bundlesDir.getAbsolutePath());
        }
    }

    private boolean checkTargetDirExist() {
        getLog().info(bundlesDir.getAbsolutePath());
        return bundlesDir.exists();
    }

    private void writeBundleRegistryFile() throws MojoExecutionException {
        getLog().info("writing bundle registry file");
        List<BundleInfo> bundleInfoList = new ArrayList<>();
        // Pre-order traversal descends into subdirectories, so jars at any depth are included; the
        // suffix test is case-sensitive, so a name ending in ".JAR" is ignored.
        for (File f : Files.fileTreeTraverser().preOrderTraversal(bundlesDir)) {
            if (f.getName().endsWith(".jar")) {
                try (JarFile jarFile = new JarFile(f)) {
                    Manifest manifest = jarFile.getManifest();
                    // jars without a manifest are skipped
                    Attributes mainAttributes = manifest != null ? manifest.getMainAttributes() : null;
                    if (mainAttributes != null) {
                        // Empty defaults let the isNotBlank checks below treat a missing header
                        // the same as a blank one.
                        String bundleName = "";
                        String bundleVersion = "";
                        String bundleCategory = "";
                        String bundleLastModified = "";
                        // Every main attribute is visited; header names are compared exactly, so
                        // differently cased names do not match.
                        Iterator it = mainAttributes.keySet().iterator();
                        while (it.hasNext()) {
                             Attributes.Name key = (Attributes.Name)it.next();
                             String keyword = key.toString();
                             if (keyword.equals("Bundle-Name")) {
                                bundleName = (String)mainAttributes.get(key);
                             }
                             if (keyword.equals("Bundle-Version")) {
                                bundleVersion = (String)mainAttributes.get(key);
                             }
                             if (keyword.equals("Bundle-Category")) {
                                bundleCategory = (String)mainAttributes.get(key); 
                             }
                             if (keyword.equals("Bnd-LastModified")) {
                                bundleLastModified = (String)mainAttributes.get(key); 
                            }
                        }
                        // Name and version are both required, so a plain library jar with neither
                        // header adds nothing to the registry.
                        if (StringUtils.isNotBlank(bundleName) && StringUtils.isNotBlank(bundleVersion)) {
                            BundleInfo bundleInfo = new BundleInfo(bundleName, bundleVersion);
                            if (StringUtils.isNotBlank(bundleCategory)) {
                                bundleInfo.setCategory(bundleCategory);
                            }
                            if (StringUtils.isNotBlank(bundleLastModified)) {
                                bundleInfo.setLastModified(bundleLastModified);
                            }
                            bundleInfoList.add(bundleInfo);
                        }
                    }
                    
                } catch (IOException ex) {
                    // Only the file name is logged and the scan continues, so one bad jar does not
                    // stop the registry from being written.
                    getLog().error("Error reading jar file: " + f.getName());
                }
            }
        }
        try {
            // The whole list is written in one call, replacing any earlier registry; an empty list
            // still produces a file.
            Files.write(BundleInfoParser.toJson(bundleInfoList), new File(bundlesDir, "bundleRegistry.json"), Charsets.UTF_8);

        } catch (IOException e) {
            throw new MojoExecutionException("Error writing file to target directory", e);
        }
    }
}
