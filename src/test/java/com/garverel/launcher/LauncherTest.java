/*
 * Tests the launcher in-process against local HttpServer instances that serve an application jar
 * and its MD5 from the shared files map, then read the app.ran system property that the compiled
 * app sets to see which version ran. Each launch test compiles a tiny app with the system Java
 * compiler, publishes it and calls Launcher.main. State shared between tests includes files,
 * requests, system properties and working-directory files such as app.jar, lib/greeter.jar,
 * launcher.log and runner.jar. Other tests drive JarRunner, proxy credential dialogs and the
 * PasswordAuthenticationPanel preview by finding Swing dialogs from another thread.
 */
package com.garverel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Any test that runs longer than 60 seconds fails, which bounds the endless polling loops in
 * dialog() and in the proxy test's user thread.
 */
@Timeout(60)
class LauncherTest {

    /**
     * Maps a request path such as "/app.jar" or "/app.jar.md5" to the body that serve returns;
     * publish overwrites it, and server handler threads read it concurrently.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Paths seen by serve, in arrival order; only serve appends, so requests answered by the
     * proxy's own forwarding are not recorded.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void clean() throws IOException {
        // Deleting app.jar makes every test start without a local copy, while lib/greeter.jar is
        // kept and written only once by application.
        requests.clear();
        System.clearProperty("app.ran");
        Files.deleteIfExists(Paths.get("app.jar"));
    }

    @Test
    void launchKeepsTheJarUpToDate() throws Exception {
        HttpServer server = server(LauncherTest::serve);
        String url = url(server);
        publish(application("v1"));
        launch(url);
        assertEquals("hello v1 ", System.getProperty("app.ran"));
        launch(url);
        publish(application("v2"));
        launch(url);
        assertEquals("hello v2 ", System.getProperty("app.ran"));
        // Expected traffic: the first launch has no local copy and fetches the MD5 then the jar;
        // the second fetches only the MD5 because it matches the local copy; after v2 is published
        // the MD5 differs, so the jar is fetched again.
        assertEquals(List.of("/app.jar.md5", "/app.jar", "/app.jar.md5", "/app.jar.md5", "/app.jar"), requests);

        // Téléchargement coupé : la copie locale reste entière et se lance
        publish(application("v3"));
        // Sends a 200 with unknown length, writes the first 100 bytes of the v3 jar, then throws
        // so the body ends early; MD5 requests still go through serve and report v3.
        HttpServer cut = server(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".jar")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(files.get("/app.jar"), 0, 100);
                exchange.getResponseBody().flush();
                throw new IOException("coupure");
            }
            serve(exchange);
        });
        // Cleared so the next assertion proves this launch really ran the app, rather than seeing
        // v2's leftover value.
        System.clearProperty("app.ran");
        launch(url(cut));
        cut.stop(0);
        // The truncated v3 download must not replace the local file: v2 still runs.
        assertEquals("hello v2 ", System.getProperty("app.ran"));

        // Serveur arrêté : la copie locale est lancée
        server.stop(0);
        System.clearProperty("app.ran");
        // The URL now points at a stopped server, and the test expects the local v2 copy to run
        // anyway.
        launch(url);
        assertEquals("hello v2 ", System.getProperty("app.ran"));
    }

    @Test
    void launchWithoutArgumentRunsNothing() throws Exception {
        // With no arguments the test expects a message in launcher.log and no app run.
        launch();
        assertTrue(new String(Files.readAllBytes(Paths.get("launcher.log"))).contains("No remote jar specified"));
        assertNull(System.getProperty("app.ran"));
    }

    @Test
    void wmclassNamesTheWindows() throws Exception {
        HttpServer server = server(LauncherTest::serve);
        publish(application("v1"));
        System.setProperty("wmclass", "MyApp");
        try {
            launch(url(server));
        } finally {
            System.clearProperty("wmclass");
            server.stop(0);
        }
        // getDeclaredField searches only the toolkit's own class, so this check needs a toolkit
        // class that declares awtAppClassName.
        Field field = Toolkit.getDefaultToolkit().getClass().getDeclaredField("awtAppClassName");
        field.setAccessible(true);
        assertEquals("MyApp", field.get(null));
    }

    @Test
    void proxyCredentialsAreAskedOnce() throws Exception {
        HttpServer server = server(LauncherTest::serve);
        // Basic scheme: Base64 of "user:password".
        String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes());
        List<String> received = new CopyOnWriteArrayList<>();
        // The proxy records "path header" for each request, answers 407 with a Proxy-Authenticate
        // challenge when the header is missing or wrong, and otherwise fetches the absolute
        // request URI directly and relays the body.
        HttpServer proxy = server(exchange -> {
            String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            received.add(exchange.getRequestURI().getPath() + " " + credentials);
            if (!expected.equals(credentials)) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            try (InputStream in = exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY).getInputStream()) {
                respond(exchange, in.readAllBytes());
            }
        });
        publish(application("v1"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");

        // L'utilisateur remplit chaque boîte de dialogue et tape ENTRÉE dans le mot de passe
        AtomicInteger asked = new AtomicInteger();
        // Simulated user: waits for each shown dialog, counts it, fills both fields on the event
        // thread, presses ENTER in the password field, then waits for the dialog to close; an
        // interrupt during sleep ends the loop.
        Thread user = new Thread(() -> {
            try {
                for (;;) {
                    JDialog dialog = dialog();
                    asked.incrementAndGet();
                    SwingUtilities.invokeAndWait(() -> {
                        find(dialog, JTextField.class).setText("alice");
                        JPasswordField password = find(dialog, JPasswordField.class);
                        password.setText("secret");
                        password.dispatchEvent(new KeyEvent(password, KeyEvent.KEY_PRESSED,
                                System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
                    });
                    while (dialog.isShowing()) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // fin du test
            }
        });
        user.start();
        try {
            launch(url(server));
        } finally {
            // Interrupting ends the user thread; the default Authenticator and proxy properties
            // are reset so later tests connect directly.
            user.interrupt();
            Authenticator.setDefault(null);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            proxy.stop(0);
            server.stop(0);
        }
        // One dialog for the whole launch means the credentials were reused for both the MD5 and
        // the jar requests, and the last proxied request carried them.
        assertEquals(1, asked.get());
        assertEquals("/app.jar " + expected, received.get(received.size() - 1));
        assertEquals("hello v1 ", System.getProperty("app.ran"));
    }

    @Test
    void jarRunnerRunsTheMainClassWithItsArguments() throws Exception {
        // application also writes lib/greeter.jar, which the runner.jar Class-Path points to
        // relative to the working directory.
        Files.write(Paths.get("runner.jar"), application("v3"));
        Thread.currentThread().setContextClassLoader(LauncherTest.class.getClassLoader());
        JarRunner.main(new String[] {"runner.jar", "x"});
        // "hello v3 runner.jar x" shows App.main receives the jar path as well as "x".
        assertEquals("hello v3 runner.jar x", System.getProperty("app.ran"));

        // Sans Main-Class : rien n'est lancé
        System.clearProperty("app.ran");
        // lib/greeter.jar has no Main-Class in its manifest, so nothing is expected to run.
        JarRunner.main(new String[] {"lib/greeter.jar"});
        assertNull(System.getProperty("app.ran"));
    }

    @Test
    void previewPrintsTheChosenOption() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PasswordAuthenticationPanel.main(new String[0]);
            // Clicks the first JButton found depth-first in the shown dialog, then polls up to 100
            // × 50 ms = 5 s for the printed line.
            JButton button = find(dialog(), JButton.class);
            SwingUtilities.invokeAndWait(button::doClick);
            for (int i = 0; i < 100 && !out.toString().contains("result:"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("result: Connexion"), out.toString());
    }

    /** Lance comme un nouveau processus : le chargeur de contexte laissé par JarRunner.run est oublié. */
    static void launch(String... args) throws Exception {
        Thread.currentThread().setContextClassLoader(LauncherTest.class.getClassLoader());
        Launcher.main(args);
    }

    /** Compile app.App (hors du class path des tests) et lib.Greeter ; écrit lib/greeter.jar et rend le jar de app.App. */
    static byte[] application(String version) throws Exception {
        // Without -d, javac writes each .class beside its source, so App.class lands in dir/app
        // and Greeter.class in dir/lib.
        Path dir = Files.createTempDirectory("app");
        Path app = Files.createDirectories(dir.resolve("app")).resolve("App.java");
        // The app stores greet() + " version " + joined args; with no arguments "v1" gives "hello
        // v1 " with a trailing space.
        Files.write(app, ("package app; public class App { public static void main(String[] args) {"
                + " System.setProperty(\"app.ran\", lib.Greeter.greet() + \" " + version
                + " \" + String.join(\" \", args)); } }").getBytes());
        Path greeter = Files.createDirectories(dir.resolve("lib")).resolve("Greeter.java");
        Files.write(greeter, "package lib; public class Greeter { public static String greet() { return \"hello\"; } }".getBytes());
        // The compiler's run returns 0 only on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, app.toString(), greeter.toString()));
        // Greeter never changes, so the first written lib/greeter.jar is reused for every version.
        if (!Files.exists(Paths.get("lib/greeter.jar"))) {
            Files.createDirectories(Paths.get("lib"));
            Files.write(Paths.get("lib/greeter.jar"), jar("", dir, "lib/Greeter.class"));
        }
        return jar("Main-Class: app.App\nClass-Path: lib/greeter.jar\n", dir, "app/App.class");
    }

    static byte[] jar(String attributes, Path dir, String entry) throws IOException {
        // The manifest is parsed from text, so attributes must be empty or newline-terminated
        // header lines; the single entry is named by its path relative to dir.
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + attributes).getBytes()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(dir.resolve(entry)));
        }
        return bytes.toByteArray();
    }

    static void publish(byte[] jar) throws Exception {
        files.put("/app.jar", jar);
        // BigInteger(1, …) makes the digest positive, and %032x pads it to 32 lowercase hex
        // digits, keeping leading zero bytes, followed by the platform line separator.
        files.put("/app.jar.md5", String.format("%032x%n",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(jar))).getBytes());
    }

    static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 picks a free port and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // Only the jar URL is built; the expected requests show the MD5 fetched from the same path
        // plus ".md5".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.jar";
    }

    static void serve(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        respond(exchange, files.get(exchange.getRequestURI().getPath()));
    }

    static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // A fixed Content-Length of body.length is sent; close ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Attend la boîte de dialogue affichée. */
    static JDialog dialog() throws InterruptedException {
        for (;;) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search in component order: each component is tested before its children, and
     * null is returned when nothing matches.
     */
    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
