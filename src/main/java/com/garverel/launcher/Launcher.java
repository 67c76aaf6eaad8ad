/*
 * Keeps a local copy of a remote jar up to date and then runs it. After setting up a log file, it
 * may rename the Linux window class and install a prompting proxy authenticator when the first
 * proxy chosen for the remote URL is not direct. It then compares the MD5 of the local copy with a
 * ".md5" file stored beside the remote jar. When the two differ, the jar is downloaded to a
 * ".part" file and moved over the local copy, and the resulting jar is handed to JarRunner with no
 * arguments.
 */
package com.garverel.launcher;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.UIManager;

public class Launcher {

    /**
     * The digits are lowercase; the remote hash may still be uppercase because update compares
     * with equalsIgnoreCase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final Logger log = Logger.getLogger("com.garverel.launcher");

    public static void main(String[] args) throws Exception {
        
        try {
            // With false, the log file in the working directory is overwritten at each start
            // instead of appended to.
            Handler handler = new FileHandler("launcher.log", false);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.FINEST);
            log.setLevel(Level.FINEST);
            log.addHandler(handler);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        log.info(System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
        
        if (args == null || args.length < 1) {
            log.warning("No remote jar specified");
            return;
        }
        
        if (System.getProperty("wmclass") != null
                && System.getProperty("os.name").toLowerCase().contains("linux")) {
            log.info("Modification de WM_CLASS: " + System.getProperty("wmclass"));
            try {
                // Modifie le nom de classe de fenêtre sous Linux
                Toolkit xToolkit = Toolkit.getDefaultToolkit();
                // This reaches a private field of the toolkit implementation by reflection. Any
                // failure, such as a toolkit without this field, is only logged and the launch
                // goes on.
                Field awtAppClassNameField =
                        xToolkit.getClass().getDeclaredField("awtAppClassName");
                awtAppClassNameField.setAccessible(true);
                awtAppClassNameField.set(xToolkit, System.getProperty("wmclass"));
            } catch (Exception e) {
                log.log(Level.WARNING, "Impossible de configurer WM_CLASS", e);
            }
        }

        if (ProxySelector.getDefault() != null) {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(args[0]));
            if (!proxies.isEmpty() && !Proxy.Type.DIRECT.equals(proxies.get(0).type())) {
                log.info("Proxy d\u00e9tect\u00e9: " + proxies);
                // Clearing this JDK property re-enables Basic authentication for HTTPS tunnelling
                // through a proxy, which the JDK disables by default, so the authenticator's
                // credentials can be sent.
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                Authenticator.setDefault(new ProxyAuthenticator());                
            } else {
                log.info("Pas de proxy d\u00e9tect\u00e9");
            }
        }
        
        // Configure le Look&Feel système
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        
        Launcher launcher = new Launcher();
        launcher.launch(args[0]);
    }

    public void launch(String path) throws Exception {
        log.fine("Lancement de " + path);
        // Only the text after the last '/' is kept, so "app/client.jar" becomes client.jar in the
        // working directory.
        File jar = new File(path.substring(path.lastIndexOf("/") + 1));
        // Mettez à jour le fichier jar si besoin
        update(path, jar);
        // Ouvrir le nouveau fichier jar
        JarFile jarFile = new JarFile(jar);
        
        JarRunner.run(jarFile, new String[0]);
    }

    private void update(String src, File dest) throws IOException, NoSuchAlgorithmException {
        byte[] localHash = digest(dest, MessageDigest.getInstance("md5"));
        log.fine("md5 local: " + toHex(localHash));
        String remoteHash = getRemoteHash(src);
        log.fine("md5 server: " + remoteHash);
        // A missing local file gives a null hash, which never equals the remote one, so the jar is
        // downloaded. A null remote hash, from a failed fetch, keeps the local copy unchanged.
        if (remoteHash != null && !remoteHash.equalsIgnoreCase(toHex(localHash))) {
            log.info("Téléchargement de la mise à jour de " + dest);
            try {
                download(src, dest);
            } catch (IOException e) {
                // Download errors are only logged, so launch goes on with whatever local jar
                // exists.
                log.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    private void download(String src, File dest) throws IOException {
        URLConnection conn = new URL(src).openConnection();
        conn.setConnectTimeout(3_000);
        conn.setReadTimeout(10_000);
        // Télécharge à côté, pour garder la copie locale entière si le transfert échoue
        File part = new File(dest.getPath() + ".part");
        try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
                byte[] buffer = new byte[2048];
                for (int s; (s = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, s);
                }
                out.flush();
            }
        }
        // The move runs only after the whole stream has been copied, so an interrupted transfer
        // leaves the old jar in place; the next download overwrites the leftover .part file.
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private String getRemoteHash(String path) {
        String hash = null;
        try {
            URL url = new URL(path + ".md5");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3_000);
            conn.setReadTimeout(10_000);
            
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Only the first line is read, and it must be exactly the hex digest to compare
                // equal.
                hash = reader.readLine();
            } finally {
                conn.disconnect();
            }

        } catch (IOException e) {
            // Returning null here makes update skip the download.
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return hash;
    }

    private static byte[] digest(File file, MessageDigest digest) throws IOException {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        byte[] buffer = new byte[2048];
        try (InputStream in = new BufferedInputStream(new DigestInputStream(new FileInputStream(file), digest))) {
            // The bytes are thrown away; reading to end of stream through the DigestInputStream is
            // what feeds every byte into the digest.
            while (in.read(buffer) != -1) {}
        }
        return digest.digest();
    }

    private static String toHex(byte[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        // Each byte widens to a signed int, so masking with 0x0F removes the sign bits. For
        // example, byte 0xAB (-85) >> 4 gives -6, and -6 & 0x0F = 10 gives 'a'; then -85 & 0x0F =
        // 11 gives 'b'.
        for (int b : array) {
            buffer.append(HEX[(b >> 4) & 0x0F]);
            buffer.append(HEX[b & 0x0F]);
        }
        return buffer.toString();
    }
}
