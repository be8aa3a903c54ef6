/*
 * Stand-in for the classifieds server that the app talks to, which can't be had here: a small
 * working replacement that answers the app's endpoints (listed in the README, handled in handle())
 * from its own in-memory store, seeded at start from seed.txt and images/ beside it. It listens on
 * 127.0.0.1:80; the JVM hosts file (hosts beside it) points the app's host names at this machine.
 * The tests start it in-process; the README says how to start it on its own.
 */
package classifieds;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassifiedsServer {

    static final String DIR = "stubs/server/";
    static final int PER_PAGE = 20;
    private static HttpServer server;

    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Ad> ads = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> uploads = new HashMap<>();
    private final Random random = new Random();
    private final Gson gson = new Gson();
    private int lastAdId;

    static class Category {
        int id;
        int parentId;
        String name;
    }

    static class Ad {
        int id;
        int category;
        String name;
        String price;
        boolean featured;
        String phone;
        String description;
        String createdAt;
        List<String> images = new ArrayList<>();
        String password;

        Map<String, Object> json(boolean detail) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("name", name);
            json.put("price", price);
            json.put("image", images.isEmpty() ? null : images.get(0));
            json.put("is_featured", featured);
            json.put("phone", phone);
            json.put("desc", description.length() > 60 ? description.substring(0, 60) : description);
            json.put("created_at", createdAt);
            if (detail) {
                json.put("description", description);
                json.put("images", images);
            }
            return json;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Classifieds server stand-in on 127.0.0.1:80");
    }

    /** Starts the server once, seeded from stubs/server. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            ClassifiedsServer store = new ClassifiedsServer();
            store.seed();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            s.createContext("/", store::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        }
    }

    private void seed() throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(DIR + "seed.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("C")) {
                Category c = new Category();
                c.id = Integer.parseInt(f[1]);
                c.parentId = Integer.parseInt(f[2]);
                c.name = f[3];
                categories.put(c.id, c);
            } else if (f[0].equals("A")) {
                Ad ad = new Ad();
                ad.category = Integer.parseInt(f[1]);
                ad.price = f[2];
                ad.featured = f[3].equals("1");
                ad.phone = f[4];
                ad.createdAt = format(now - Long.parseLong(f[5]) * 60000);
                for (String image : f[6].split(" ")) {
                    if (!image.isEmpty()) {
                        files.put("/images/" + image, Files.readAllBytes(Paths.get(DIR + "images/" + image)));
                        ad.images.add("/images/" + image);
                    }
                }
                ad.name = f[7];
                ad.description = f[8];
                ad.password = String.format("%06d", random.nextInt(1000000));
                add(ad);
            }
        }
    }

    private void add(Ad ad) {
        ad.id = ++lastAdId;
        ads.put(ad.id, ad);
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        if (Boolean.getBoolean("classifieds.down")) {
            send(exchange, 503, "application/json; charset=utf-8", gson.toJson(failure("DOWN")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/api/categories":
                    answer = children(Integer.parseInt(query.get("parent_id")));
                    break;
                case "/api/productList":
                    answer = page(inCategory(Integer.parseInt(query.get("category_id"))), query.get("page"));
                    break;
                case "/api/search":
                    answer = page(search(query.get("keyword")), query.get("page"));
                    break;
                case "/api/productDetail":
                    Ad ad = ads.get(Integer.parseInt(query.get("id")));
                    if (ad == null) {
                        status = 404;
                        answer = failure("NOT_FOUND");
                    } else {
                        answer = ad.json(true);
                    }
                    break;
                case "/api/uploadImage":
                    answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body(exchange));
                    break;
                case "/api/submitAd":
                    answer = submit(form(new String(body(exchange), StandardCharsets.UTF_8)));
                    break;
                case "/api/delete":
                    answer = delete(Integer.parseInt(query.get("id")), query.get("password"));
                    break;
                default:
                    byte[] file = files.get(exchange.getRequestURI().getPath());
                    if (file != null) {
                        send(exchange, 200, file.length > 3 && file[1] == 'P' ? "image/png" : "image/jpeg", file);
                        return;
                    }
                    status = 404;
                    answer = failure("NOT_FOUND");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = failure(String.valueOf(e.getMessage()));
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private List<Map<String, Object>> children(int parentId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.parentId == parentId) {
                List<Ad> within = inCategory(c.id);
                int featured = 0;
                for (Ad ad : within) {
                    featured += ad.featured ? 1 : 0;
                }
                int childCount = 0;
                for (Category child : categories.values()) {
                    childCount += child.parentId == c.id ? 1 : 0;
                }
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", c.id);
                json.put("name", c.name);
                json.put("parentId", c.parentId);
                json.put("nb_product", within.size());
                json.put("nb_child", childCount);
                json.put("feature_count", featured);
                list.add(json);
            }
        }
        return list;
    }

    /** True when category id is ancestor or the category itself. */
    private boolean isWithin(int id, int ancestor) {
        for (Category c = categories.get(id); c != null; c = categories.get(c.parentId)) {
            if (c.id == ancestor) {
                return true;
            }
        }
        return false;
    }

    private List<Ad> inCategory(int categoryId) {
        List<Ad> list = new ArrayList<>();
        for (Ad ad : ads.values()) {
            if (isWithin(ad.category, categoryId)) {
                list.add(ad);
            }
        }
        return list;
    }

    private List<Ad> search(String keyword) {
        String word = keyword.toLowerCase(Locale.ROOT);
        List<Ad> list = new ArrayList<>();
        for (Ad ad : ads.values()) {
            if (ad.name.toLowerCase(Locale.ROOT).contains(word) || ad.description.toLowerCase(Locale.ROOT).contains(word)) {
                list.add(ad);
            }
        }
        return list;
    }

    /** Newest first, PER_PAGE a page; page 1 when absent. */
    private List<Map<String, Object>> page(List<Ad> list, String page) {
        list.sort((a, b) -> a.createdAt.equals(b.createdAt) ? b.id - a.id : b.createdAt.compareTo(a.createdAt));
        int from = (page == null ? 0 : Integer.parseInt(page) - 1) * PER_PAGE;
        List<Map<String, Object>> json = new ArrayList<>();
        for (int i = Math.max(from, 0); i < Math.min(from + PER_PAGE, list.size()); i++) {
            json.add(list.get(i).json(false));
        }
        return json;
    }

    /** Stores the "userfile" part of a multipart body, read with the boundary its header gives (not empty). */
    private Map<String, Object> upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (boundary.find()) {
            byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int closing = lastIndexOf(data, ("\r\n--" + boundary.group(1) + "--").getBytes(StandardCharsets.ISO_8859_1));
            byte[] next = concat(delimiter, "\r\n".getBytes(StandardCharsets.ISO_8859_1));
            for (int at = indexOf(data, delimiter, 0); at >= 0 && at < closing; ) {
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
                if (headersEnd < 0) {
                    break;
                }
                String headers = new String(data, at, headersEnd - at, StandardCharsets.UTF_8);
                int end = indexOf(data, next, headersEnd + 4);
                if (end < 0) {
                    end = closing;
                }
                if (headers.contains("name=\"userfile\"")) {
                    Matcher name = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(headers);
                    String extension = name.find() && name.group(1) != null ? name.group(1) : ".jpg";
                    String id = String.valueOf(uploads.size() + 1);
                    String path = "/uploads/" + id + extension.toLowerCase(Locale.ROOT);
                    files.put(path, Arrays.copyOfRange(data, headersEnd + 4, end));
                    uploads.put(id, path);
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("success", "true");
                    json.put("id", id);
                    return json;
                }
                at = end;
            }
        }
        return failure("No file");
    }

    private Map<String, Object> submit(Map<String, String> form) {
        for (String field : new String[] {"category_id", "name", "description", "price", "phone"}) {
            if (form.get(field) == null || form.get(field).trim().isEmpty()) {
                return failure("Дутуу талбар: " + field);
            }
        }
        Ad ad = new Ad();
        ad.category = Integer.parseInt(form.get("category_id").trim());
        if (!categories.containsKey(ad.category)) {
            return failure("Ангилал олдсонгүй");
        }
        try {
            ad.price = String.format(Locale.ROOT, "%.2f", Double.parseDouble(form.get("price").trim()));
        } catch (NumberFormatException e) {
            return failure("Үнэ буруу байна");
        }
        ad.name = form.get("name").trim();
        ad.description = form.get("description").trim();
        ad.phone = form.get("phone").trim();
        ad.createdAt = format(System.currentTimeMillis());
        for (String id : form.getOrDefault("images", "").split(",")) {
            if (uploads.containsKey(id.trim())) {
                ad.images.add(uploads.get(id.trim()));
            }
        }
        ad.password = String.format("%06d", random.nextInt(1000000));
        add(ad);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", "true");
        json.put("id", ad.id);
        json.put("message", "Таны зар амжилттай нэмэгдлээ. Устгах нууц үг: " + ad.password);
        json.put("password", ad.password);
        return json;
    }

    private Map<String, Object> delete(int id, String password) {
        Ad ad = ads.get(id);
        if (ad == null) {
            return failure(false, "NOT_FOUND");
        }
        if (!ad.password.equals(password)) {
            return failure(false, "INVALID_PASSWORD");
        }
        ads.remove(id);
        return Collections.<String, Object>singletonMap("success", true);
    }

    private static Map<String, Object> failure(String message) {
        return failure("false", message);
    }

    private static Map<String, Object> failure(Object success, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", success);
        json.put("message", message);
        return json;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return map;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            if (matches(data, part, i)) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] part) {
        for (int i = data.length - part.length; i >= 0; i--) {
            if (matches(data, part, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(byte[] data, byte[] part, int at) {
        for (int j = 0; j < part.length; j++) {
            if (data[at + j] != part[j]) {
                return false;
            }
        }
        return true;
    }
}
