// Stand-in for the art site's RSS backend (backend.deviantart.com), for tests and local runs only; not the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves /rss.xml deviation searches over a catalogue built in code, plus PNG thumbnails, images and icons. */
public class RssBackend {
    public static final int PAGE_SIZE = 20;
    static final String DEFAULT_HOST = "backend.deviantart.com";

    /** Leaf category paths; the same leaves as res/raw/categories.json (browsable top-level categories only). */
    static final List<String> LEAF_PATHS = Arrays.asList(
            "digitalart/paintings/landscapes", "digitalart/paintings/portraits", "digitalart/fractal", "digitalart/3d",
            "traditional/paintings", "traditional/drawings",
            "photography/nature", "photography/urban", "photography/macro",
            "fantasy/dragons", "fantasy/creatures");
    static final String[] AUTHORS = {"NightPainter", "PixelWitch", "StoneCarver", "LunaLens", "IronQuill", "SkyForge"};
    static final String[] ADJECTIVES = {"Red", "Silent", "Golden", "Frozen", "Crimson", "Lonely", "Ancient", "Blue", "Wild", "Burning"};
    static final String[] NOUNS = {"Dragon", "Sunset", "Forest", "Harbor", "Portrait", "Storm"};
    static final int[][] SIZES = {{800, 600}, {1024, 768}, {1200, 900}, {600, 800}, {1920, 1080}};
    static final Pattern THUMB = Pattern.compile("/thumbs/(\\d{1,9})-(150|300)\\.png");
    static final Pattern IMAGE = Pattern.compile("/images/(\\d{1,9})\\.png");
    static final Pattern ICON = Pattern.compile("/icons/([A-Za-z0-9]+)\\.png");
    static final Pattern MAX_AGE = Pattern.compile("max_age:(\\d+)h");

    static final class Item {
        int id, width, height, popularity, color;
        String title, author, path, description;
        boolean mature, htmlDescription;
        long published;
    }

    private final int pageSize;
    private final List<Item> catalogue = new ArrayList<>();
    private final Map<Integer, Item> byId = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    RssBackend(int port, int pageSize) throws IOException {
        this.pageSize = pageSize;
        buildCatalogue(System.currentTimeMillis());
        server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rss-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static RssBackend start(int port) throws IOException {
        final RssBackend backend = new RssBackend(port, PAGE_SIZE);
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(backend.server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("RSS backend stand-in listening on port " + port);
        Thread.currentThread().join(); // run until killed
    }

    private void buildCatalogue(long now) {
        for (int i = 0; i < 60; i++) {
            Item it = new Item();
            it.id = 1000 + i;
            it.title = ADJECTIVES[i % 10] + " " + NOUNS[i / 10];
            it.author = AUTHORS[i % AUTHORS.length];
            it.path = LEAF_PATHS.get((i * 5) % LEAF_PATHS.size());
            int[] size = i % 10 == 7 ? new int[]{300, 200} : SIZES[(i * 3) % SIZES.length];
            it.width = size[0];
            it.height = size[1];
            it.mature = i % 12 == 5;
            it.popularity = (i * 37) % 101 * 13 + i;
            // From 1 hour to about 60 days old, denser towards the present.
            long ageMinutes = 60 + (long) i * i * (60 * 1439) / (59 * 59);
            it.published = now - ageMinutes * 60_000L;
            it.htmlDescription = i % 9 != 4;
            it.description = it.htmlDescription
                    ? "<p><b>" + it.title + "</b> by <a href=\"http://www.deviantart.com/" + it.author + "\">" + it.author
                      + "</a>.</p><p>Filed under " + it.path + " &amp; made with care.</p>"
                    : "A plain text note about " + it.title + " by " + it.author + ".";
            it.color = Color.HSBtoRGB((i * 0.137f) % 1f, 0.55f, 0.85f);
            catalogue.add(it);
            byId.put(it.id, it);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m;
            if ("/rss.xml".equals(path)) {
                rss(ex);
            } else if ((m = THUMB.matcher(path)).matches() && byId.containsKey(Integer.parseInt(m.group(1)))) {
                Item it = byId.get(Integer.parseInt(m.group(1)));
                int w = Integer.parseInt(m.group(2));
                send(ex, 200, "image/png", png(w, thumbHeight(it, w), it.color));
            } else if ((m = IMAGE.matcher(path)).matches() && byId.containsKey(Integer.parseInt(m.group(1)))) {
                Item it = byId.get(Integer.parseInt(m.group(1)));
                send(ex, 200, "image/png", png(it.width, it.height, it.color));
            } else if ((m = ICON.matcher(path)).matches() && Arrays.asList(AUTHORS).contains(m.group(1))) {
                int a = Arrays.asList(AUTHORS).indexOf(m.group(1));
                send(ex, 200, "image/png", png(50, 50, Color.HSBtoRGB(a / (float) AUTHORS.length, 0.7f, 0.6f)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void rss(HttpExchange ex) throws IOException {
        Map<String, String> params;
        try {
            params = parseQuery(ex.getRequestURI().getRawQuery());
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad query".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String q = params.containsKey("q") ? params.get("q") : "";
        int offset;
        try {
            offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        } catch (NumberFormatException e) {
            offset = -1;
        }
        if (offset < 0) {
            send(ex, 400, "text/plain", "bad offset".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = DEFAULT_HOST;
        List<Item> results = search(q, System.currentTimeMillis());
        List<Item> page = results.subList(Math.min(offset, results.size()), Math.min(offset + pageSize, results.size()));

        String base = "http://" + host + "/rss.xml?type=deviation&q=" + URLEncoder.encode(q, "UTF-8") + "&offset=";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n<channel>\n")
                .append("<title>").append(esc("DeviantArt: " + q)).append("</title>\n")
                .append("<atom:link rel=\"self\" href=\"").append(esc(base + offset)).append("\"/>\n");
        if (offset + pageSize < results.size()) {
            x.append("<atom:link rel=\"next\" href=\"").append(esc(base + (offset + pageSize))).append("\"/>\n");
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        year.setTimeZone(TimeZone.getTimeZone("GMT"));
        String h = "http://" + host;
        for (Item it : page) {
            x.append("<item><title>").append(esc(it.title)).append("</title>")
             .append("<link>http://").append(DEFAULT_HOST).append("/art/").append(it.id).append("</link>")
             .append("<pubDate>").append(date.format(new Date(it.published))).append("</pubDate>")
             .append("<media:category>").append(esc(it.path)).append("</media:category>")
             .append("<media:rating>").append(it.mature ? "adult" : "nonadult").append("</media:rating>")
             .append("<media:credit role=\"author\">").append(esc(it.author)).append("</media:credit>")
             .append("<media:credit role=\"author\">").append(esc(h + "/icons/" + it.author + ".png")).append("</media:credit>")
             .append("<media:copyright url=\"").append(esc(h + "/" + it.author)).append("\">Copyright ")
             .append(year.format(new Date(it.published))).append(' ').append(esc(it.author)).append("</media:copyright>")
             .append("<media:description type=\"").append(it.htmlDescription ? "html" : "text").append("\">")
             .append(esc(it.description)).append("</media:description>");
            for (int w : new int[]{150, 300}) {
                x.append("<media:thumbnail url=\"").append(esc(h + "/thumbs/" + it.id + "-" + w + ".png"))
                 .append("\" width=\"").append(w).append("\" height=\"").append(thumbHeight(it, w)).append("\"/>");
            }
            x.append("<media:content url=\"").append(esc(h + "/images/" + it.id + ".png")).append("\" width=\"")
             .append(it.width).append("\" height=\"").append(it.height).append("\" medium=\"image\"/></item>\n");
        }
        x.append("</channel>\n</rss>\n");
        send(ex, 200, "application/rss+xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Filters and orders the catalogue by q: meta:all, boost:popular, sort:time (wins), in:PATH, by:NAME, max_age:Nh, keywords in titles. */
    List<Item> search(String q, long now) {
        List<Item> out = new ArrayList<>(catalogue);
        boolean popular = false, byTime = false;
        for (String term : q.trim().split(" +")) {
            if (term.isEmpty() || term.equals("meta:all")) continue;
            Matcher age = MAX_AGE.matcher(term);
            if (term.equals("boost:popular")) {
                popular = true;
            } else if (term.equals("sort:time")) {
                byTime = true;
            } else if (term.startsWith("in:")) {
                String p = term.substring(3).replaceAll("/+$", "");
                out.removeIf(it -> !(it.path.equals(p) || it.path.startsWith(p + "/")));
            } else if (term.startsWith("by:")) {
                String name = term.substring(3);
                out.removeIf(it -> !it.author.equalsIgnoreCase(name));
            } else if (age.matches()) {
                long since = now - Long.parseLong(age.group(1)) * 3_600_000L;
                out.removeIf(it -> it.published < since);
            } else {
                String kw = term.toLowerCase(Locale.ROOT);
                out.removeIf(it -> !it.title.toLowerCase(Locale.ROOT).contains(kw));
            }
        }
        if (byTime) {
            out.sort(Comparator.comparingLong((Item it) -> it.published).reversed());
        } else if (popular) {
            out.sort(Comparator.comparingInt((Item it) -> it.popularity).reversed());
        }
        return out;
    }

    static int thumbHeight(Item it, int w) {
        return Math.max(1, Math.round(it.height * (float) w / it.width));
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setColor(c.darker().darker());
        g.fillRect(0, 0, w, h);
        int b = Math.max(2, Math.min(w, h) / 30);
        g.setColor(c);
        g.fillRect(b, b, w - 2 * b, h - 2 * b);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
