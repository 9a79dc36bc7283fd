/*
 * Starts an embedded HTTP server that returns one fixed CSV body for every path, and an SFTP
 * server rooted in a temp directory. Tests then run the mediator through a map-backed
 * MessageContext and compare the uploaded files with that body. The handler for "/late" runs a
 * second, nested mediation of "report" on the same static mediator before it answers. The tests
 * share both servers and the temp root.
 */
package com.miverex.canvas.tutortrac;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.synapse.MessageContext;
import org.junit.*;

public class SftpCopyTest {
    /**
     * Served for every request path, so each uploaded file must equal these bytes.
     */
    static final byte[] CSV = "id,name\n1,Ada\n".getBytes();
    static Path root;
    static String url;
    static SshServer sshd;
    static TutorTracFileFTP mediator = new TutorTracFileFTP();

    @BeforeClass
    public static void startHosts() throws Exception {
        Path home = Files.createTempDirectory("home");
        root = Files.createTempDirectory("sftp");
        Files.createDirectories(root.resolve("in"));
        // Port 0 takes a free port; the real port is read back into url afterwards.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            // This runs on an HTTP worker thread while the outer mediation is still waiting for
            // the "/late" response.
            if (ex.getRequestURI().getPath().equals("/late")) mediate("report", "PASSWORD_PLACEHOLDER");
            ex.sendResponseHeaders(200, CSV.length);
            ex.getResponseBody().write(CSV);
            ex.close();
        });
        // A pool is needed so the nested "/report" request can be served while the "/late"
        // exchange is still open; the default dispatcher would handle them one at a time.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        url = "http://localhost:" + http.getAddress().getPort() + "/";
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        // The mediator's properties give a host but no port, so the server sits on the standard
        // SSH port.
        sshd.setPort(22);
        sshd.setKeyPairProvider(keys);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Maps the SFTP root onto root, so filePath "in" lands in root/in.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setPasswordAuthenticator((user, pass, s) -> "sftp-user".equals(user) && "PASSWORD_PLACEHOLDER".equals(pass));
        sshd.start();
        Files.createDirectories(home.resolve(".ssh"));
        // Pins the generated host key for "localhost" in a known_hosts file under the temp home.
        Files.write(home.resolve(".ssh/known_hosts"),
                ("localhost " + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic())).getBytes());
        System.setProperty("user.home", home.toString());
    }

    static Map<String, Object> mediate(String filename, String password) {
        Map<String, Object> props = new HashMap<>();
        props.put("httpendpointurl", url + filename);
        props.put("filename", filename);
        props.put("host", "localhost");
        props.put("usernm", "sftp-user");
        props.put("Password", password);
        props.put("filePath", "in");
        // Only getProperty and setProperty are backed by props; every other method returns null.
        MessageContext context = (MessageContext) Proxy.newProxyInstance(MessageContext.class.getClassLoader(),
                new Class<?>[] {MessageContext.class}, (p, m, a) -> m.getName().equals("getProperty")
                        ? props.get(a[0]) : m.getName().equals("setProperty") ? props.put((String) a[0], a[1]) : null);
        // The mediation must return true even with a wrong password, where failure shows only as a
        // missing response property.
        assertTrue(mediator.mediate(context));
        return props;
    }

    @Test
    public void mediatorUploadsTheDownloadAsCsv() throws Exception {
        // the HTTP server mediates "report" on the same mediator before it answers "late"
        assertEquals("SUCCESS", mediate("late", "PASSWORD_PLACEHOLDER").get("ClassMediatorResponse"));
        assertArrayEquals(CSV, Files.readAllBytes(root.resolve("in/late.csv")));
        // Polls for up to 50 × 100 ms = 5 s for the SFTP sessions to close.
        for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) Thread.sleep(100);
        assertTrue(sshd.getActiveSessions().isEmpty());
    }

    @Test
    public void mediatorWithWrongPasswordUploadsNothing() throws Exception {
        // report.csv may be left over from the nested upload in the first test.
        Files.deleteIfExists(root.resolve("in/report.csv"));
        assertNull(mediate("report", "wrong").get("ClassMediatorResponse"));
        assertFalse(Files.exists(root.resolve("in/report.csv")));
    }

    @Test
    public void appUploadsMyFileToTheRoot() throws Exception {
        System.setProperty("sftp.host", "localhost");
        System.setProperty("download.url", url);
        App.main(new String[0]);
        assertArrayEquals(CSV, Files.readAllBytes(root.resolve("myFile.txt")));
    }
}
