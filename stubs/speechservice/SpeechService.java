/*
 * Stand-in for the online speech service, which can't be reached from here: it serves
 * GET /ttsopenapi?s=..&et=.. on this machine, reads the request the way the service does and
 * speaks the text with espeak-ng. Run alone: java stubs/speechservice/SpeechService.java PORT APPKEY
 */
package speechservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SpeechService {

    /** Matches the public key in com.youdao.sdk.app.EncryptHelper; PKCS#8 in Base64. */
    private static final String PRIVATE_KEY = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDFTGUenyI1lnXXcK2rByi5RzXMy9y12ahja+7TJBEF729wOuin9KcGgeGpT6Ndniy5Pa3sPh0YmAnqfCbq7jy8WdUv4Myj0G9HVjffsrmRqCSJIOaqSFjNM4bbvgfoYHwWGnPLdnPsH+4FAplaICbNwqn85o0cZBOAkfVeug3ilv/UBVw9hyxfJFYbl/wYT/QngYt/W5bz0lZKmEa46H4bb4N31SbCBVDBrJ6aaIqpkqQSsBkiNkeLxIsyzcSv4aAdWyGaOUlZMJ1MtdPF++P9hkS9fDqpdq2+JN/etj78iqY3RxNZiVj49fYg0FSYeToPNHJOaBeq/5BVeKbCZWlhAgMBAAECggEAUzxKEtOe6o2p9HSAh/1StGuy6k39NKj5Tcxsqp32IpNjZ60qlyTzTB8CVVwYNzgydQns9JQ10TjfQhITlxxf+jRJ6NOFcfzO3YElvFWZzTXrCAEd3yv7bsK0u8Ldci82WlrZjDZSbIUB9RImISwcQsVD0sJvONGNmrm5EzgaAIPmZjztpfu7lcTO0727g4VMvN/HXaXDiwG1Uv+uJhdyyjyGbzQSwC4NfktaL8hsKrMOw+Z6JcPuO278C8ERPrDrfbeakEEyHYEsRMkRBllYGzIw3EcMoOMYC4fti8qk2xFE4dO+vCRlzBTURFqUugvWn2QnUDiFjfac7wnfndI04wKBgQDOgRqs59ebKcV9yu7BBJFYWDzkeUs0+n5rRVdxjbSTyPdfjmvabZAXr/u1M4niIs5J3E/J/rZGAXjWoDtUfKWKl4HkVdU6/cYY/5MGifDLfyMdpvwvaYZkdtoQhExAMfDSMCVpRs1/7IPzsrZe8KDGiaFYGSBaEBJ1vtDmvgIATwKBgQD0lm0mtChM7pJjs3R75v4Sm1fRCGojeik+lPfcRJl+R91eTCejQtzhqPoPCL7V1H2I2KFak3cBlngsHn1ftRGcZhWbIxtMocOVBNxqdGeW/IVriTidlL7GHO/Pl4W01RvaqA7XDN3uXiyXQk/bJBx2XLiQEXoTPO+DHhu6XzZfTwKBgQC4PvZ2+PAkr7NWVf6J1rJ7mVbTHumcHjc3LIoldaJ9DRyxdFgEbibXC5xQAujuC9H0ko3aEtm8Qkn3bMUiz4e/zQgGmxKB7LSXz0f12JMwbYH+TePJxaQz9NsBS5jg2e4dCvoGITbvAS6F+5i9woIgQeHjwZ9c2+QsjBDFHxiX/wKBgQDo83ikO0SC+Vqd8OaJt9jXOfMq2RvWDFzKCTIFLaUPvDyfumKqQV2E496+gPLZUBf8RW9wiDD5Zymvw55fkGJklmoPpyEyHIPeI5IXJiUfjgU5BanRlEEbCaZyDnu/XpW37QatVcjuZe2MZxENw9gD942lUa/2MLxiIkQAfvyXSwKBgQDE/BrECRq43Qsudq1Ip9A1cQ/eyuDu2Ct+UmRZkbVO619yZwYCXJcCmrwkAPMo8/P9Wyzxuuqs8qVbaT3zeAbNIU8uMM8Kn7spxMmWzEMKFOqJ9+2WmwGToNboKiPpdK6zzSkMnFffAF8CVxg+uBSW/g3ckCZ7zVbJuztXePRg/Q==";

    private final String appKey;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        SpeechService service = new SpeechService(Integer.parseInt(args[0]), args[1]);
        System.out.println("speech service stand-in on http://127.0.0.1:" + service.port());
    }

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public SpeechService(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ttsopenapi", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params;
            try {
                Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
                params = decode(decrypt(query.get("s"), query.get("et")));
            } catch (Exception e) {
                answer(exchange, 201);
                return;
            }
            String q = params.getOrDefault("q", "");
            if (!appKey.equals(params.get("appKey"))) {
                answer(exchange, 108);
            } else if (!md5(appKey + q + params.get("salt")).equals(params.get("sign"))) {
                answer(exchange, 202);
            } else if (q.isEmpty()) {
                answer(exchange, 101);
            } else if (!"wav".equals(params.get("format"))) {
                answer(exchange, 2005);
            } else {
                sendAudio(exchange, speak(q, params));
            }
        }
    }

    private static String decrypt(String s, String et) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        byte[] keyAndIv = rsa.doFinal(Base64.getDecoder().decode(et));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        return new String(aes.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(String text) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The WAV that espeak-ng makes of q; speed 1.0 is its 175 words a minute, volume 1.0 its amplitude 100. */
    private static byte[] speak(String q, Map<String, String> params) throws IOException {
        Path wav = Files.createTempFile("speech", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "--stdin",
                    "-v", params.getOrDefault("langType", "en"),
                    "-s", String.valueOf(Math.round(175 * Float.parseFloat(params.getOrDefault("speed", "1")))),
                    "-a", String.valueOf(Math.round(100 * Float.parseFloat(params.getOrDefault("volume", "1")))),
                    "-w", wav.toString()).redirectErrorStream(true).start();
            try (OutputStream text = espeak.getOutputStream()) {
                text.write(q.getBytes(StandardCharsets.UTF_8));
            }
            String output = new String(espeak.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (espeak.waitFor() != 0) throw new IOException("espeak-ng failed: " + output);
            return Files.readAllBytes(wav);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    /** The whole WAV, or for "Range: bytes=N-" a 206 with the bytes from N. */
    private static void sendAudio(HttpExchange exchange, byte[] wav) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, wav.length - from);
        exchange.getResponseBody().write(wav, from, wav.length - from);
    }

    private static void answer(HttpExchange exchange, int errorCode) throws IOException {
        byte[] body = ("{\"errorCode\":\"" + errorCode + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
