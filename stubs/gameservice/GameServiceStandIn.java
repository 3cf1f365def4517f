// Stand-in for the game library's remote service ("isGame2"), which tells which packages are games and can't be
// reached. GameScanTask and GameSingleScanTask post to the URL of the setting "gamelibrary.service.url" (system
// property; default http://localhost:8091/, this machine) + "isGame2". This is a small HTTP server on this machine
// that answers those posts the way the service does: the body is a JSON array of package names, encoded with
// encoding.StringCodec; the answer maps each name to 1 (a game) or 0 (not a game), encoded the same way. The request
// carries only package names, so, as the service looks a name up in the store's listing, this stand-in looks it up
// in this device's package manager: a package is a game when its ApplicationInfo has the category CATEGORY_GAME
// (or the FLAG_IS_GAME flag); any other or unknown package is not. It keeps no list of games.
package gameservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import encoding.StringCodec;

public final class GameServiceStandIn {
    public static final String URL_PROPERTY = "gamelibrary.service.url";

    private final Context context;
    private final ServerSocket serverSocket;
    private final Gson gson = new Gson();
    private final List<List<String>> requests = Collections.synchronizedList(new ArrayList<>());

    private GameServiceStandIn(Context context, int port) throws IOException {
        this.context = context.getApplicationContext();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "GameServiceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Listens on this machine (port 0: any free port) and points the setting at it.
     */
    public static GameServiceStandIn start(Context context, int port) throws IOException {
        GameServiceStandIn standIn = new GameServiceStandIn(context, port);
        System.setProperty(URL_PROPERTY, standIn.getUrl());
        return standIn;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    /** The package names of each request answered, oldest first. */
    public List<List<String>> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                // Closed by stop(), or the client went away; the next one is served.
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                break;
            }
            read += n;
        }

        OutputStream out = socket.getOutputStream();
        if (requestLine == null || !requestLine.toUpperCase(Locale.ROOT).startsWith("POST ")
                || !requestLine.split(" ")[1].endsWith("/isGame2")) {
            respond(out, "404 Not Found", "");
            return;
        }
        List<String> packageNames;
        try {
            packageNames = gson.fromJson(StringCodec.decode(new String(body, 0, read, StandardCharsets.UTF_8)),
                    new TypeToken<List<String>>() {
                    }.getType());
        } catch (RuntimeException e) {
            respond(out, "400 Bad Request", "");
            return;
        }
        if (packageNames == null) {
            packageNames = new ArrayList<>();
        }
        requests.add(new ArrayList<>(packageNames));

        Map<String, Integer> answer = new LinkedHashMap<>();
        for (String packageName : packageNames) {
            answer.put(packageName, isGame(packageName) ? 1 : 0);
        }
        respond(out, "200 OK", StringCodec.encode(gson.toJson(answer)));
    }

    private boolean isGame(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.category == ApplicationInfo.CATEGORY_GAME || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("US-ASCII");
    }
}
