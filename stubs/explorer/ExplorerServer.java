/*
 * Stand-in for the "Explorer" services server that ExplorerUploader talks to, run on this machine.
 * HTTPS side (self-signed certificate for localhost, localhost.p12 beside this file):
 *   GET /services/mobile/mobile.asmx/AreYouAwake           -> {"message":"Ok","ftpServer","ftpPath"}
 *   GET /Services/Mobile/Mobile.asmx/ProcessFile?filename= -> {"code","message"}
 * each reply an XML document whose <string> element holds the JSON. ProcessFile reads the named
 * file from the FTP upload folder and accepts it when it is a casebook archive (a zip holding
 * casebook.json): code 0 and a message naming the case; otherwise a non-zero code.
 * FTP side: Apache FtpServer on port 21 (the app connects to the default port), plain FTP or
 * explicit FTPS (AUTH TLS) with the same certificate, one user with the settings below.
 * localhost.p12 was made once with: keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048
 *   -startdate "2000/01/01 00:00:00" -validity 45000 -dname CN=localhost
 *   -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore localhost.p12 -storepass changeit
 * Start: see README ("Explorer server stand-in").
 */
package explorer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExplorerServer {

    /** The stand-in's settings: point the app's server settings at these. */
    public static final String HOST = "localhost";
    public static final int HTTPS_PORT = 8443;
    public static final int FTP_PORT = 21;
    public static final String USER = "explorer";
    public static final String PASSWORD = "casebooks";
    /** Upload folder, under the FTP root, that AreYouAwake names. */
    public static final String FTP_PATH = "incoming";
    /** Key store (PKCS12, alias localhost, SAN dns:localhost, ip:127.0.0.1), relative to the project. */
    public static final String KEYSTORE = "stubs/explorer/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private final File root;
    private HttpsServer https;
    private FtpServer ftp;

    public ExplorerServer(File ftpRoot) {
        this.root = ftpRoot;
    }

    /** The folder that FTP uploads land in. */
    public File uploadFolder() {
        return new File(root, FTP_PATH);
    }

    /** Starts both sides; an HTTPS port of 0 takes a free one (see httpsPort()). */
    public void start(int httpsPort) throws Exception {
        uploadFolder().mkdirs();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/services/mobile/mobile.asmx/AreYouAwake", ex -> reply(ex,
                json("message", "Ok", "ftpServer", HOST, "ftpPath", FTP_PATH)));
        https.createContext("/Services/Mobile/Mobile.asmx/ProcessFile", ex -> reply(ex,
                processFile(query(ex, "filename"))));
        https.start();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(FTP_PORT);
        SslConfigurationFactory tls = new SslConfigurationFactory();
        tls.setKeystoreFile(new File(KEYSTORE));
        tls.setKeystoreType("PKCS12");
        tls.setKeystorePassword(KEYSTORE_PASSWORD);
        listener.setSslConfiguration(tls.createSslConfiguration());
        listener.setImplicitSsl(false);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        if (ftp != null) ftp.stop();
        if (https != null) https.stop(0);
    }

    /** Checks the uploaded file is a casebook archive and names its case. */
    private JSONObject processFile(String filename) {
        File file = filename == null ? null : new File(uploadFolder(), filename);
        if (file == null || !file.isFile()) {
            return json("code", 2, "message", "No uploaded file " + filename);
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("casebook.json");
            if (entry == null) {
                return json("code", 1, "message", filename + " holds no casebook.json");
            }
            String casebook = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            return json("code", 0, "message", "Converted case " + new JSONObject(casebook).optString("name"));
        } catch (Exception e) {
            return json("code", 1, "message", filename + " is not a casebook archive: " + e.getMessage());
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject jo = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return jo;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void reply(HttpExchange ex, JSONObject json) throws java.io.IOException {
        String text = json.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>" + text + "</string>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs both sides until stopped; the FTP root is the first argument (default target/explorer-ftp). */
    public static void main(String[] args) throws Exception {
        ExplorerServer server = new ExplorerServer(new File(args.length > 0 ? args[0] : "target/explorer-ftp"));
        server.start(HTTPS_PORT);
        System.out.println("Explorer stand-in: services_server " + HOST + ":" + server.httpsPort()
                + ", user_id " + USER + ", password " + PASSWORD + ", FTP on port " + FTP_PORT
                + ", uploads in " + server.uploadFolder().getAbsolutePath());
    }
}
