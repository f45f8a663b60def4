/*
 * Stand-in for the app's server, http://www.songs-portal.example, which can't be had here. It
 * listens on a free port of 127.0.0.1 and points this JVM's HTTP proxy at itself, so the app's
 * URLs stay as they are written. It answers from a catalogue file, read again for every request:
 *
 *   {"album_lists": [{"pk", "name", "ordering", "albums": [asset_id, ...]}],
 *    "albums": [{"asset_id", "name", "ordering", "views",
 *                "collaborators": [{"artist_id", "name"}], "songs": [{"asset_id", "name"}]}],
 *    "app_ads": [{"name", "promotion_type", "promotion_id", "ordering"}]}
 *
 * GET /api/album_list/, /api/album_list/<pk>/, /api/massets/<asset_id>/ and /api/app_ads/ give
 * the JSON the app reads (404 for an unknown pk or asset_id); a field the catalogue lacks is left
 * out of the answer. Pictures (/media/...png) are small PNGs of one colour each.
 */
package songsportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class SongsPortalServer {

    private final HttpServer server;
    private final File catalogue;

    public SongsPortalServer(File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        // Only the http.* properties are set, so HTTPS URLs go straight out instead of reaching
        // this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("/media/") && path.endsWith(".png")) {
                type = "image/png";
                body = picture(path);
            } else {
                Object json = route(new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), "UTF-8")), path);
                if (json == null) {
                    status = 404;
                    json = new JSONObject().put("detail", "Not found.");
                }
                body = json.toString().getBytes("UTF-8");
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(JSONObject data, String path) throws JSONException {
        String[] parts = path.split("/");
        if (path.equals("/api/album_list/")) {
            JSONArray lists = new JSONArray();
            for (JSONObject list : objects(data.getJSONArray("album_lists"))) {
                lists.put(pick(list, "pk", "name", "ordering").put("albums", albums(data, list, "ordering")));
            }
            return lists;
        } else if (path.equals("/api/app_ads/")) {
            JSONArray ads = new JSONArray();
            int i = 0;
            for (JSONObject ad : objects(data.getJSONArray("app_ads"))) {
                ads.put(pick(ad, "name", "promotion_type", "promotion_id", "ordering")
                        .put("img", "/media/ads/" + i++ + ".png"));
            }
            return ads;
        } else if (parts.length == 4 && parts[2].equals("album_list")) {
            JSONObject list = find(data.getJSONArray("album_lists"), "pk", parts[3]);
            return list == null ? null : pick(list, "name").put("albums", albums(data, list));
        } else if (parts.length == 4 && parts[2].equals("massets")) {
            JSONObject album = find(data.getJSONArray("albums"), "asset_id", parts[3]);
            if (album == null) {
                return null;
            }
            JSONArray collaborators = new JSONArray();
            for (JSONObject artist : objects(album.optJSONArray("collaborators"))) {
                collaborators.put(new JSONObject().put("collaborator", artist));
            }
            JSONArray songs = new JSONArray();
            for (JSONObject song : objects(album.optJSONArray("songs"))) {
                songs.put(pick(song, "asset_id", "name").put("url", "/media/songs/" + song.optString("asset_id") + ".mp3"));
            }
            return summary(album, "views").put("collaborators", collaborators).put("assets", songs);
        }
        return null;
    }

    /** The list's albums, each with its name, picture and the given extra fields. */
    private JSONArray albums(JSONObject data, JSONObject list, String... extra) throws JSONException {
        JSONArray albums = new JSONArray();
        JSONArray ids = list.getJSONArray("albums");
        for (int i = 0; i < ids.length(); i++) {
            albums.put(summary(find(data.getJSONArray("albums"), "asset_id", ids.getString(i)), extra));
        }
        return albums;
    }

    private static JSONObject summary(JSONObject album, String... extra) throws JSONException {
        JSONObject summary = pick(album, "asset_id", "name").put("thumbnail", "/media/albums/" + album.getString("asset_id") + ".png");
        for (String key : extra) {
            if (album.has(key)) {
                summary.put(key, album.get(key));
            }
        }
        return summary;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (JSONObject object : objects(array)) {
            if (object.optString(key).equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static JSONObject[] objects(JSONArray array) throws JSONException {
        JSONObject[] objects = new JSONObject[array == null ? 0 : array.length()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = array.getJSONObject(i);
        }
        return objects;
    }

    /** A wide banner for a promotion, a square for an album, in a colour taken from the path. */
    private static byte[] picture(String path) throws IOException {
        boolean banner = path.startsWith("/media/ads/");
        BufferedImage image = new BufferedImage(banner ? 320 : 100, banner ? 120 : 100, BufferedImage.TYPE_INT_RGB);
        int color = Color.HSBtoRGB(((path.hashCode() * 0x9E3779B9) >>> 16) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
