/*
 * Stand-in for the shop's server, which cannot be had: the app names it only through placeholder
 * *.example hosts. It replaces that server for runs and tests. It serves every path the app calls,
 * on 127.0.0.1 only, and keeps users, codes, addresses, favourites, orders, credit and messages in
 * memory. The shop itself (branches, menus, discounts, events, help, pages) comes from
 * stubs/server/shop-data.txt. The SMS a phone network would carry is printed to stdout; the shop's
 * panel and the bank are test hooks (lastCode, nextStep, setStep, setPaid, setBlocked, rows).
 * Start alone:
 *   javac -d target/server stubs/server/java/server/*.java && java -cp target/server server.ShopServer 8080
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {

    /** The order in which the shop's panel moves an order; 103 (user) and 301 (shop) are cancelled. */
    static final List<Integer> STEPS = List.of(0, 100, 101, 102, 104, 105);
    static final Set<Integer> FINISHED = Set.of(103, 105, 301);
    static final Set<Integer> CANCELLABLE = Set.of(0, 100, 101);
    static final String TOMAN = " تومان";
    static final String DEFAULT_DATA = "stubs/server/shop-data.txt";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Every table, both the shop read from the data file and the state kept in memory. */
    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Random random = new Random();

    /** One reply that is not JSON: a page, an image or a redirect. */
    record Reply(int status, String type, byte[] body, String location) { }

    private ShopServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s*\\|\\s*");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                row.put(parts[i].substring(0, eq).strip(), parts[i].substring(eq + 1).strip());
            }
            table(parts[0]).add(row);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Paths.get(args[1]) : dataFile());
        System.out.println("Shop server stand-in on " + server.url());
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default data file. */
    public static ShopServer start(int port) throws IOException {
        return start(port, dataFile());
    }

    public static ShopServer start(int port, Path data) throws IOException {
        return new ShopServer(port, data);
    }

    /** The data file: system property shop.data, else stubs/server/shop-data.txt under the working
     *  directory or under a parent of the folder the classes were loaded from. */
    static Path dataFile() {
        if (System.getProperty("shop.data") != null) return Paths.get(System.getProperty("shop.data"));
        Path path = Paths.get(DEFAULT_DATA);
        try {
            Path dir = Paths.get(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null && !Files.exists(path); dir = dir.getParent()) path = dir.resolve(DEFAULT_DATA);
        } catch (Exception ignored) {
        }
        return Files.exists(path) ? path : Paths.get(DEFAULT_DATA);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- hooks for a run or a test: the SMS, the shop's panel, the bank, and state to assert on ----

    /** The last login code sent to this mobile, or null. */
    public synchronized String lastCode(String mobile) {
        Map<String, String> code = find("codes", "mobile", mobile);
        return code == null ? null : code.get("code");
    }

    /** Moves an order to its next step, as the shop's panel would; returns the new step. */
    public synchronized int nextStep(int orderId) {
        int step = num(order(orderId), "step");
        int at = STEPS.indexOf(step);
        if (at < 0 || at == STEPS.size() - 1) throw new IllegalStateException("order " + orderId + " is finished");
        setStep(orderId, STEPS.get(at + 1));
        return STEPS.get(at + 1);
    }

    public synchronized void setStep(int orderId, int step) {
        Map<String, String> order = order(orderId);
        order.put("step", String.valueOf(step));
        order.put("at_" + step, now("yyyy-MM-dd HH:mm:ss"));
        if (step == 104) order.put("time_u", now("HH:mm"));
    }

    /** The bank's answer for this order becomes "paid"; an order waiting for payment is placed. */
    public synchronized void setPaid(int orderId) {
        Map<String, String> order = order(orderId);
        order.put("paid", "true");
        if (num(order, "step") == 0) setStep(orderId, 100);
    }

    public synchronized void setBlocked(int userId, boolean blocked) {
        Objects.requireNonNull(find("users", "ID", String.valueOf(userId)), "no user " + userId).put("blocked", String.valueOf(blocked));
    }

    /** Copies of a table's rows: users, codes, tokens, addresses, favorites, orders, order_foods,
     *  credit, messages, feedback, ratings, or one read from the data file (branch, food, ...). */
    public synchronized List<Map<String, String>> rows(String name) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : table(name)) copy.add(new LinkedHashMap<>(row));
        return copy;
    }

    private Map<String, String> order(int orderId) {
        return Objects.requireNonNull(find("orders", "ID", String.valueOf(orderId)), "no order " + orderId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(body));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), params, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8), null);
        }
        Reply reply = answer instanceof Reply r ? r
                : answer == null ? new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8), null)
                : new Reply(200, "application/json; charset=utf-8", Json.write(Map.of("result", List.of(answer))).getBytes(UTF_8), null);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.location() != null) exchange.getResponseHeaders().set("Location", reply.location());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return params;
    }

    private Object route(String path, Map<String, String> params, String base) throws IOException {
        switch (path) {
            case "/v2/registerv/code": return sendCode(params);
            case "/v2/login": return login(params);
            case "/v3/register/new": return register(params);
            case "/v2/user/info": return userInfo(params);
            case "/v2/user/info/edit": return editUser(params);
            case "/v2/branchs": return branches(params, base);
            case "/v2/foodsplus": return foods(params, base);
            case "/v2/favorite": return favorite(params);
            case "/v2/discount": return discounts(params);
            case "/v2/event": return links("event", base, "events", "Title", "Date", "thumbnailUrl");
            case "/v2/help": return links("help", base, "helps", "Title", null, null);
            case "/v2/message": return store(params, "messages", "text");
            case "/v2/feedback": return store(params, "feedback", "emo", "text");
            case "/v2/credit/list": return creditList(params);
            case "/v2/orders/add": return addOrder(params, base);
            case "/v2/orders/list": return orderList(params);
            case "/v2/orders/details": return orderDetails(params);
            case "/v2/orders/cancel": return cancelOrder(params);
            case "/v2/rate": return rate(params);
            case "/v3/address/new": return address(params);
            case "/v2/logout": return logout(params);
            case "/v2/token/refresh": return token(params);
            case "/v2/pay": return pay(params);
        }
        for (Map<String, String> page : table("page"))
            if (page.get("path").equals(path)) return page(page.get("title"), page.get("text"));
        Matcher m = Pattern.compile("/v2/(help|event)/(\\d+)").matcher(path);
        if (m.matches() && find(m.group(1), "ID", m.group(2)) != null)
            return page(find(m.group(1), "ID", m.group(2)).get("title"), find(m.group(1), "ID", m.group(2)).get("text"));
        if (path.startsWith("/images/") && path.endsWith(".png")) return image(path);
        return null;
    }

    // ---- answers ----

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", "0");
        result.put("error_body", "");
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    /** An error answer; block and user_exist are always there because Branches reads both. */
    static Map<String, Object> fail(String code, String body, boolean userExists, boolean blocked) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", code);
        result.put("error_body", body);
        result.put("block", blocked);
        result.put("user_exist", userExists);
        return result;
    }

    static Map<String, Object> fail(String body) {
        return fail("1", body, true, false);
    }

    /** The user named by users_ID, or null when unknown; see denied(). */
    private Map<String, String> user(Map<String, String> params) {
        Map<String, String> user = find("users", "ID", params.getOrDefault("users_ID", ""));
        return user == null || bool(user, "blocked") ? null : user;
    }

    private Map<String, Object> denied(Map<String, String> params) {
        Map<String, String> user = find("users", "ID", params.getOrDefault("users_ID", ""));
        if (user == null) return fail("1", "کاربری با این مشخصات یافت نشد", false, false);
        return fail("1", "حساب کاربری شما مسدود شده است", true, true);
    }

    private Map<String, Object> sendCode(Map<String, String> params) {
        Map<String, String> user = find("users", "mobile", params.getOrDefault("mobile", ""));
        if (user == null) return fail("1", "این شماره هنوز ثبت نام نکرده است", false, false);
        if (bool(user, "blocked")) return fail("1", "حساب کاربری شما مسدود شده است", true, true);
        sms(user.get("mobile"));
        return ok("users_ID", num(user, "ID"), "name", user.get("name"));
    }

    private void sms(String mobile) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        table("codes").removeIf(c -> c.get("mobile").equals(mobile));
        table("codes").add(row("mobile", mobile, "code", code, "sent_at", now("yyyy-MM-dd HH:mm:ss")));
        System.out.println("SMS to " + mobile + ": code " + code);
    }

    private Map<String, Object> login(Map<String, String> params) {
        Map<String, String> user = find("users", "mobile", params.getOrDefault("mobile", ""));
        if (user == null) return fail("1", "این شماره هنوز ثبت نام نکرده است", false, false);
        if (bool(user, "blocked")) return fail("1", "حساب کاربری شما مسدود شده است", true, true);
        Map<String, String> code = find("codes", "mobile", user.get("mobile"));
        if (code == null || !code.get("code").equals(params.get("register_code"))) return fail("کد وارد شده اشتباه است");
        table("codes").remove(code);
        user.put("logged_in", "true");
        for (String key : List.of("imei_code", "device", "a_token", "user_app_version")) user.put(key, params.getOrDefault(key, ""));
        saveToken(params.getOrDefault("a_token", ""), user.get("ID"), params.getOrDefault("imei_code", ""));
        return ok("users_ID", num(user, "ID"), "name", user.get("name"));
    }

    private Map<String, Object> register(Map<String, String> params) {
        String name = params.getOrDefault("name", "").strip(), mobile = params.getOrDefault("mobile", "").strip();
        if (name.isEmpty() || mobile.isEmpty()) return fail("نام و شماره همراه را وارد کنید");
        if (find("users", "mobile", mobile) != null) return fail("2", "این شماره قبلا ثبت نام کرده است", true, false);
        String id = nextId("users");
        table("users").add(row("ID", id, "name", name, "mobile", mobile, "telephone", params.getOrDefault("telephone", ""),
                "imei_code", params.getOrDefault("imei_code", ""), "device", params.getOrDefault("device", ""),
                "a_token", params.getOrDefault("a_token", ""), "user_app_version", params.getOrDefault("user_app_version", ""),
                "blocked", "false", "logged_in", "false", "credit", "0", "created_at", now("yyyy-MM-dd HH:mm:ss")));
        int gift = num(shop(), "initial_credit");
        if (gift > 0) credit(id, gift, "هدیه عضویت");
        sms(mobile);
        return ok("users_ID", Integer.parseInt(id));
    }

    private Map<String, Object> userInfo(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        return ok("name", user.get("name"), "mobile", List.of(Map.of("mobile", user.get("mobile"))),
                "telephone", List.of(Map.of("telephone", user.get("telephone"))));
    }

    private Map<String, Object> editUser(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        String name = params.getOrDefault("name", "").strip(), tel = params.getOrDefault("telephone", "").strip();
        if (name.isEmpty() || tel.isEmpty()) return fail("نام و تلفن را وارد کنید");
        user.put("name", name);
        user.put("telephone", tel);
        return ok();
    }

    private Map<String, Object> branches(Map<String, String> params, String base) {
        Map<String, String> user = null;
        if (params.containsKey("users_ID") && (user = user(params)) == null) return denied(params);
        Map<String, String> shop = shop();
        int version = num(shop, "app_version");
        boolean update = version > parse(params.get("user_app_version"));
        List<Object> notes = new ArrayList<>();
        for (Map<String, String> note : table("note")) notes.add(Map.of("note", note.get("text")));
        Map<String, Object> result = ok("price_plane_a_tag", shop.get("plan_a_tag"), "price_plane_a_tost", shop.get("plan_a_tost"),
                "price_plane_b_tag", shop.get("plan_b_tag"), "price_plane_b_tost", shop.get("plan_b_tost"),
                "price_plane_b_description", shop.get("plan_b_description"), "datetime", now("yyyy-MM-dd HH:mm:ss"),
                "update_available", update, "update_force", update && bool(shop, "update_force"),
                "app_version", version, "update_note", notes);
        if (user != null) {
            result.put("users_credit", num(user, "credit"));
            result.put("users_credit_show", money(num(user, "credit")));
            result.put("orders_active_count", activeOrders(user.get("ID"), null));
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, String> b : table("branch"))
            list.add(obj("ID", b.get("ID"), "title_fa", b.get("title"), "active", b.get("active"),
                    "latitude", b.get("lat"), "longitude", b.get("lon"), "time_X_title_fa", b.get("meal"),
                    "time_X_icon", b.get("meal_icon"), "time_X", b.get("meal_time"),
                    "delivery_header", b.get("delivery_header"), "delivery_description", b.get("delivery_description"),
                    "imgurl", base + "/images/branch" + b.get("ID") + ".png", "tax", num(b, "tax"),
                    "price_min", num(b, "min"), "price_plane", b.get("plan")));
        result.put("branchs", list);
        return result;
    }

    private Map<String, Object> foods(Map<String, String> params, String base) {
        Map<String, String> user = null;
        if (params.containsKey("users_ID") && (user = user(params)) == null) return denied(params);
        String branch = params.getOrDefault("branchs_ID", "");
        if (find("branch", "ID", branch) == null) return fail("شعبه یافت نشد");
        List<Object> foods = new ArrayList<>(), categories = new ArrayList<>();
        for (Map<String, String> c : table("category"))
            if (in(c.get("branch"), branch)) categories.add(obj("ID", num(c, "ID"), "title_fa", c.get("title")));
        for (Map<String, String> f : table("food")) {
            if (!in(f.get("branch"), branch)) continue;
            List<Object> cats = new ArrayList<>();
            for (String c : f.get("cats").split(",")) cats.add(Map.of("ID", Integer.parseInt(c.strip())));
            foods.add(obj("ID", num(f, "ID"), "title_fa", f.get("title"), "description", f.get("description"),
                    "price", num(f, "price"), "thumbnail", base + "/images/food" + f.get("ID") + ".png",
                    "categories_ID", cats, "full_description", f.get("full"),
                    "full_img_url", base + "/images/food" + f.get("ID") + "-full.png", "food_discount", num(f, "discount"),
                    "active", f.get("active"), "special_offer", bool(f, "offer")));
        }
        return ok("foods", foods, "categories", categories,
                "orders_active_in_branchs_count", user == null ? 0 : activeOrders(user.get("ID"), branch));
    }

    private Map<String, Object> favorite(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        List<Integer> add = foodIds(params.get("favorite_add")), delete = foodIds(params.get("favorite_delete"));
        for (int id : add) if (find("food", "ID", String.valueOf(id)) == null) return fail("غذا یافت نشد");
        for (int id : add) {
            if (favorites(user).contains(id)) continue;
            table("favorites").add(row("users_ID", user.get("ID"), "foods_ID", String.valueOf(id)));
        }
        table("favorites").removeIf(f -> f.get("users_ID").equals(user.get("ID")) && delete.contains(num(f, "foods_ID")));
        List<Object> list = new ArrayList<>();
        for (int id : favorites(user)) list.add(Map.of("foods_ID", id));
        return ok("favorite", list);
    }

    private List<Integer> favorites(Map<String, String> user) {
        List<Integer> list = new ArrayList<>();
        for (Map<String, String> f : table("favorites")) if (f.get("users_ID").equals(user.get("ID"))) list.add(num(f, "foods_ID"));
        return list;
    }

    /** The IDs in {"foods":[{"ID":n,...},...]}, as the app writes them. */
    static List<Integer> foodIds(String json) {
        List<Integer> list = new ArrayList<>();
        if (json != null) for (Map<String, Integer> f : foodList(json)) list.add(f.get("ID"));
        return list;
    }

    static List<Map<String, Integer>> foodList(String json) {
        List<Map<String, Integer>> list = new ArrayList<>();
        Matcher item = Pattern.compile("\\{[^{}\\[\\]]*}").matcher(json);
        while (item.find()) {
            Map<String, Integer> f = new HashMap<>();
            Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?(-?\\d+)").matcher(item.group());
            while (field.find()) f.put(field.group(1), Integer.parseInt(field.group(2)));
            if (f.containsKey("ID")) list.add(f);
        }
        return list;
    }

    private Map<String, Object> discounts(Map<String, String> params) {
        if (params.containsKey("users_ID") && user(params) == null) return denied(params);
        List<Object> percents = new ArrayList<>(), gifts = new ArrayList<>();
        for (Map<String, String> d : validDiscounts()) {
            boolean percent = d.get("kind").equals("percent");
            (percent ? percents : gifts).add(obj("title_fa", d.get("title"), "branchs_ID", d.get("branch"),
                    "text_fa", d.get("text"), "usable_in", d.get("usable_in"), "expiration_date", d.get("expires"),
                    percent ? "percent" : "toman", d.get("value"), "discount_allow_from_toman", num(d, "from")));
        }
        return ok("discounts_count", percents.size() + gifts.size(),
                "branchs_percents_discounts", percents, "branchs_gifts_discounts", gifts);
    }

    private List<Map<String, String>> validDiscounts() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> d : table("discount")) if (d.get("expires").compareTo(now("yyyy-MM-dd")) >= 0) list.add(d);
        return list;
    }

    /** Events and help items: a title, and a link to their page on this server. */
    private Map<String, Object> links(String name, String base, String key, String title, String date, String image) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> item : table(name)) {
            Map<String, Object> entry = obj(title, item.get("title"), "url", base + "/v2/" + name + "/" + item.get("ID"));
            if (date != null) entry.put(date, item.get("date"));
            if (image != null) entry.put(image, base + "/images/" + name + item.get("ID") + ".png");
            list.add(entry);
        }
        return ok(key, list);
    }

    /** Messages and feedback: each named field must be sent and not empty. */
    private Map<String, Object> store(Map<String, String> params, String name, String... fields) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        Map<String, String> row = row("users_ID", user.get("ID"), "created_at", now("yyyy-MM-dd HH:mm:ss"));
        for (String field : fields) {
            if (params.getOrDefault(field, "").isBlank()) return fail("متن پیام را وارد کنید");
            row.put(field, params.get(field));
        }
        if (row.containsKey("emo") && !Set.of("1", "2", "3", "4", "5").contains(row.get("emo"))) return fail("امتیاز نامعتبر است");
        table(name).add(row);
        return ok();
    }

    private Map<String, Object> creditList(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) {
            Map<String, Object> result = denied(params);
            result.put("users_credit_show", money(0));
            return result;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, String> c : table("credit")) {
            if (!c.get("users_ID").equals(user.get("ID"))) continue;
            int amount = num(c, "amount");
            list.add(0, obj("created_at_date", c.get("created_at").substring(0, 10), "created_at_time", c.get("created_at").substring(11, 16),
                    "credit_show", (amount < 0 ? "-" : "") + money(Math.abs(amount)), "reason", c.get("reason"), "created_at", c.get("created_at")));
        }
        return ok("users_credit_show", money(num(user, "credit")), "credit", list);
    }

    private void credit(String userId, int amount, String reason) {
        Map<String, String> user = find("users", "ID", userId);
        user.put("credit", String.valueOf(num(user, "credit") + amount));
        table("credit").add(row("users_ID", userId, "amount", String.valueOf(amount), "reason", reason, "created_at", now("yyyy-MM-dd HH:mm:ss")));
    }

    private Map<String, Object> addOrder(Map<String, String> params, String base) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        Map<String, String> branch = find("branch", "ID", params.getOrDefault("branchs_ID", ""));
        if (branch == null) return fail("شعبه یافت نشد");
        if (!bool(branch, "active")) return fail("این شعبه در حال حاضر سفارش نمی پذیرد");
        Map<String, String> address = find("addresses", "ID", params.getOrDefault("users_address_ID", ""));
        if (address == null || !address.get("users_ID").equals(user.get("ID"))) return fail("این آدرس متعلق به شما نیست");
        List<Map<String, Integer>> items = foodList(params.getOrDefault("users_orders_foods", ""));
        if (items.isEmpty()) return fail("سبد خرید خالی است");
        int sum = 0, foodDiscount = 0, best = 0, gift = 0;
        for (Map<String, Integer> item : items) {
            Map<String, String> food = find("food", "ID", String.valueOf(item.get("ID")));
            int count = item.getOrDefault("count", 0);
            if (food == null || !in(food.get("branch"), branch.get("ID")) || !bool(food, "active") || count < 1 || count > 99)
                return fail("یکی از غذاهای سبد در این شعبه موجود نیست");
            sum += count * num(food, "price");
        }
        int tax = sum * num(branch, "tax") / 100;
        if (sum + tax < num(branch, "min")) return fail("حداقل مبلغ سفارش در این شعبه " + money(num(branch, "min")) + TOMAN + " است");
        for (Map<String, String> d : validDiscounts()) {
            if (!(d.get("branch").equals("0") || d.get("branch").equals(branch.get("ID"))) || num(d, "from") > sum + tax) continue;
            if (d.get("kind").equals("percent")) best = Math.max(best, num(d, "value"));
            else gift = Math.max(gift, num(d, "value"));
        }
        for (Map<String, Integer> item : items) {
            Map<String, String> food = find("food", "ID", String.valueOf(item.get("ID")));
            foodDiscount += item.get("count") * (num(food, "price") * Math.max(num(food, "discount"), best) / 100);
        }
        int discount = Math.min(foodDiscount + gift, sum + tax), payable = sum + tax - discount;
        int delivery = delivery(branch, address)[1];
        if (delivery < 0) return fail(shop().get(branch.get("plan").equals("A") ? "plan_a_tost" : "plan_b_tost"));
        if (num(branch, "gift_from") != -1 && payable >= num(branch, "gift_from")) delivery = num(branch, "gift_price");
        int total = payable + delivery;
        boolean online = "-1".equals(params.get("pay_type"));
        int used = online && "1".equals(params.get("allow_use_credit")) ? Math.min(Math.max(num(user, "credit"), 0), total) : 0;
        String id = nextId("orders");
        if (used > 0) credit(user.get("ID"), -used, "پرداخت سفارش " + id);
        table("orders").add(row("ID", id, "users_ID", user.get("ID"), "branchs_ID", branch.get("ID"), "users_address_ID", address.get("ID"),
                "pay_type", online ? "-1" : "0", "paid", String.valueOf(used == total), "comment", params.getOrDefault("comment", ""),
                "price_real", String.valueOf(sum), "price_tax", String.valueOf(tax), "price_discount", String.valueOf(discount),
                "price_delivery", String.valueOf(delivery), "price_payable", String.valueOf(total), "credit_used", String.valueOf(used),
                "online_amount", String.valueOf(online ? total - used : 0), "created_at", now("yyyy-MM-dd HH:mm:ss"), "time_u", ""));
        setStep(Integer.parseInt(id), online && used < total ? 0 : 100);
        for (Map<String, Integer> item : items) {
            Map<String, String> food = find("food", "ID", String.valueOf(item.get("ID")));
            table("order_foods").add(row("orders_ID", id, "foods_ID", food.get("ID"), "title", food.get("title"),
                    "price", food.get("price"), "count", String.valueOf(item.get("count"))));
        }
        return ok("orders_active_count", activeOrders(user.get("ID"), null),
                "orders_active_in_branchs_count", activeOrders(user.get("ID"), branch.get("ID")),
                "ordered_code", id, "branchs_title_fa", branch.get("title"),
                "url_online_pay", online && used < total ? base + "/v2/pay?order=" + id : "");
    }

    private int activeOrders(String userId, String branchId) {
        int count = 0;
        for (Map<String, String> order : table("orders"))
            if (order.get("users_ID").equals(userId) && (branchId == null || order.get("branchs_ID").equals(branchId))
                    && !FINISHED.contains(num(order, "step"))) count++;
        return count;
    }

    private Map<String, Object> orderList(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> order : table("orders")) {
            if (!order.get("users_ID").equals(user.get("ID"))) continue;
            StringJoiner foods = new StringJoiner("، ");
            for (Map<String, String> f : table("order_foods"))
                if (f.get("orders_ID").equals(order.get("ID"))) foods.add(f.get("title") + " × " + f.get("count"));
            list.add(0, obj("users_orders_ID", order.get("ID"), "branchs_title_fa", find("branch", "ID", order.get("branchs_ID")).get("title"),
                    "foods_text", foods.toString(), "created_at", order.get("created_at"),
                    "price_payable", money(num(order, "price_payable")) + TOMAN, "step", order.get("step")));
        }
        return ok("orders", list);
    }

    /** The user's own order named by the parameter, or null. */
    private Map<String, String> ownOrder(Map<String, String> user, String id) {
        Map<String, String> order = find("orders", "ID", id == null ? "" : id.strip());
        return order != null && order.get("users_ID").equals(user.get("ID")) ? order : null;
    }

    private Map<String, Object> orderDetails(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        Map<String, String> order = ownOrder(user, params.get("orders_ID"));
        if (order == null) return fail("سفارش یافت نشد");
        List<Object> foods = new ArrayList<>();
        for (Map<String, String> f : table("order_foods"))
            if (f.get("orders_ID").equals(order.get("ID")))
                foods.add(obj("title_fa", f.get("title"), "food_price", money(num(f, "price") * num(f, "count")) + TOMAN,
                        "foods_ID", num(f, "foods_ID"), "count", num(f, "count")));
        String step = order.get("step");
        Map<String, String> stepText = find("step", "code", step);
        int delivery = num(order, "price_delivery");
        return ok("ID", num(order, "ID"), "branchs_ID", num(order, "branchs_ID"),
                "branchs_title_fa", find("branch", "ID", order.get("branchs_ID")).get("title"),
                "price_real", money(num(order, "price_real")) + TOMAN, "price_tax", money(num(order, "price_tax")) + TOMAN,
                "price_discount", money(num(order, "price_discount")) + TOMAN, "price_payable", money(num(order, "price_payable")) + TOMAN,
                "price_delivery", delivery == 0 ? "رایگان" : money(delivery) + TOMAN,
                "step", Integer.parseInt(step), "step_text", stepText == null ? "" : stepText.get("text"),
                "date", order.get("created_at").substring(0, 10), "time", order.get("created_at").substring(11, 16),
                "time_u", order.get("time_u"), "foods", foods);
    }

    private Map<String, Object> cancelOrder(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        Map<String, String> order = ownOrder(user, params.get("users_orders_ID"));
        if (order == null) return fail("سفارش یافت نشد");
        if (!CANCELLABLE.contains(num(order, "step"))) return fail("این سفارش دیگر قابل لغو نیست");
        setStep(num(order, "ID"), 103);
        int refund = num(order, "credit_used") + (bool(order, "paid") ? num(order, "online_amount") : 0);
        if (refund > 0) credit(user.get("ID"), refund, "لغو سفارش " + order.get("ID"));
        return ok("orders_active_count", activeOrders(user.get("ID"), null),
                "orders_active_in_branchs_count", activeOrders(user.get("ID"), order.get("branchs_ID")), "users_credit", num(user, "credit"));
    }

    private Map<String, Object> rate(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        Map<String, String> order = ownOrder(user, params.get("order_id"));
        if (order == null) return fail("سفارش یافت نشد");
        if (num(order, "step") != 105) return fail("این سفارش هنوز تحویل داده نشده است");
        if (find("ratings", "orders_ID", order.get("ID")) != null) return fail("این سفارش قبلا امتیاز گرفته است");
        Map<String, String> row = row("orders_ID", order.get("ID"), "users_ID", user.get("ID"), "description", params.getOrDefault("description", ""));
        for (String key : List.of("food", "speed", "pack")) {
            int score = parse(params.get(key));
            if (score < 0 || score > 5) return fail("امتیاز نامعتبر است");
            row.put(key, String.valueOf(score));
        }
        table("ratings").add(row);
        return ok();
    }

    private Map<String, Object> address(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        String action = params.getOrDefault("add_edit_delete", "");
        if (action.equals("list")) {
            Map<String, String> branch = find("branch", "ID", params.getOrDefault("branch_id", ""));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> address : table("addresses")) {
                if (!address.get("users_ID").equals(user.get("ID"))) continue;
                int[] zone = branch == null ? new int[]{0, 0} : delivery(branch, address);
                Map<String, String> city = find("city", "ID", address.get("city"));
                list.add(obj("ID", address.get("ID"), "address", address.get("address"), "delivery_ID", zone[0], "price", zone[1],
                        "location", city == null ? "" : city.get("title"), "city", num(address, "city"),
                        "lat", Double.parseDouble(address.get("lat")), "lon", Double.parseDouble(address.get("lon")),
                        "gift_allow_from_toman", branch == null ? -1 : num(branch, "gift_from"),
                        "price_gift", branch == null ? 0 : num(branch, "gift_price")));
            }
            return ok("user_address", list);
        }
        Map<String, String> address = null;
        if (action.equals("edit") || action.equals("delete")) {
            address = find("addresses", "ID", params.getOrDefault("users_address_ID", ""));
            if (address == null || !address.get("users_ID").equals(user.get("ID"))) return fail("این آدرس متعلق به شما نیست");
            if (action.equals("delete")) {
                table("addresses").remove(address);
                return ok();
            }
        } else if (!action.equals("add")) return fail("درخواست نامعتبر است");
        if (params.getOrDefault("address", "").isBlank()) return fail("آدرس را کامل وارد کنید");
        if (find("city", "ID", params.getOrDefault("city", "")) == null) return fail("شهر نامعتبر است");
        double lat, lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (Exception e) {
            return fail("موقعیت روی نقشه نامعتبر است");
        }
        if (address == null) table("addresses").add(address = row("ID", nextId("addresses"), "users_ID", user.get("ID")));
        address.put("address", params.get("address"));
        address.put("city", params.get("city"));
        address.put("lat", String.valueOf(lat));
        address.put("lon", String.valueOf(lon));
        return ok("users_address_ID", address.get("ID"));
    }

    /** {zone number, delivery price} for an address from a branch; {0, -1} outside its zones. */
    private int[] delivery(Map<String, String> branch, Map<String, String> address) {
        double la1 = Math.toRadians(Double.parseDouble(branch.get("lat"))), la2 = Math.toRadians(Double.parseDouble(address.get("lat")));
        double dLon = Math.toRadians(Double.parseDouble(address.get("lon")) - Double.parseDouble(branch.get("lon")));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        double km = 2 * 6371 * Math.asin(Math.sqrt(h));
        String[] zones = branch.get("zones").split(",");
        for (int i = 0; i < zones.length; i++) {
            String[] zone = zones[i].split(":");
            if (km <= Double.parseDouble(zone[0])) return new int[]{i + 1, Integer.parseInt(zone[1].strip())};
        }
        return new int[]{0, -1};
    }

    private Map<String, Object> logout(Map<String, String> params) {
        Map<String, String> user = user(params);
        if (user == null) return denied(params);
        user.put("logged_in", "false");
        user.put("a_token", "");
        table("tokens").removeIf(t -> t.get("users_ID").equals(user.get("ID")));
        return ok();
    }

    private Map<String, Object> token(Map<String, String> params) {
        String token = params.getOrDefault("a_token", "");
        if (token.isEmpty()) return fail("توکن ارسال نشده است");
        Map<String, String> user = find("users", "ID", params.getOrDefault("users_ID", ""));
        if (user != null) user.put("a_token", token);
        saveToken(token, user == null ? "" : user.get("ID"), params.getOrDefault("imei_code", ""));
        return ok();
    }

    private void saveToken(String token, String userId, String imei) {
        if (token.isEmpty()) return;
        table("tokens").removeIf(t -> t.get("a_token").equals(token));
        table("tokens").add(row("a_token", token, "users_ID", userId, "imei_code", imei, "created_at", now("yyyy-MM-dd HH:mm:ss")));
    }

    /** The bank's gateway: sends the browser back to the app's return link, failed unless the order
     *  was set paid by setPaid. Link: <pay_return>/pay/<key>/order/<id>/credit/<user's credit>. */
    private Object pay(Map<String, String> params) {
        Map<String, String> order = find("orders", "ID", params.getOrDefault("order", ""));
        if (order == null) return null;
        Map<String, String> shop = shop();
        String link = shop.get("pay_return") + "/pay/" + shop.get(bool(order, "paid") ? "success_key" : "failed_key")
                + "/order/" + order.get("ID") + "/credit/" + find("users", "ID", order.get("users_ID")).get("credit");
        Reply page = page("درگاه پرداخت", "<a href=\"" + link + "\">" + link + "</a>");
        return new Reply(302, page.type(), page.body(), link);
    }

    private static Reply page(String title, String text) {
        String html = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8), null);
    }

    /** A small PNG of one colour, chosen by the image's name. */
    private static Reply image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    // ---- tables and small helpers ----

    private List<Map<String, String>> table(String name) {
        return db.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private Map<String, String> find(String name, String key, String value) {
        for (Map<String, String> row : table(name)) if (value != null && value.equals(row.get(key))) return row;
        return null;
    }

    private Map<String, String> shop() {
        return table("shop").get(0);
    }

    private String nextId(String name) {
        int start = name.equals("orders") ? 1001 : 1;
        return String.valueOf(ids.merge(name, start, (a, b) -> a + 1));
    }

    static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    static int num(Map<String, String> row, String key) {
        return Integer.parseInt(row.get(key).strip());
    }

    static int parse(String text) {
        try {
            return Integer.parseInt(text.strip());
        } catch (Exception e) {
            return -1;
        }
    }

    static boolean bool(Map<String, String> row, String key) {
        return Boolean.parseBoolean(row.get(key));
    }

    /** Whether a comma list such as "1,2" holds the value. */
    static boolean in(String list, String value) {
        for (String item : list.split(",")) if (item.strip().equals(value)) return true;
        return false;
    }

    static String money(int amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }
}
