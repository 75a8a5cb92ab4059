/*
 * Stand-in for the app's backend (its server can't be had here): a small working server on this
 * machine. It keeps users, their credits and events in memory, seeded from catalogue.json beside
 * it, checks the signature that the app's HMACHelper makes, and computes every answer from the
 * request and its state.
 */
package net.telrerio.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    public static final int PORT = 8089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static BackendServer running;

    private final HttpServer server;
    private final JsonObject catalogue;
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private int nextUserId = 1;

    /** A user of the backend, by auth token. */
    public static class User {
        int id;
        String authToken;
        int credits;
        String countryCode = "US";
        String inviteCode;
        boolean invitable = true;
        String fbUid = "";
        String deviceToken;
        final List<JsonObject> events = new ArrayList<>();
        final List<Integer> contestsJoined = new ArrayList<>();
        final List<Reservation> reservations = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<String> missions = new ArrayList<>();
        final List<JsonObject> clicks = new ArrayList<>();
        final List<JsonObject> uncollectedOffers = new ArrayList<>();
        final Map<String, JsonObject> videoIntents = new LinkedHashMap<>();
        /** Play & Earn progress by game: the stage completed last, and the pending stage's uuid and unlock time. */
        final Map<String, int[]> stagesCompleted = new LinkedHashMap<>();
        final Map<String, String> pendingStageUuids = new LinkedHashMap<>();
        final Map<String, Long> pendingStagesActiveFrom = new LinkedHashMap<>();
        String googleAdId;
        /** The daily gift: the streak day redeemed last, on which day, and when a won boost ends. */
        int streakDay;
        long lastRedeemDay = -1;
        long boostUntil;
        int boostPercent;
        JsonArray testGroups;

        public int getCredits() {
            return credits;
        }

        public void setCredits(int credits) {
            this.credits = credits;
        }

        /** A message in the user's inbox, such as a special mission's banner. */
        public void addMessage(String subject, String title, int credits) {
            JsonObject content = new JsonObject();
            content.addProperty("title", title);
            content.addProperty("credits", credits);
            JsonObject message = new JsonObject();
            message.addProperty("subject", subject);
            message.add("content", content);
            messages.add(message);
        }

        public List<JsonObject> getEvents() {
            return events;
        }

        public List<Integer> getContestsJoined() {
            return contestsJoined;
        }

        public String getFbUid() {
            return fbUid;
        }

        public String getDeviceToken() {
            return deviceToken;
        }
    }

    /** A gift card the user reserved; it is approved once the catalogue's approval time has passed. */
    static class Reservation {
        JsonObject card;
        JsonObject reward;
        long reservedAt;
        String code;
        String state = "pending";
    }

    /** One request as the routes see it: path groups, and the query and body parameters. */
    static class Call {
        Matcher path;
        Map<String, String> query = new TreeMap<>();
        Map<String, String> body = new TreeMap<>();
        User user;

        String param(String name) {
            return query.containsKey(name) ? query.get(name) : body.get(name);
        }
    }

    interface Route {
        Object answer(Call call) throws HttpError;
    }

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static synchronized BackendServer start() throws IOException {
        if (running == null) {
            running = new BackendServer();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        addRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The catalogue the server answers from; a test may change it while the server runs. */
    public JsonObject catalogue() {
        return catalogue;
    }

    public User user(String authToken) {
        return usersByToken.get(authToken);
    }

    private void addRoutes() {
        routes.put("POST api/v2/users.json", call -> {
            User user = new User();
            synchronized (this) {
                user.id = nextUserId++;
            }
            user.authToken = UUID.randomUUID().toString().replace("-", "");
            user.credits = catalogue.get("starting_credits").getAsInt();
            user.testGroups = catalogue.getAsJsonArray("active_test_groups").deepCopy();
            user.inviteCode = Integer.toString(1000 + user.id, 36).toUpperCase() + user.authToken.substring(0, 4).toUpperCase();
            updateUser(user, call.body);
            usersByToken.put(user.authToken, user);
            return userData(user);
        });
        routes.put("GET api/v2/users/me.json", call -> {
            User user = signedIn(call);
            JsonObject data = userData(user);
            // The app shows the uncollected offers of this answer, which collects them.
            user.uncollectedOffers.clear();
            return data;
        });
        routes.put("PUT api/v2/users/me.json", call -> {
            User user = signedIn(call);
            updateUser(user, call.body);
            return userData(user);
        });
        routes.put("GET api/v2/versions/valid.json", call -> {
            String current = catalogue.get("current_version").getAsString();
            JsonObject answer = new JsonObject();
            answer.addProperty("update", compareVersions(call.param("version"), current) < 0);
            answer.addProperty("current_version", current);
            answer.addProperty("update_url", catalogue.get("update_url").getAsString());
            return answer;
        });
        routes.put("GET api/v2/countries.json", call -> {
            signedIn(call);
            return catalogue.get("countries");
        });
        routes.put("GET api/v2/contests.json", call -> {
            signedIn(call);
            return contest();
        });
        addGiftCardRoutes();
        addOfferRoutes();
        addVideoRoutes();
        addStageRoutes();
        addDailyRewardRoutes();
        routes.put("POST api/v2/invitations/accept/([A-Za-z0-9]+).json", call -> {
            User user = signedIn(call);
            synchronized (this) {
                User inviter = null;
                for (User other : usersByToken.values()) {
                    if (other.inviteCode.equalsIgnoreCase(call.path.group(1))) {
                        inviter = other;
                    }
                }
                if (inviter == null) {
                    throw new HttpError(404, "unknown invite code");
                } else if (inviter == user) {
                    throw new HttpError(422, "own invite code");
                } else if (!user.invitable) {
                    throw new HttpError(409, "invitation already accepted");
                }
                user.invitable = false;
                user.credits += catalogue.get("invite_credits").getAsInt();
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            return answer;
        });
        routes.put("PUT api/v2/conditional_bonus/(\\w+)/sign_up", call -> {
            User user = signedIn(call);
            JsonObject mission = catalogue.getAsJsonObject("missions").getAsJsonObject(call.path.group(1));
            if (mission == null) {
                throw new HttpError(404, "This mission is unknown.");
            }
            JsonObject answer = new JsonObject();
            JsonArray messages = new JsonArray();
            synchronized (user) {
                if (user.missions.contains(call.path.group(1))) {
                    answer.addProperty("status", "comeback");
                } else {
                    user.missions.add(call.path.group(1));
                    user.addMessage("banner", mission.get("title").getAsString(), mission.get("credits").getAsInt());
                    messages.add(user.messages.get(user.messages.size() - 1));
                    answer.addProperty("status", "signed_up");
                }
            }
            answer.add("messages", messages);
            return answer;
        });
        routes.put("POST api/v2/events", call -> {
            User user = signedIn(call);
            JsonElement events = JsonParser.parseString(String.valueOf(call.body.get("events")));
            synchronized (user) {
                for (JsonElement event : events.isJsonArray() ? events.getAsJsonArray() : wrap(events)) {
                    user.events.add(event.getAsJsonObject());
                }
            }
            return new JsonObject();
        });
        routes.put("GET api/v2/events.json", call -> {
            JsonArray events = new JsonArray();
            for (JsonObject event : signedIn(call).events) {
                events.add(event);
            }
            JsonObject answer = new JsonObject();
            answer.add("events", events);
            return answer;
        });
    }

    private void addGiftCardRoutes() {
        routes.put("GET api/v2/gift_cards.json", call -> {
            signedIn(call);
            String country = String.valueOf(call.param("country"));
            JsonArray rewards = new JsonArray();
            JsonArray topRewards = new JsonArray();
            for (JsonElement element : catalogue.getAsJsonArray("rewards")) {
                JsonObject reward = element.getAsJsonObject();
                if (!offeredIn(reward, country)) {
                    continue;
                }
                JsonObject shown = reward.deepCopy();
                shown.remove("countries");
                for (JsonElement card : shown.getAsJsonArray("gift_cards")) {
                    JsonObject giftCard = card.getAsJsonObject();
                    giftCard.addProperty("sold", giftCard.get("stock").getAsInt() <= 0);
                    giftCard.addProperty("icon_monochrome", reward.get("icon_monochrome").getAsString());
                    giftCard.addProperty("color", reward.get("color").getAsString());
                    giftCard.remove("stock");
                    if (giftCard.has("top")) {
                        giftCard.remove("top");
                        topRewards.add(giftCard);
                    }
                }
                rewards.add(shown);
            }
            JsonObject answer = new JsonObject();
            answer.add("rewards", rewards);
            answer.add("top_rewards", topRewards);
            return answer;
        });
        routes.put("POST api/v2/gift_cards/(\\d+)/reserve.json", call -> {
            User user = signedIn(call);
            JsonObject answer = new JsonObject();
            synchronized (this) {
                JsonObject card = null;
                JsonObject ofReward = null;
                for (JsonElement reward : catalogue.getAsJsonArray("rewards")) {
                    for (JsonElement giftCard : reward.getAsJsonObject().getAsJsonArray("gift_cards")) {
                        if (giftCard.getAsJsonObject().get("id").getAsString().equals(call.path.group(1))) {
                            card = giftCard.getAsJsonObject();
                            ofReward = reward.getAsJsonObject();
                        }
                    }
                }
                int credits = card == null ? 0 : card.get("credits").getAsInt();
                int cashedOut = 0;
                for (Reservation reservation : user.reservations) {
                    cashedOut += reservation.card.get("credits").getAsInt();
                }
                int limit = catalogue.get("cash_out_limit").getAsInt();
                String error = null;
                if (card == null) {
                    error = "This gift card does not exist.";
                } else if (card.get("stock").getAsInt() <= 0) {
                    error = "This gift card is sold out.";
                } else if (user.credits < credits) {
                    error = "You don't have enough credits for this gift card.";
                } else if (cashedOut + credits > limit) {
                    error = "You can't cash out more than " + limit + " credits without VIP status.";
                }
                if (error != null) {
                    answer.addProperty("status", "error");
                    answer.addProperty("error", error);
                    return answer;
                }
                card.addProperty("stock", card.get("stock").getAsInt() - 1);
                user.credits -= credits;
                Reservation reservation = new Reservation();
                reservation.card = card;
                reservation.reward = ofReward;
                reservation.reservedAt = System.currentTimeMillis();
                user.reservations.add(reservation);
            }
            answer.addProperty("status", "pending");
            return answer;
        });
        routes.put("GET api/v2/gift_cards/my.json", call -> {
            User user = signedIn(call);
            JsonArray cards = new JsonArray();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (Reservation reservation : user.reservations) {
                approve(user, reservation);
                JsonObject card = new JsonObject();
                card.addProperty("id", reservation.card.get("id").getAsInt());
                card.addProperty("name", reservation.card.get("name").getAsString());
                card.addProperty("credits", reservation.card.get("credits").getAsInt());
                card.addProperty("icon_monochrome", reservation.reward.get("icon_monochrome").getAsString());
                card.addProperty("icon", reservation.reward.get("icon_monochrome").getAsString());
                card.addProperty("color", reservation.reward.get("color").getAsString());
                card.addProperty("state", reservation.state);
                card.addProperty("code", reservation.code);
                card.addProperty("reserved_at", format.format(new Date(reservation.reservedAt)));
                cards.add(card);
            }
            return cards;
        });
    }

    /** Once the approval time has passed, a card of the user's country is accepted with a code, any other is rejected. */
    private void approve(User user, Reservation reservation) {
        long due = reservation.reservedAt + catalogue.get("approval_seconds").getAsLong() * 1000;
        if (reservation.state.equals("pending") && System.currentTimeMillis() >= due) {
            if (offeredIn(reservation.reward, user.countryCode)) {
                reservation.state = "accepted";
                reservation.code = UUID.randomUUID().toString().substring(0, 12).toUpperCase();
            } else {
                reservation.state = "rejected";
            }
        }
    }

    private static boolean offeredIn(JsonObject reward, String country) {
        for (JsonElement code : reward.getAsJsonArray("countries")) {
            if (code.getAsString().equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }

    private void addOfferRoutes() {
        routes.put("GET api/v2/offerwalls/bonus.json", call -> {
            signedIn(call);
            JsonObject answer = offerWall("bonus", Integer.MAX_VALUE);
            if ("1".equals(call.param("contest"))) {
                answer.add("contest", contest());
            }
            return answer;
        });
        for (String wall : new String[]{"power", "android"}) {
            routes.put("GET api/v2/offerwalls/" + wall + ".json", call -> {
                signedIn(call);
                return offerWall(wall, call.param("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(call.param("limit")));
            });
        }
        // The offers of the lock screen, with the names of the app's offer properties.
        routes.put("GET api/v2/offers.json", call -> {
            signedIn(call);
            JsonArray offers = new JsonArray();
            for (JsonElement element : offerWall("android", call.param("limit") == null ? Integer.MAX_VALUE
                    : Integer.parseInt(call.param("limit"))).getAsJsonArray("offers")) {
                JsonObject offer = new JsonObject();
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    offer.add(camelCase(field.getKey()), field.getValue());
                }
                offers.add(offer);
            }
            return offers;
        });
        routes.put("GET api/v2/campaigns.json", call -> {
            signedIn(call);
            JsonArray campaigns = new JsonArray();
            for (JsonElement element : catalogue.getAsJsonArray("campaigns")) {
                boolean matches = true;
                for (Map.Entry<String, String> param : call.query.entrySet()) {
                    if (!java.util.Arrays.asList("u", "a", "timestamp", "vkey").contains(param.getKey())) {
                        JsonElement value = element.getAsJsonObject().get(param.getKey());
                        matches &= value != null && value.getAsString().equals(param.getValue());
                    }
                }
                if (matches) {
                    campaigns.add(element);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("campaigns", campaigns);
            return answer;
        });
        routes.put("POST api/v2/offer_clicks.json", call -> {
            User user = signedIn(call);
            JsonObject offer = null;
            for (JsonElement element : catalogue.getAsJsonArray("offers")) {
                if (element.getAsJsonObject().get("id").getAsString().equals(call.param("external_offer_id"))) {
                    offer = element.getAsJsonObject();
                }
            }
            if (offer == null) {
                throw new HttpError(410, "This offer is no longer available.");
            }
            JsonObject click = new JsonObject();
            synchronized (user) {
                click.addProperty("id", user.id + "-" + (user.clicks.size() + 1));
                click.addProperty("offer_id", offer.get("id").getAsString());
                user.clicks.add(click);
            }
            JsonObject answer = new JsonObject();
            String link = offer.get("link").getAsString();
            answer.addProperty("redirect_url", link + (link.contains("?") ? "&" : "?") + "click_id=" + click.get("id").getAsString());
            return answer;
        });
        routes.put("POST api/v2/contests/(\\d+)/join.json", call -> {
            User user = signedIn(call);
            int id = Integer.parseInt(call.path.group(1));
            JsonObject answer = new JsonObject();
            synchronized (user) {
                if (id != catalogue.getAsJsonObject("contest").get("id").getAsInt()) {
                    answer.addProperty("status", "error");
                    answer.addProperty("error", "This contest is over.");
                } else if (user.contestsJoined.contains(id)) {
                    answer.addProperty("status", "error");
                    answer.addProperty("error", "You have already joined this contest.");
                } else {
                    user.contestsJoined.add(id);
                    answer.addProperty("status", "ok");
                }
            }
            return answer;
        });
    }

    private static final long DAY_MILLIS = 24 * 3600 * 1000L;

    private void addDailyRewardRoutes() {
        routes.put("GET api/v2/daily_rewards.json", call -> {
            User user = signedIn(call);
            JsonObject box = new JsonObject();
            synchronized (user) {
                long now = System.currentTimeMillis();
                boolean redeemable = user.lastRedeemDay != now / DAY_MILLIS;
                int day = redeemable ? nextStreakDay(user, now) : user.streakDay;
                box.addProperty("day", day);
                box.addProperty("redeemable", redeemable);
                box.addProperty("countdown", redeemable ? 0 : (DAY_MILLIS - now % DAY_MILLIS) / 1000);
                box.addProperty("credits", catalogue.getAsJsonObject("daily_gift").getAsJsonArray("credits").get(day - 1).getAsInt());
                box.addProperty("boost_countdown", Math.max(0, (user.boostUntil - now) / 1000));
                box.addProperty("boost_factor", user.boostUntil > now ? 1 + user.boostPercent / 100f : 1f);
            }
            JsonObject answer = new JsonObject();
            answer.add("daily_gift", box);
            return answer;
        });
        // One box a day: its credits, or a boost of the credits of every offer for a while.
        routes.put("POST api/v2/daily_rewards/redeem", call -> {
            User user = signedIn(call);
            JsonObject reward = new JsonObject();
            synchronized (user) {
                long now = System.currentTimeMillis();
                if (user.lastRedeemDay == now / DAY_MILLIS) {
                    throw new HttpError(409, "The gift of today is redeemed already.");
                }
                int day = nextStreakDay(user, now);
                JsonObject gift = catalogue.getAsJsonObject("daily_gift");
                int credits = gift.getAsJsonArray("credits").get(day - 1).getAsInt();
                int boost = gift.getAsJsonArray("boosts").get(day - 1).getAsInt();
                user.credits += credits;
                if (boost > 0) {
                    user.boostPercent = boost;
                    user.boostUntil = now + gift.get("boost_minutes").getAsLong() * 60 * 1000;
                }
                user.streakDay = day;
                user.lastRedeemDay = now / DAY_MILLIS;
                reward.addProperty("day", day);
                reward.addProperty("credits", credits);
                reward.addProperty("boost", boost);
                reward.addProperty("boost_countdown", Math.max(0, (user.boostUntil - now) / 1000));
            }
            return reward;
        });
    }

    /** The streak goes on from the day before, after day 7 with day 1 again; a missed day starts it over. */
    private static int nextStreakDay(User user, long now) {
        return user.lastRedeemDay == now / DAY_MILLIS - 1 ? user.streakDay % 7 + 1 : 1;
    }

    private void addStageRoutes() {
        routes.put("GET api/v2/offer_stages/status.json", call -> {
            User user = signedIn(call);
            JsonArray statuses = new JsonArray();
            synchronized (user) {
                for (JsonElement game : catalogue.getAsJsonArray("stage_games")) {
                    statuses.add(stageStatus(user, game.getAsJsonObject()));
                }
            }
            return statuses;
        });
        routes.put("GET api/v2/offerwalls/stage_offers.json", call -> {
            signedIn(call);
            return offerWall("stage", Integer.MAX_VALUE);
        });
        // The pending stage is completed once it is unlocked and ssig proves the device and the app.
        routes.put("PATCH api/v2/offer_stages/([\\w-]+)/complete", call -> {
            User user = signedIn(call);
            String uuid = call.path.group(1);
            String expected = sha1(uuid + user.googleAdId + catalogue.get("play_and_earn_secret").getAsString());
            if (!expected.equals(call.param("ssig"))) {
                throw new HttpError(403, "bad stage signature");
            }
            synchronized (user) {
                for (JsonElement element : catalogue.getAsJsonArray("stage_games")) {
                    JsonObject game = element.getAsJsonObject();
                    String bundle = game.get("bundle_id").getAsString();
                    if (uuid.equals(user.pendingStageUuids.get(bundle))) {
                        if (user.pendingStagesActiveFrom.get(bundle) > System.currentTimeMillis()) {
                            throw new HttpError(404, "This stage is not unlocked yet.");
                        }
                        int completed = user.stagesCompleted.get(bundle)[0] + 1;
                        JsonObject stage = game.getAsJsonArray("stages").get(completed).getAsJsonObject();
                        user.credits += stage.get("credits").getAsInt();
                        user.stagesCompleted.get(bundle)[0] = completed;
                        user.pendingStageUuids.remove(bundle);
                        JsonArray stages = game.getAsJsonArray("stages");
                        if (completed + 1 < stages.size()) {
                            user.pendingStagesActiveFrom.put(bundle, System.currentTimeMillis()
                                    + stages.get(completed + 1).getAsJsonObject().get("unlock_after").getAsLong() * 1000);
                        }
                        return stageStatus(user, game);
                    }
                }
            }
            throw new HttpError(404, "This stage is unknown.");
        });
    }

    /** The user's progress in a game of Play & Earn; a game not played yet has its first stage pending. */
    private JsonObject stageStatus(User user, JsonObject game) {
        String bundle = game.get("bundle_id").getAsString();
        JsonArray stages = game.getAsJsonArray("stages");
        int completed = user.stagesCompleted.computeIfAbsent(bundle, key -> new int[]{-1})[0];
        int earned = 0;
        int maximum = 0;
        for (int i = 0; i < stages.size(); i++) {
            maximum += stages.get(i).getAsJsonObject().get("credits").getAsInt();
            earned += i <= completed ? stages.get(i).getAsJsonObject().get("credits").getAsInt() : 0;
        }
        JsonObject status = new JsonObject();
        status.addProperty("bundle_id", bundle);
        status.addProperty("title", game.get("title").getAsString());
        status.addProperty("icon", game.get("icon").getAsString());
        status.addProperty("total_credits", String.valueOf(earned));
        status.addProperty("maximum_credits", String.valueOf(maximum));
        if (completed >= 0) {
            status.add("last_completed_stage", pendingStage(stages.get(completed).getAsJsonObject(), null, 0));
        }
        if (completed + 1 < stages.size()) {
            String uuid = user.pendingStageUuids.computeIfAbsent(bundle, key -> UUID.randomUUID().toString());
            long activeFrom = user.pendingStagesActiveFrom.computeIfAbsent(bundle, key -> System.currentTimeMillis());
            status.add("pending_stage", pendingStage(stages.get(completed + 1).getAsJsonObject(), uuid, activeFrom));
        }
        return status;
    }

    private static JsonObject pendingStage(JsonObject stage, String uuid, long activeFrom) {
        JsonObject pending = stage.deepCopy();
        pending.remove("unlock_after");
        pending.addProperty("uuid", uuid);
        if (uuid != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            pending.addProperty("active_from", format.format(new Date(activeFrom)));
        }
        return pending;
    }

    static String sha1(String text) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addVideoRoutes() {
        routes.put("POST api/v2/video_intents", call -> {
            User user = signedIn(call);
            JsonObject placement = catalogue.getAsJsonObject("video_placements").getAsJsonObject(String.valueOf(call.param("placement")));
            if (placement == null) {
                throw new HttpError(404, "no such placement");
            }
            JsonObject intent = new JsonObject();
            synchronized (user) {
                intent.addProperty("id", user.id + "-v" + (user.videoIntents.size() + 1));
                user.videoIntents.put(intent.get("id").getAsString(), intent);
            }
            intent.addProperty("placement", call.param("placement"));
            JsonObject reward = new JsonObject();
            reward.addProperty("one_time_credits", String.valueOf(placement.get("reward_value").getAsInt()));
            intent.add("reward", reward);
            JsonObject requestParams = new JsonObject();
            requestParams.addProperty("callback_url", BASE_URL + "api/v2/video_intents/" + intent.get("id").getAsString() + "/watched");
            intent.add("request_params", requestParams);
            return intent;
        });
        // The video network's server reports a watched video; the reward is credited then, once.
        routes.put("POST api/v2/video_intents/([\\w-]+)/watched", call -> {
            for (User user : usersByToken.values()) {
                synchronized (user) {
                    JsonObject intent = user.videoIntents.get(call.path.group(1));
                    if (intent != null) {
                        if (intent.has("watched")) {
                            throw new HttpError(409, "already credited");
                        }
                        intent.addProperty("watched", true);
                        user.credits += intent.getAsJsonObject("reward").get("one_time_credits").getAsInt();
                        return new JsonObject();
                    }
                }
            }
            throw new HttpError(404, "unknown video intent");
        });
        routes.put("GET api/v2/video_placements.json", call -> {
            signedIn(call);
            JsonObject placement = catalogue.getAsJsonObject("video_placements").getAsJsonObject(String.valueOf(call.param("name")));
            JsonArray placements = new JsonArray();
            if (placement != null) {
                placements.add(placement);
            }
            JsonObject answer = new JsonObject();
            answer.add("video_placements", placements);
            return answer;
        });
        // An advertiser reports an offer completed through a click: the user is credited, and the
        // offer waits to be collected in the app.
        routes.put("POST api/v2/postbacks", call -> {
            for (User user : usersByToken.values()) {
                synchronized (user) {
                    for (JsonObject click : user.clicks) {
                        if (click.get("id").getAsString().equals(call.param("click_id")) && !click.has("completed")) {
                            click.addProperty("completed", true);
                            for (JsonElement offer : catalogue.getAsJsonArray("offers")) {
                                if (offer.getAsJsonObject().get("id").getAsString().equals(click.get("offer_id").getAsString())) {
                                    JsonObject completed = offer.getAsJsonObject().deepCopy();
                                    completed.remove("wall");
                                    user.credits += completed.get("credits").getAsInt();
                                    user.uncollectedOffers.add(completed);
                                }
                            }
                            return new JsonObject();
                        }
                    }
                }
            }
            throw new HttpError(404, "unknown click");
        });
    }

    /** The offers of one wall of the catalogue, at most the limit. */
    private JsonObject offerWall(String wall, int limit) {
        JsonArray offers = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("offers")) {
            JsonObject offer = element.getAsJsonObject().deepCopy();
            if (offer.remove("wall").getAsString().equals(wall) && offers.size() < limit) {
                offer.addProperty("user_credits", offer.get("credits").getAsInt());
                offers.add(offer);
            }
        }
        JsonObject meta = new JsonObject();
        meta.add("offer_types", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("offers", offers);
        answer.add("meta", meta);
        return answer;
    }

    private JsonObject contest() {
        JsonObject contest = catalogue.getAsJsonObject("contest").deepCopy();
        contest.addProperty("link", BASE_URL + "api/v2/contests/" + contest.get("id").getAsInt() + "/join.json");
        return contest;
    }

    private static String camelCase(String name) {
        StringBuilder camel = new StringBuilder();
        for (String part : name.split("_")) {
            camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return camel.toString();
    }

    private static JsonArray wrap(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private void updateUser(User user, Map<String, String> body) {
        if (body.get("fb_uid") != null) {
            user.fbUid = body.get("fb_uid");
        }
        if (body.get("google_advertising_id") != null) {
            user.googleAdId = body.get("google_advertising_id");
        }
        if (body.get("device_token") != null) {
            user.deviceToken = body.get("device_token");
        }
    }

    private JsonObject userData(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("auth_token", user.authToken);
        json.addProperty("credits", user.credits);
        json.addProperty("country_code", user.countryCode);
        json.addProperty("invite_code", user.inviteCode);
        json.addProperty("invitable", user.invitable);
        json.addProperty("connected_with_facebook", !user.fbUid.isEmpty());
        JsonObject data = new JsonObject();
        data.add("user", json);
        data.add("banners", new JsonArray());
        data.add("active_test_groups", user.testGroups);
        JsonArray uncollected = new JsonArray();
        for (JsonObject offer : user.uncollectedOffers) {
            uncollected.add(offer);
        }
        data.add("uncollected_offers", uncollected);
        JsonArray messages = new JsonArray();
        for (JsonObject message : user.messages) {
            messages.add(message);
        }
        data.add("messages", messages);
        return data;
    }

    private User signedIn(Call call) throws HttpError {
        if (call.user == null) {
            throw new HttpError(401, "unknown user");
        }
        return call.user;
    }

    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i].replaceAll("\\D", "0")) : 0;
            int r = i < right.length ? Integer.parseInt(right[i].replaceAll("\\D", "0")) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            // A path that starts with "//" would read as an authority, so the raw request line is split here.
            String[] target = exchange.getRequestURI().toString().split("\\?", 2);
            String path = target[0].replaceAll("/+", "/").substring(1);
            Call call = new Call();
            parseForm(target.length > 1 ? target[1] : null, call.query);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    call.body.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            } else {
                parseForm(body, call.body);
            }
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null && exchange.getRequestMethod().equals("POST") ? override : exchange.getRequestMethod();
            answer = route(method, path, call);
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            status = 500;
            answer = new JsonObject();
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String path, Call call) throws HttpError {
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            String[] key = route.getKey().split(" ", 2);
            Matcher matcher = Pattern.compile(key[1]).matcher(path);
            if (key[0].equals(method) && matcher.matches()) {
                call.path = matcher;
                if (route.getKey().endsWith("/watched") || route.getKey().equals("POST api/v2/postbacks")) {
                    if (!catalogue.get("video_network_key").getAsString().equals(call.param("network_key"))) {
                        throw new HttpError(403, "unknown network");
                    }
                } else if (!route.getKey().equals("POST api/v2/users.json")) {
                    checkSignature(call);
                }
                String token = call.param("u");
                call.user = token == null ? null : usersByToken.get(token);
                return route.getValue().answer(call);
            }
        }
        throw new HttpError(404, "no such endpoint");
    }

    /** The signature is vkey, over the other parameters of the query or, without one there, of the body. */
    private void checkSignature(Call call) throws HttpError {
        Map<String, String> signed = call.query.containsKey("vkey") ? call.query : call.body;
        JsonElement secret = catalogue.getAsJsonObject("keys").get(String.valueOf(signed.get("a")));
        if (secret == null || signed.get("vkey") == null || !signed.get("vkey").equals(sign(secret.getAsString(), signed))) {
            throw new HttpError(403, "bad signature");
        }
    }

    static String sign(String secret, Map<String, String> params) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("vkey")) {
                content.append(content.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.HexFormat.of().formatHex(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            into.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }
}
