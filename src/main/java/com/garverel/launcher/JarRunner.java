/*
 * Runs a jar's entry point inside the current JVM. The manifest's Main-Class names the class to
 * start, and its Class-Path entries become a parent class loader. The jar itself is loaded on top
 * of that parent, and the class's static main(String[]) is then called by reflection.
 */
package com.garverel.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarRunner {

    private static final Logger log = Logger.getLogger("com.garverel.launcher");
    
    public static void main(String[] args) throws Exception {
        if (args == null || args.length < 1) {
            System.out.println("No jar file specified");
            return;
        }
        run(new JarFile(args[0]), args);
    }

    public static void run(JarFile jar, String[] args) throws Exception {
        Manifest manifest = jar.getManifest();
        String mainclass = getMainClass(manifest);
        if (mainclass == null) {
            log.warning("No Main-Class attribute in the manifest");
            return;
        }
        // The parent loader is built before the context loader is replaced on the next line, so
        // Class-Path entries delegate to the caller's previous context loader.
        ClassLoader loader = new URLClassLoader(
                new URL[] { new File(jar.getName()).toURI().toURL() }, getClassLoader(manifest));
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> cls = loader.loadClass(mainclass);
        // Wrapping args in an Object[] passes the array as main's single parameter rather than
        // spreading it as varargs; from main the launched program also receives the jar path as
        // args[0].
        cls.getMethod("main", args.getClass()).invoke(null, new Object[] { args });
    }

    public static ClassLoader getClassLoader(Manifest manifest) {
        String path = manifest.getMainAttributes().getValue("Class-Path");
        if (path == null) {
            log.warning("No Class-Path attribute in the manifest");
            // Without Class-Path, the jar's own loader sits directly on the loader that loaded
            // this class.
            return JarRunner.class.getClassLoader();
        }
        // Entries are resolved as files relative to the working directory; for example "lib/a.jar
        // lib/b.jar" yields two URLs.
        String[] elements = path.split(" ");
        URL[] urls = new URL[elements.length];
        for (int i = 0; i < elements.length; i++) {
            String pathelement = elements[i];
            try {
                urls[i] = new File(pathelement).toURI().toURL();
            }
            catch (MalformedURLException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
    }

    public static String getMainClass(Manifest manifest) {
        return manifest.getMainAttributes().getValue("Main-Class");
    }
}
