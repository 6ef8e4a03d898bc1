// Replacement of the app-builder server, for tests and the start on this machine: answers
// auth.ashx, myapps.aspx, fbmobauth.ashx and googlemobauth.ashx from stubs/server/accounts.txt,
// over HTTPS on the port of the setting "sc.host", with the key store that javax.net.ssl.keyStore
// names (the build makes it and lets the app trust it).
package com.wellario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBuilderServer {
    private static final File ACCOUNTS = new File("stubs/server/accounts.txt");

    private static HttpsServer server;
    /** Session cookie value to the username that signed in with it. */
    private static final Map<String, String> sessions = new HashMap<String, String>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        String host = System.getProperty("sc.host");
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer;
                try {
                    answer = answer(exchange, form(body));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String answer(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/auth.ashx")) {
            String[] account = account(0, params.get("username"));
            if (account == null) {
                return "username does not exist";
            }
            if (!account[1].equals(params.get("password"))) {
                return "username exists, but specified password is incorrect";
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account[0]);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session);
            return account[2].equals("1") ? "OK:1" : "OK";
        }
        if (path.equals("/myapps.aspx")) {
            String[] account = account(0, params.get("username"));
            String password = params.get("passoraccesscode");
            if (account == null || !(account[1].equals(password) || password.isEmpty() && isAdminSession(exchange))) {
                return "<center style=\"color:white\">Wrong username or password</center>";
            }
            StringBuilder html = new StringBuilder("<ul>");
            for (String app : account[4].split(";")) {
                String[] idName = app.split("=", 2);
                html.append("<li><a href=\"app://").append(account[0]).append('/').append(idName[0]).append("\">")
                        .append(idName[1]).append("</a></li>");
            }
            return html.append("</ul>").toString();
        }
        if (path.equals("/fbmobauth.ashx") || path.equals("/googlemobauth.ashx")) {
            String[] account = account(3, params.get("email"));
            if (account == null) {
                return new JSONObject().put("resp", "error").put("error", "No account for " + params.get("email")).toString();
            }
            return new JSONObject().put("resp", "success").put("username", account[0]).put("password", account[1]).toString();
        }
        return "unknown request " + path;
    }

    private static boolean isAdminSession(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return false;
        }
        for (String part : cookie.split(";")) {
            String[] nameValue = part.trim().split("=", 2);
            if (nameValue[0].equals("session") && nameValue.length == 2) {
                String[] admin = account(0, sessions.get(nameValue[1]));
                return admin != null && admin[2].equals("1");
            }
        }
        return false;
    }

    /** The account whose field number field is value, or null. */
    private static String[] account(int field, String value) throws IOException {
        for (String line : Files.readAllLines(ACCOUNTS.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                String[] account = line.split("\\|");
                if (account.length == 5 && account[field].equals(value)) {
                    return account;
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return params;
    }
}
