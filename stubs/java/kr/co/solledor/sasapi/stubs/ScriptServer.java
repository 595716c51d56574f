// Stand-in for the script server: serves the module scripts of a folder to ScriptManager over TCP.
package kr.co.solledor.sasapi.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

import kr.co.solledor.sasapi.crypt.customcipher.AESCipher;
import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.GZip;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Script server stand-in, on 127.0.0.1 only.
 * <p>
 * Folder layout: the script named "a/b" is the UTF-8 file {@code <folder>/a/b.js}; names that leave
 * the folder are not found. A script's version is the CRC32 of its text as 10 decimal digits, so a
 * changed file gives a new version. "a+b" is the scripts joined (the CRC32 of the joined text).
 * "sas/SASKey" is no file: it is the Base64 text of a JKS keystore (RSA key and self-signed
 * certificate for localhost) under the password HttpListener decodes, made once per server.
 * <p>
 * Protocol: each message is its length as 6 decimal digits, then the body, whose first 2 bytes are
 * the interface version. Result codes: 0000 new script (sent with version and text), 0001 the
 * client's version is current, 9999 no such script.
 * <ul>
 * <li>"01": request "01" + gzip(AppName(20) + Device(1) + client version(10) + name), one message per
 * script, several on one connection; reply "01" + gzip(code + version(10) + text).</li>
 * <li>"02": request "02" + salt(20) + AES(gzip(JSON PlatformName, AppName, ScriptName, ScriptVersion)),
 * key the first 16 bytes of SHA-256(salt), IV the first 16 hex digits of the key; reply "02" + salt +
 * AES(gzip(JSON ResultCode, ScriptVersion, Script)) under the request's salt.</li>
 * </ul>
 * Start: {@code mvn -q -o test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=kr.co.solledor.sasapi.stubs.ScriptServer -Dexec.args="stubs/modules 9000"},
 * then run the client with {@code -Ddevel.mode=true -Dlocal.ip=127.0.0.1:9000}.
 */
public class ScriptServer {
    private static final String KEY_NAME = "sas/SASKey";
    private final File folder;
    private final ServerSocket server;
    private String keyStoreText;
    private Thread acceptor;

    /** Binds 127.0.0.1:port at once (0 takes a free port); start() begins serving. */
    public ScriptServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    if (server.isClosed()) {
                        s.close();    // accepted while stop() was closing
                        break;
                    }
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        }, "ScriptServer");
        acceptor.start();
    }

    /** Closes the port; a connection made after this returns is refused or dropped. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        if (acceptor != null) {
            acceptor.join();
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            socket.setSoTimeout(30000);
            byte[] message;
            while ((message = read(in)) != null) {
                byte[] reply = answer(message);
                out.write(String.format("%06d", reply.length).getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            System.err.println("ScriptServer: " + e);
        }
    }

    /** One framed message, or null at the end of the stream. */
    private static byte[] read(InputStream in) throws IOException {
        byte[] length = in.readNBytes(6);
        if (length.length == 0) {
            return null;
        }
        if (length.length < 6) {
            throw new EOFException("short length field");
        }
        int n = Integer.parseInt(new String(length, StandardCharsets.US_ASCII));
        byte[] message = in.readNBytes(n);
        if (message.length < n) {
            throw new EOFException("short message");
        }
        return message;
    }

    @SuppressWarnings("unchecked")
    private byte[] answer(byte[] message) throws Exception {
        String version = new String(message, 0, 2, StandardCharsets.US_ASCII);
        if ("01".equals(version)) {
            byte[] body = GZip.unzip(message, 2, message.length - 2);
            String clientVersion = new String(body, 21, 10);
            String name = new String(body, 31, body.length - 31);
            String[] found = find(name);
            String code = code(found, clientVersion);
            log(version, name, code);
            String reply = "9999".equals(code) ? code : code + found[0] + ("0000".equals(code) ? found[1] : "");
            return join("01".getBytes(), GZip.zip(reply.getBytes()));
        }
        if ("02".equals(version)) {
            byte[] salt = Arrays.copyOfRange(message, 2, 22);
            byte[] zipped = cipher(salt).decrypt(Arrays.copyOfRange(message, 22, message.length));
            JSONObject request = (JSONObject) new JSONParser().parse(new String(GZip.unzip(zipped)));
            String name = (String) request.get("ScriptName");
            String[] found = find(name);
            JSONObject reply = new JSONObject();
            reply.put("ResultCode", code(found, (String) request.get("ScriptVersion")));
            if (found != null) {
                reply.put("ScriptVersion", found[0]);
                reply.put("Script", "0000".equals(reply.get("ResultCode")) ? found[1] : "");
            }
            log(version, name, (String) reply.get("ResultCode"));
            byte[] encrypted = cipher(salt).encrypt(GZip.zip(reply.toJSONString().getBytes()));
            return join("02".getBytes(), salt, encrypted);
        }
        throw new IOException("unknown interface version [" + version + "]");
    }

    private static String code(String[] found, String clientVersion) {
        return found == null ? "9999" : found[0].equals(clientVersion) ? "0001" : "0000";
    }

    /** {version, text} of the named script(s), or null when one is missing. */
    private String[] find(String name) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String part : name.split("\\+")) {
            if (KEY_NAME.equals(part)) {
                text.append(keyStore());
                continue;
            }
            File file = new File(folder, part + ".js").getCanonicalFile();
            if (part.isEmpty() || !file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                return null;
            }
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        CRC32 crc = new CRC32();
        crc.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return new String[] {String.format("%010d", crc.getValue()), text.toString()};
    }

    /** The same key and IV ScriptManager derives from the salt. */
    private static AESCipher cipher(byte[] salt) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005")).digest(salt), 16);
        AESCipher aes = new AESCipher(SASAlgorithm.getName("SAS_AL_022"));
        aes.setKey(key);
        aes.setIV(Bytes.bytesToHexString(key).substring(0, 16).getBytes());
        return aes;
    }

    private synchronized String keyStore() throws Exception {
        if (keyStoreText == null) {
            // HttpListener's literal, decoded by the same call at run time.
            char[] password = Base64.decodeString("d2NvQ0BhxXXcEg==").toCharArray();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, null);
            keyStore.setKeyEntry("localhost", pair.getPrivate(), password, new Certificate[] {certificate});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            keyStore.store(out, password);
            keyStoreText = new String(Base64.encode(out.toByteArray()));
        }
        return keyStoreText;
    }

    private static byte[] join(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static void log(String version, String name, String code) {
        System.out.println("ScriptServer " + version + " [" + name + "] " + code);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ScriptServer <modules folder> <port>");
            System.exit(2);
        }
        ScriptServer server = new ScriptServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("ScriptServer: " + server.folder + " on 127.0.0.1:" + server.port());
    }
}
