/*
 * Stand-in for the app's server (the passenger API of API.md), which cannot be had here.
 * It binds to 127.0.0.1, keeps all state in memory and computes every answer from the requests it
 * got. Rides move on only through the dispatcher/driver methods below (no timers), called by tests
 * or typed into the console of main().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class StubServer {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  // Service area, fares and fees (cents), speeds (m/s)
  static final double AREA_LAT = 37.7749, AREA_LNG = -122.4194, AREA_RADIUS = 60000;
  static final String TZ = "America/Los_Angeles";
  static final String SA_ID = "5a1e0c3e-0000-4000-8000-000000000001";
  static final int BASE_FARE = 350, PER_MILE = 275, PER_MINUTE = 55, MINIMUM_FARE = 800, SERVICE_FEE = 150;
  static final int CANCEL_FEE = 500, NO_SHOW_FEE = 500, INVITER_AMOUNT = 1000, INVITEE_AMOUNT = 1000;
  static final int PROGRAM_CARD_BALANCE = 5000, PLC_PROGRAM_ID = 7, COUNTDOWN_MINUTES = 30, GUARANTEED_TIP_PERCENT = 15;
  static final double SPEED = 8, ROAD_FACTOR = 1.3;
  static final List<String> ACTIVE = Arrays.asList("hailing", "hail_accepted", "payment_pending", "processing_payment",
      "waiting_for_payment_instrument");
  static final List<String> TERMINAL = Arrays.asList("completed", "canceled", "failed");

  static final Place[] PLACES = {
      new Place("poi-1", "International Airport", "780", "S Airport Blvd", "94128", 37.6213, -122.3790, "airport"),
      new Place("poi-2", "Ferry Building", "1", "Ferry Building", "94111", 37.7955, -122.3937, "poi"),
      new Place("pl-3", "Union Square", "333", "Post St", "94108", 37.7880, -122.4075, null),
      new Place("pl-4", "City Hall", "1", "Dr Carlton B Goodlett Pl", "94102", 37.7793, -122.4193, null),
      new Place("pl-5", "Caltrain Station", "700", "4th St", "94107", 37.7766, -122.3947, null),
      new Place("pl-6", "Golden Gate Park", "501", "Stanyan St", "94117", 37.7694, -122.4531, null),
      new Place("pl-7", "Mission Dolores", "3321", "16th St", "94114", 37.7642, -122.4270, null)};

  /** One request as received: method, path (no leading slash), decoded query and JSON (or form) body. */
  public static class Req {
    public final String method, path;
    public final Map<String, String> query;
    public final JsonObject body;

    Req(String method, String path, Map<String, String> query, JsonObject body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path + (query.isEmpty() ? "" : " " + query) + (body == null ? "" : " " + body);
    }
  }

  /** A promo code; tests may change the fields after seeding (driverId makes it a driver's code). */
  public static class Promo {
    public int amount, giverAmount, maxRedemptions;
    public String ownerType = "Passenger", giverName = "";
    public Integer driverId;
    public boolean expired, newUsersOnly;
    Passenger giver;
    final Set<String> passengers = new HashSet<>(), devices = new HashSet<>();

    Promo(int amount) {
      this.amount = amount;
    }
  }

  static class Place {
    final String id, name, number, street, zip, icon;
    final double lat, lng;

    Place(String id, String name, String number, String street, String zip, double lat, double lng, String icon) {
      this.id = id;
      this.name = name;
      this.number = number;
      this.street = street;
      this.zip = zip;
      this.lat = lat;
      this.lng = lng;
      this.icon = icon;
    }

    String formatted() {
      return number + " " + street + ", San Francisco, CA " + zip;
    }
  }

  static class Passenger {
    String id, email, password, telephone, firstName, oauthProvider, oauthId, consentAt, deviceToken;
    int tip = 20, credit, newCredit;
    boolean consent, deleted;
    final List<Card> cards = new ArrayList<>();

    String referralCode() {
      String name = firstName == null ? "" : firstName.replaceAll("[^A-Za-z]", "").toUpperCase();
      return name.substring(0, Math.min(6, name.length())) + id;
    }

    JsonObject json() {
      List<JsonObject> instruments = new ArrayList<>();
      for (Card c : cards) instruments.add(c.json);
      return obj("id", id, "email", email, "telephone", telephone, "first_name", firstName, "referral_code", referralCode(),
          "default_tip_percent", tip, "credit_balance", credit, "credits_since_last_session", newCredit,
          "twillio_consent_accepted", consent, "twillio_consent_accepted_at", consentAt,
          "payment_instruments", instruments, "disabled_features", new ArrayList<String>());
    }
  }

  static class Card {
    final JsonObject json;
    boolean cvvRequired, declined;
    int balance = -1; // program cards only

    Card(JsonObject json) {
      this.json = json;
    }

    String token() {
      return json.get("token").getAsString();
    }
  }

  static class Driver {
    final int id, fleetId, seats;
    final String name, phone, fleet, cab, type;
    final double north, east; // where a free driver shows up, in meters from the point asked about
    Ride ride;
    double lat, lng;

    Driver(int id, String name, String phone, int fleetId, String fleet, String cab, String type, int seats, double north, double east) {
      this.id = id;
      this.name = name;
      this.phone = phone;
      this.fleetId = fleetId;
      this.fleet = fleet;
      this.cab = cab;
      this.type = type;
      this.seats = seats;
      this.north = north;
      this.east = east;
    }

    JsonObject vehicle() {
      return obj("id", 100 + id, "fleet_id", fleetId, "fleet_name", fleet, "seat_count", seats, "vehicle_type", type,
          "cab_number", cab, "cab_number_label", "Cab", "medallion_number", "M" + cab, "fleet", obj("id", fleetId, "name", fleet));
    }
  }

  static class Ride {
    String id, status, failure, hailId, hailStatus, token, penaltyId, substitution;
    Passenger p;
    JsonObject req;
    double lat, lng;
    long pickUpAt, estimatedPickUp;
    boolean scheduled, cash, paid, penaltyWaived;
    int hailOrder, fare = -1, credits, guaranteedTip, gratuity;
    String gratuityType = "percent", guaranteedTipType;
    Driver driver;

    int tolls() {
      return req.has("tolls") ? req.get("tolls").getAsInt() : 0;
    }

    int extras() {
      return req.has("extras") ? req.get("extras").getAsInt() : 0;
    }

    int tipCents() {
      return "cents".equals(gratuityType) ? gratuity : Math.round(Math.max(fare, 0) * gratuity / 100f);
    }
  }

  static class Fail extends RuntimeException {
    final int code;
    final JsonObject body;

    Fail(int code, JsonObject body) {
      super(code + " " + body);
      this.code = code;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final List<Req> log = new ArrayList<>();
  private final List<JsonObject> events = new ArrayList<>();
  private final Map<String, Passenger> passengers = new LinkedHashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, Ride> rides = new LinkedHashMap<>();
  private final Map<String, Promo> promos = new HashMap<>();
  private final List<Driver> fleet = Arrays.asList(
      new Driver(11, "Sam Rivera", "4155550111", 3, "Bay Cabs", "1042", "sedan", 4, 100, 40),
      new Driver(12, "Robin Chen", "4155550112", 3, "Bay Cabs", "1077", "sedan", 4, -300, 250),
      new Driver(13, "Kim Novak", "4155550113", 4, "Metro Taxi", "2210", "suv", 6, 600, -400),
      new Driver(14, "Lee Patel", "4155550114", 4, "Metro Taxi", "2301", "RampVan", 4, -900, -700));
  private int nextId = 1000;
  private boolean analyticsDown;
  private volatile boolean unreachable;
  private String latestRideId;
  /** Id of the service area the context reports; tests may set another. */
  public volatile String areaId = SA_ID;

  /** What the service areas and the app version check answer; tests may change them. */
  public boolean dropoffRequired;
  public String updateAction = "no_update_needed";
  /** The guaranteed tip the service area offers: null (none), "pass_adj" (the passenger picks dollars) or "passenger" (a percent). */
  public String guaranteedTipPayer;
  /** When the app shows the alert for a point of interest within 1 km: "location-viewed", "location-selection" or "hail". */
  public volatile String alertCategory = "location-viewed";

  private StubServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  /** Starts on 127.0.0.1:port; port 0 picks a free one. */
  public static StubServer start(int port) throws IOException {
    StubServer s = new StubServer(port);
    s.server.start();
    return s;
  }

  public void stop() {
    server.stop(0);
  }

  /** e.g. http://127.0.0.1:8089/ */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  // ---------------------------------------------------------------------------------------------
  // Seeding

  public synchronized String addPassenger(String email, String password, String firstName, String telephone) {
    Passenger p = new Passenger();
    p.id = String.valueOf(++nextId);
    p.email = email;
    p.password = password;
    p.firstName = firstName;
    p.telephone = telephone;
    passengers.put(p.id, p);
    return p.id;
  }

  /** Adds a card with CVV and postal code on file; returns its token. */
  public synchronized String addCard(String passengerId, String mask, String type) {
    return newCard(passengers.get(passengerId), mask, type, "12/" + (YearMonth.now().getYear() + 3), true, true, null).token();
  }

  /** Adds a card without CVV on file: rides with it are refused with cvv_required until PUT payment_methods/{token}. */
  public synchronized String addCardNeedingCvv(String passengerId, String mask, String type) {
    return newCard(passengers.get(passengerId), mask, type, "12/" + (YearMonth.now().getYear() + 3), false, true, null).token();
  }

  /** Makes the card's next preauthorization fail (POST rides answers preauthorization_declined). */
  public synchronized void declineCard(String token) {
    findCard(token).declined = true;
  }

  public synchronized Promo addPromoCode(String code, int amount) {
    Promo promo = new Promo(amount);
    promos.put(code.toUpperCase(), promo);
    return promo;
  }

  /** Credit granted by the service, counted as new since the passenger's last session. */
  public synchronized void addCredit(String passengerId, int cents) {
    Passenger p = passengers.get(passengerId);
    p.credit += cents;
    p.newCredit += cents;
  }

  /** A ride the passenger booked earlier, Union Square to the Ferry Building at pickUpAt (epoch seconds); returns its id. */
  public synchronized String bookRide(String passengerId, long pickUpAt) {
    JsonObject[] at = new JsonObject[2];
    for (int i = 0; i < 2; i++) {
      Place pl = PLACES[2 - i];
      at[i] = obj("address_1", pl.number + " " + pl.street, "name", pl.name, "long_name", pl.name, "city", "San Francisco",
          "state", "CA", "postal_code", pl.zip, "country", "US", "latitude", pl.lat, "longitude", pl.lng);
    }
    return s(createRide(passengers.get(passengerId), obj("pick_up_at", pickUpAt, "pick_up_location", at[0], "drop_off_location", at[1])), "id");
  }

  /** Forgets every auth_token, so the next call that needs login answers 401. */
  public synchronized void expireSessions() {
    sessions.clear();
  }

  // ---------------------------------------------------------------------------------------------
  // Moving a ride on, as the dispatcher and its driver would

  public synchronized String latestRideId() {
    return latestRideId;
  }

  /** The ride as GET rides/{id} shows it. */
  public synchronized JsonObject ride(String rideId) {
    return rideJson(rideIn(rideId, "any"));
  }

  /** Sends a booked (scheduled) ride out to the drivers. */
  public synchronized void dispatch(String rideId) {
    Ride r = rideIn(rideId, "booked");
    r.status = "hailing";
    r.hailStatus = "hailing";
  }

  /** The nearest free driver matching the ride's vehicle filter accepts it. */
  public synchronized void accept(String rideId) {
    Ride r = rideIn(rideId, "hailing", "booked");
    String type = r.req.has("vehicle_filter") ? s(o(r.req, "vehicle_filter"), "vehicle_type") : null;
    List<Driver> free = drivers(r.lat, r.lng, "available", type, 0);
    if (free.isEmpty()) throw new IllegalStateException("no free driver for ride " + rideId);
    accept(rideId, free.get(0).id);
  }

  public synchronized void accept(String rideId, int driverId) {
    Ride r = rideIn(rideId, "hailing", "booked");
    Driver d = driver(driverId);
    if (d.ride != null) throw new IllegalStateException("driver " + driverId + " is busy");
    double[] at = offset(r.lat, r.lng, d.north, d.east);
    d.ride = r;
    d.lat = at[0];
    d.lng = at[1];
    r.driver = d;
    r.status = "hail_accepted";
    r.hailId = "h" + (++nextId);
    r.hailOrder++;
    r.hailStatus = "driver_en_route";
    r.estimatedPickUp = now() + road(d.lat, d.lng, r.lat, r.lng) / (long) SPEED;
  }

  /** The dispatcher sends another vehicle than the one booked; the passenger is alerted with this name. */
  public synchronized void substituteVehicle(String rideId, String alertName) {
    rideIn(rideId, "hail_accepted").substitution = alertName;
  }

  public synchronized void arrive(String rideId) {
    Ride r = rideIn(rideId, "hail_accepted");
    r.driver.lat = r.lat;
    r.driver.lng = r.lng;
    r.hailStatus = "driver_on_location";
  }

  public synchronized void startTrip(String rideId) {
    rideIn(rideId, "hail_accepted").hailStatus = "passenger_on_board";
  }

  /** Trip over: the fare (upfront amount if one was agreed, else metered to the drop-off) is invoiced. */
  public synchronized void endTrip(String rideId) {
    Ride r = rideIn(rideId, "hail_accepted");
    JsonObject drop = o(r.req, "drop_off_location");
    int amount = r.req.has("amount") ? r.req.get("amount").getAsInt() : 0;
    if (amount > 0) {
      r.fare = amount - r.tolls() - r.extras();
    } else if (drop != null) {
      int meters = road(r.lat, r.lng, d(drop, "latitude", r.lat), d(drop, "longitude", r.lng));
      r.fare = meterFare(meters, meters / (int) SPEED);
    } else {
      r.fare = MINIMUM_FARE;
    }
    if (drop != null) {
      r.driver.lat = d(drop, "latitude", r.lat);
      r.driver.lng = d(drop, "longitude", r.lng);
    }
    r.status = "payment_pending";
    r.hailStatus = "completed";
    release(r);
  }

  /** The payment went through: credits and the card are charged, the ride is completed. */
  public synchronized void completePayment(String rideId) {
    Ride r = rideIn(rideId, "payment_pending", "processing_payment");
    int total = total(r);
    r.credits = Math.min(r.p.credit, total);
    r.p.credit -= r.credits;
    Card card = r.cash ? null : card(r.p, r.token);
    if (card != null && card.balance >= 0) card.balance = Math.max(0, card.balance - (total - r.credits));
    r.paid = true;
    r.status = "completed";
  }

  /** The charge failed: the card is marked declined and the ride waits for another payment instrument. */
  public synchronized void declinePayment(String rideId) {
    Ride r = rideIn(rideId, "payment_pending", "processing_payment");
    Card card = card(r.p, r.token);
    if (card != null) card.declined = true;
    r.status = "waiting_for_payment_instrument";
  }

  /** The hail's own status as the server may also send it, e.g. payment_pending or driver_did_not_show. */
  public synchronized void hailStatus(String rideId, String status) {
    rides.get(rideId).hailStatus = status;
  }

  /** The driver waited in vain: the ride fails and the passenger gets a no-show penalty. */
  public synchronized void passengerNoShow(String rideId) {
    Ride r = rideIn(rideId, "hail_accepted");
    r.status = "failed";
    r.failure = "passenger_did_not_show";
    r.hailStatus = "passenger_did_not_show";
    r.penaltyId = "pen" + (++nextId);
    release(r);
  }

  /** The ride fails, e.g. could_not_find_driver, timed_out, driver_canceled, system_error. */
  public synchronized void fail(String rideId, String reason) {
    Ride r = rideIn(rideId, "booked", "hailing", "hail_accepted");
    r.status = "failed";
    r.failure = reason;
    if ("driver_canceled".equals(reason) || "timed_out".equals(reason)) r.hailStatus = reason;
    release(r);
  }

  // ---------------------------------------------------------------------------------------------
  // What the app sent

  public synchronized List<Req> requests() {
    return new ArrayList<>(log);
  }

  /** The latest request with this method and path, or null. */
  public synchronized Req lastRequest(String method, String path) {
    for (int i = log.size() - 1; i >= 0; i--) {
      if (log.get(i).method.equals(method) && log.get(i).path.equals(path)) return log.get(i);
    }
    return null;
  }

  /** While unreachable, every request gets no reply (no coverage). */
  public void unreachable(boolean on) {
    unreachable = on;
  }

  /** While down, POST events answers 503. */
  public synchronized void analyticsDown(boolean down) {
    analyticsDown = down;
  }

  /** Analytics events received on POST events (gzipped {"events":[...]}). */
  public synchronized List<JsonObject> analyticsEvents() {
    return new ArrayList<>(events);
  }

  // ---------------------------------------------------------------------------------------------
  // HTTP

  private void handle(HttpExchange x) throws IOException {
    if (unreachable) { // the connection drops with no reply
      x.close();
      return;
    }
    int code = 200;
    JsonElement out;
    try {
      InputStream in = x.getRequestBody();
      if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
      String text = new String(readAll(in), StandardCharsets.UTF_8).trim();
      JsonObject body = text.isEmpty() ? null : text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : form(text);
      String path = URLDecoder.decode(x.getRequestURI().getRawPath(), "UTF-8").replaceAll("^/+|/+$", "");
      Req req = new Req(x.getRequestMethod(), path, query(x.getRequestURI().getRawQuery()), body);
      if (path.startsWith("vehicles/")) { // the cab's photo, as photo_url names it
        synchronized (this) {
          log.add(req);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every vehicles/ path gets the same blank 64x48 PNG, whatever cab number it names, where
        // a real photo URL would serve a picture of that cab.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        x.getResponseHeaders().set("Content-Type", "image/png");
        x.sendResponseHeaders(200, png.size());
        x.getResponseBody().write(png.toByteArray());
        x.close();
        return;
      }
      synchronized (this) {
        log.add(req);
        out = route(req);
      }
    } catch (Fail f) {
      code = f.code;
      out = f.body;
    } catch (RuntimeException e) {
      code = 500;
      out = obj("error", "server_error", "error_message", e.toString());
    }
    byte[] bytes = out == null ? new byte[0] : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) x.getResponseBody().write(bytes);
    x.close();
  }

  private JsonElement route(Req r) {
    String[] seg = r.path.split("/");
    Map<String, String> q = r.query;
    JsonObject b = r.body == null ? new JsonObject() : r.body;
    // calls the app makes without login
    if (at(r, "POST", "login")) return login(b);
    if (at(r, "POST", "oauth/login")) return oauthLogin(b);
    if (at(r, "POST", "passengers")) return signUp(b);
    if (at(r, "POST", "password_resets")) return passwordReset(b);
    if (at(r, "GET", "application_context")) return applicationContext(q);
    if (at(r, "GET", "maps/reverse_geocode")) return reverseGeocode(q);
    if (at(r, "GET", "maps/search")) return search(q);
    if (at(r, "GET", "nearest")) return nearest(q);
    if (at(r, "GET", "eta")) return eta(q);
    if (at(r, "POST", "calculate_fare")) return calculateFare(b);
    if (at(r, "POST", "events")) return analytics(b);

    String token = q.containsKey("auth_token") ? q.get("auth_token") : s(b, "auth_token");
    Passenger me = token == null ? null : passengers.get(sessions.get(token));
    if (me == null || me.deleted) throw fail(401, "error", "unauthorized", "error_message", "auth_token missing or expired");

    if (at(r, "GET", "passengers/*")) return self(me, seg[1]).json();
    if (at(r, "PUT", "passengers/*")) return updatePassenger(self(me, seg[1]), b);
    if (at(r, "PUT", "passengers/*/accept_twillio_consent")) {
      self(me, seg[1]).consent = true;
      me.consentAt = Instant.now().toString();
      return me.json();
    }
    if (at(r, "PUT", "passengers/*/default_payment_method")) {
      makeDefault(self(me, seg[1]), mustCard(me, s(b, "id")));
      return new JsonObject();
    }
    if (at(r, "POST", "passengers/*/credits")) return redeem(self(me, seg[1]), b);
    if (at(r, "POST", "passengers/*/session")) {
      self(me, seg[1]).newCredit = 0;
      return obj("passenger", me.json());
    }
    if (at(r, "POST", "mobile_devices")) {
      me.deviceToken = s(b, "token");
      return new JsonObject();
    }
    if (at(r, "GET", "driverlocations")) return driverLocations(q);
    if (at(r, "GET", "rides")) {
      Ride current = null;
      for (Ride ride : rides.values()) if (ride.p == me && ACTIVE.contains(ride.status)) current = ride;
      return current == null ? null : rideJson(current); // empty 200 body: no current ride
    }
    if (at(r, "POST", "rides")) return createRide(me, b);
    if (at(r, "GET", "rides/*")) return rideJson(mine(me, seg[1], 404));
    if (at(r, "PUT", "rides/*")) return updateRide(mine(me, seg[1], 400), b);
    if (at(r, "POST", "rides/*/cancellation_contract")) {
      Ride ride = mine(me, seg[1], 404);
      boolean fee = "hail_accepted".equals(ride.status) && "driver_on_location".equals(ride.hailStatus);
      return obj("currency", "USD", "amount", fee ? CANCEL_FEE : 0, "waived", false);
    }
    if (at(r, "GET", "rides/*/penalty")) return penalty(mine(me, seg[1], 404));
    if (at(r, "PUT", "rides/*/penalty/*")) {
      Ride ride = mine(me, seg[1], 404);
      if (!seg[3].equals(ride.penaltyId)) throw fail(404, "error", "penalty_not_found");
      ride.penaltyWaived = !"custom".equals(s(b, "excuse"));
      return penalty(ride);
    }
    if (at(r, "POST", "fleets/*/drivers/*/ratings")) {
      Ride ride = mine(me, s(b, "ride_id"), 404);
      if (ride.driver == null || !seg[3].equals(String.valueOf(ride.driver.id)) || !seg[1].equals(String.valueOf(ride.driver.fleetId))) {
        throw fail(404, "error", "driver_not_found");
      }
      return new JsonObject();
    }
    if (at(r, "POST", "feedback")) return new JsonObject();
    if (at(r, "PUT", "split_fare/*")) return obj("id", seg[1], "status", s(b, "status"));
    if (at(r, "GET", "payment_methods")) return me.json().get("payment_instruments");
    if (at(r, "POST", "payment_methods")) return obj("payment_instrument", addPaymentMethod(me, b).json);
    if (at(r, "PUT", "payment_methods/*")) {
      Card card = mustCard(me, seg[1]);
      if (!String.valueOf(s(b, "cvv")).matches("\\d{3,4}") || isEmpty(s(b, "postal_code"))) {
        throw fail(400, "error", "invalid_details", "error_message", "cvv or postal code not valid");
      }
      card.json.addProperty("has_cvv", true);
      card.json.addProperty("has_postal_code", true);
      card.cvvRequired = false;
      return obj("payment_instrument", card.json);
    }
    if (at(r, "DELETE", "payment_methods/*")) {
      Card card = mustCard(me, seg[1]);
      me.cards.remove(card);
      if (card.json.get("default").getAsBoolean() && !me.cards.isEmpty()) makeDefault(me, me.cards.get(0));
      return obj("payment_instruments", me.json().get("payment_instruments"));
    }
    if (at(r, "GET", "payment_methods/balance/*")) {
      Card card = mustCard(me, seg[2]);
      int balance = Math.max(card.balance, 0);
      return obj("approved", !card.declined && card.balance != 0, "balance", String.format("%d.%02d", balance / 100, balance % 100));
    }
    throw fail(404, "error", "not_found", "error_message", r.method + " " + r.path);
  }

  // ---------------------------------------------------------------------------------------------
  // Passengers and sessions

  private JsonObject login(JsonObject b) {
    Passenger p = byEmail(s(b, "email"));
    if (p == null || p.password == null || !p.password.equals(s(b, "password"))) {
      throw fail(403, "error", "invalid_credentials", "error_message", "Invalid email or password");
    }
    return session(p);
  }

  private JsonObject oauthLogin(JsonObject b) {
    String provider = s(b, "oauth_provider"), oauthId = s(b, "oauth_id");
    for (Passenger p : passengers.values()) {
      if (!p.deleted && provider != null && provider.equals(p.oauthProvider) && oauthId != null && oauthId.equals(p.oauthId) && !isEmpty(s(b, "oauth_token"))) {
        return session(p);
      }
    }
    throw fail(403, "error", "no_account", "error_message", "no passenger for this " + provider + " id",
        "user_presentable_title", "Sign in failed", "user_presentable_message", "No account is associated with this " + provider + " account.");
  }

  private JsonObject session(Passenger p) {
    String token = UUID.randomUUID().toString().replace("-", "");
    sessions.put(token, p.id);
    List<JsonObject> scheduled = new ArrayList<>();
    for (Ride r : rides.values()) {
      if (r.p == p && r.scheduled && (r.status.equals("booked") || r.status.equals("hailing") || r.status.equals("hail_accepted"))) {
        // parsed with Gson into the app's Ride, so Java field names and units (ms) where they differ
        JsonObject o = rideJson(r);
        o.remove("vehicle_filter");
        o.addProperty("en_route_announcement_window", 300000);
        o.addProperty("guaranteedTipAmount", r.guaranteedTip);
        scheduled.add(o);
      }
    }
    return obj("auth_token", token, "passenger", p.json(), "scheduled_rides", scheduled);
  }

  private JsonObject signUp(JsonObject b) {
    String email = s(b, "email"), password = s(b, "password"), telephone = s(b, "telephone");
    checkEmail(null, email);
    if (s(b, "oauth_provider") == null && (password == null || password.length() < 6)) {
      throw fail(422, "error", "validation_failed", "error_message", "Password not secure");
    }
    checkTelephone(null, telephone);
    Passenger p = passengers.get(addPassenger(email, password, s(b, "first_name"), telephone));
    p.oauthProvider = s(b, "oauth_provider");
    p.oauthId = s(b, "oauth_id");
    p.consent = b(b, "twillio_consent_accepted");
    p.consentAt = s(b, "twillio_consent_accepted_at");
    if (b.has("default_tip_percent")) p.tip = b.get("default_tip_percent").getAsInt();
    JsonObject res = session(p);
    res.remove("scheduled_rides");
    return res;
  }

  private JsonObject updatePassenger(Passenger p, JsonObject b) {
    JsonObject change = o(b, "passenger");
    if (change != null && change.has("current_password")) {
      if (p.password == null || !p.password.equals(s(change, "current_password"))) throw fail(400, "error", "invalid_current_password");
      if (isEmpty(s(change, "password")) || s(change, "password").length() < 6) {
        throw fail(422, "error", "validation_failed", "error_message", "Password not secure");
      }
      p.password = s(change, "password");
      return p.json();
    }
    if (b(b, "soft_delete")) {
      p.deleted = true;
      sessions.values().removeIf(p.id::equals);
      return new JsonObject();
    }
    if (b.has("email")) checkEmail(p, s(b, "email"));
    if (b.has("telephone")) checkTelephone(p, s(b, "telephone"));
    if (b.has("email")) p.email = s(b, "email");
    if (b.has("telephone")) p.telephone = s(b, "telephone");
    if (b.has("first_name")) p.firstName = s(b, "first_name");
    if (b.has("default_tip_percent")) p.tip = b.get("default_tip_percent").getAsInt();
    if (b(b, "twillio_consent_accepted") && !p.consent) {
      p.consent = true;
      p.consentAt = s(b, "twillio_consent_accepted_at") != null ? s(b, "twillio_consent_accepted_at") : Instant.now().toString();
    }
    return p.json();
  }

  private void checkEmail(Passenger self, String email) {
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      throw fail(422, "error", "validation_failed", "error_message", "Email address failed validation");
    }
    Passenger other = byEmail(email);
    if (other != null && other != self) throw fail(422, "error", "validation_failed", "error_message", "email is already taken");
  }

  private void checkTelephone(Passenger self, String telephone) {
    for (Passenger p : passengers.values()) {
      if (p != self && !p.deleted && !isEmpty(telephone) && telephone.equals(p.telephone)) {
        throw fail(422, "error", "validation_failed", "error_message", "telephone is already taken");
      }
    }
  }

  private JsonObject passwordReset(JsonObject b) {
    if (byEmail(s(b, "email")) == null) throw fail(404, "error", "email_not_found");
    return new JsonObject();
  }

  private JsonObject redeem(Passenger me, JsonObject b) {
    String code = String.valueOf(s(b, "code")).trim().toUpperCase();
    Promo promo = promos.get(code);
    if (promo == null) { // a passenger's referral code
      for (Passenger giver : passengers.values()) {
        if (giver != me && !giver.deleted && giver.referralCode().equals(code)) {
          promo = addPromoCode(code, INVITEE_AMOUNT);
          promo.giver = giver;
          promo.giverName = giver.firstName;
          promo.giverAmount = INVITER_AMOUNT;
          promo.newUsersOnly = true;
        }
      }
    }
    String device = s(b, "device_token");
    boolean hasRides = false;
    for (Ride r : rides.values()) hasRides |= r.p == me;
    if (promo == null) throw fail(400, "error", "invalid_promo_code");
    if (promo.expired) throw fail(400, "error", "code_date_expired");
    if (promo.maxRedemptions > 0 && promo.passengers.size() >= promo.maxRedemptions) {
      throw fail(400, "error", "code_number_of_redemptions_expired");
    }
    if (promo.passengers.contains(me.id)) throw fail(400, "error", "passenger_already_taken");
    if (device != null && promo.devices.contains(device)) throw fail(400, "error", "device_uid_already_taken");
    if (promo.newUsersOnly && hasRides) throw fail(400, "error", "new_users_only");
    promo.passengers.add(me.id);
    if (device != null) promo.devices.add(device);
    me.credit += promo.amount;
    me.newCredit += promo.amount;
    if (promo.giver != null) {
      promo.giver.credit += promo.giverAmount;
      promo.giver.newCredit += promo.giverAmount;
    }
    JsonObject driver = null;
    if (promo.driverId != null) { // models.Driver, parsed with Gson
      Driver d = driver(promo.driverId);
      double lat = d(b, "latitude", AREA_LAT), lng = d(b, "longitude", AREA_LNG);
      double[] at = position(d, lat, lng);
      driver = obj("latitude", at[0], "longitude", at[1], "distance", Math.round(meters(lat, lng, at[0], at[1])), "id", d.id,
          "name", d.name, "vehicle", obj("fleet_name", d.fleet, "fleet_id", d.fleetId, "id", 100 + d.id));
    }
    return obj("passenger", me.json(), "promo_code", obj("owner_type", promo.ownerType,
        "driver_xid", promo.driverId == null ? null : String.valueOf(promo.driverId), "giver_first_name", promo.giverName,
        "giver_amount", promo.giverAmount, "receiver_amount", promo.amount), "driver", driver);
  }

  // ---------------------------------------------------------------------------------------------
  // Payment methods

  private Card addPaymentMethod(Passenger me, JsonObject b) {
    String number = s(b, "card_number");
    Card card;
    if (number != null) { // program card
      if (!number.matches("\\d{6,19}")) {
        throw fail(400, "error", "invalid_card_number", "error_message", "card number not valid",
            "user_presentable_title", "Card not accepted", "user_presentable_message", "Please check the card number.");
      }
      card = newCard(me, number.substring(number.length() - 4), s(b, "type"), s(b, "expire"), true, true, s(b, "method"));
      card.json.addProperty("private_label_card_program_id", b.has("plc_program_id") ? b.get("plc_program_id").getAsInt() : 0);
      card.balance = PROGRAM_CARD_BALANCE;
    } else {
      JsonArray tokenized = b.has("tokenized_card") ? b.getAsJsonArray("tokenized_card") : new JsonArray();
      String processorToken = null;
      for (JsonElement e : tokenized) processorToken = e.getAsJsonObject().has("stripe") ? s(o(e.getAsJsonObject(), "stripe"), "xid") : processorToken;
      if (isEmpty(processorToken) || isEmpty(s(b, "expire"))) {
        throw fail(400, "error", "invalid_card", "error_message", "tokenized card missing",
            "user_presentable_title", "Card not accepted", "user_presentable_message", "Please check the card details.");
      }
      String[] parts = s(b, "expire").split("\\D+");
      int month = Integer.parseInt(parts[0]), year = Integer.parseInt(parts[parts.length - 1]);
      if (YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now())) {
        throw fail(400, "error", "card_expired", "error_message", "card expired",
            "user_presentable_title", "Card expired", "user_presentable_message", "This card has expired.");
      }
      JsonObject wallet = o(b, "wallet_provider_details");
      card = newCard(me, s(b, "mask"), wallet != null ? s(wallet, "real_card_type") : "credit_card", s(b, "expire"),
          !isEmpty(s(b, "cvv")), !isEmpty(s(b, "postal_code")), "credit_card");
      if (wallet != null) card.json.add("wallet_provider_details", wallet);
    }
    if (!isEmpty(s(b, "instrument_alias"))) card.json.addProperty("instrument_alias", s(b, "instrument_alias"));
    if (b(b, "default")) makeDefault(me, card);
    return card;
  }

  private Card newCard(Passenger p, String mask, String type, String expire, boolean hasCvv, boolean hasPostalCode, String method) {
    Card card = new Card(obj("token", "card" + (++nextId), "method", method == null ? "credit_card" : method, "type", type,
        "mask", mask, "instrument_alias", mask, "expiration_date", expire, "default", p.cards.isEmpty(),
        "has_cvv", hasCvv, "has_postal_code", hasPostalCode));
    card.cvvRequired = !hasCvv;
    p.cards.add(card);
    return card;
  }

  private void makeDefault(Passenger p, Card card) {
    for (Card c : p.cards) c.json.addProperty("default", c == card);
  }

  private Card mustCard(Passenger p, String token) {
    Card card = card(p, token);
    if (card == null) throw fail(404, "error", "payment_instrument_not_found");
    return card;
  }

  private Card findCard(String token) {
    for (Passenger p : passengers.values()) if (card(p, token) != null) return card(p, token);
    throw new IllegalArgumentException("no card " + token);
  }

  static Card card(Passenger p, String token) {
    for (Card c : p.cards) if (c.token().equals(token)) return c;
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Rides

  private JsonObject createRide(Passenger me, JsonObject b) {
    JsonObject req = b.deepCopy();
    req.remove("auth_token");
    boolean cash = b.has("payment_type") && b.get("payment_type").getAsInt() == 1;
    Card card = null;
    if (!cash) {
      String token = s(o(b, "payment_instrument"), "token");
      for (Card c : me.cards) if (token == null && c.json.get("default").getAsBoolean()) card = c;
      card = token != null ? card(me, token) : card;
      if (card == null) {
        throw fail(400, "error", "payment_instrument_required", "error_message", "no payment instrument",
            "user_presentable_title", "Payment method needed", "user_presentable_message", "Please add a payment method to request a ride.");
      }
      if (card.cvvRequired) throw fail(400, "error", "cvv_required", "error_message", "cvv needed for card " + card.token());
      // Preauthorization here only checks the declined flag and whether a program card's balance
      // is exactly zero; no payment processor is asked and no hold is placed on the card, unlike a
      // real card preauthorization.
      if (card.declined || card.balance == 0) {
        throw fail(400, "error", "preauthorization_declined", "error_message", "preauthorization declined for card " + card.token());
      }
    }
    JsonObject pickup = o(b, "pick_up_location");
    double lat = d(pickup, "latitude", 0), lng = d(pickup, "longitude", 0);
    if (!inArea(lat, lng)) {
      throw fail(400, "error", "no_service_availability", "error_message", "pickup outside the service area",
          "user_presentable_title", "No service", "user_presentable_message", "Rides are not available at this pickup location.");
    }
    long pickUpAt = b.has("pick_up_at") ? b.get("pick_up_at").getAsLong() : 0;
    boolean scheduled = b.has("drop_off_location") && pickUpAt > 0;
    long when = scheduled ? pickUpAt : now();
    for (Ride r : rides.values()) {
      if (r.p != me) continue;
      if (!scheduled && ACTIVE.contains(r.status)) throw fail(400, "error", "existing_open_ride", "error_message", "open ride " + r.id);
      if (r.status.equals("booked") && Math.abs(r.pickUpAt - when) < COUNTDOWN_MINUTES * 60) {
        throw fail(400, "error", "existing_booked_ride", "error_message", "booked ride " + r.id + " at that time",
            "user_presentable_title", "Ride already booked",
            "user_presentable_message", "You already have a ride booked within " + COUNTDOWN_MINUTES + " minutes of that time.");
      }
    }
    Driver paired = null;
    String driverXid = s(b, "requested_driver_xid"), cabCode = s(b, "requested_promotion_code");
    if (driverXid != null || cabCode != null) { // pay-in-cab: the passenger is already in this cab
      for (Driver d : fleet) {
        if (d.ride == null && (String.valueOf(d.id).equals(driverXid) || d.cab.equalsIgnoreCase(String.valueOf(cabCode)))) paired = d;
      }
      if (paired == null) throw fail(400, "error", "pwf_ride_pairing_mismatch", "error_message", "no free cab matches");
    }
    Ride r = new Ride();
    r.id = String.valueOf(++nextId);
    r.p = me;
    r.req = req;
    r.lat = lat;
    r.lng = lng;
    r.pickUpAt = pickUpAt;
    r.scheduled = scheduled;
    r.cash = cash;
    r.token = card == null ? null : card.token();
    r.status = scheduled ? "booked" : "hailing";
    r.hailId = "h" + (++nextId);
    r.hailStatus = scheduled ? null : "hailing";
    r.gratuity = me.tip;
    JsonObject tip = o(b, "guaranteed_tip_details");
    if (tip != null) {
      r.guaranteedTipType = s(tip, "type");
      r.gratuityType = r.guaranteedTipType;
      r.gratuity = tip.get("amount").getAsInt();
      r.guaranteedTip = "cents".equals(r.guaranteedTipType) ? r.gratuity / 100 : r.gratuity;
    }
    rides.put(r.id, r);
    latestRideId = r.id;
    if (paired != null) {
      accept(r.id, paired.id);
      arrive(r.id);
      startTrip(r.id);
    }
    return rideJson(r);
  }

  private JsonObject updateRide(Ride r, JsonObject b) {
    String status = s(b, "status");
    if ("canceled".equals(status)) {
      if (TERMINAL.contains(r.status)) throw terminal(r);
      if (!r.status.equals("booked") && !r.status.equals("hailing") && !r.status.equals("hail_accepted")) {
        throw fail(400, "error", "illegal_status", "error_message", "ride already in status: " + r.status);
      }
      if ("passenger_on_board".equals(r.hailStatus)) {
        throw fail(400, "error", "illegal_status", "error_message", "ride with passenger on board can not be canceled");
      }
      r.status = "canceled";
      r.hailStatus = "passenger_canceled";
      release(r);
    } else if ("processing_payment".equals(status)) {
      if (TERMINAL.contains(r.status)) throw terminal(r);
      if (!r.status.equals("payment_pending") && !r.status.equals("processing_payment")) {
        throw fail(400, "error", "ride_status_invalid", "error_message", "ride in status " + r.status + " can not move to processing_payment");
      }
      r.status = "processing_payment";
    } else if (status != null) {
      throw fail(400, "error", "ride_status_invalid", "error_message", "status " + status + " can not be set by the passenger");
    }
    JsonObject gratuity = o(b, "gratuity");
    if (gratuity != null) {
      if (r.status.equals("processing_payment") || TERMINAL.contains(r.status)) {
        throw fail(400, "error", r.status.equals("processing_payment") ? "processing_payment" : "illegal_status",
            "error_message", "gratuity of ride in status " + r.status + " can not be changed");
      }
      int amount = gratuity.get("amount").getAsInt();
      if (r.guaranteedTip > 0 && String.valueOf(s(gratuity, "type")).equals(r.guaranteedTipType)
          && amount < ("cents".equals(r.guaranteedTipType) ? r.guaranteedTip * 100 : r.guaranteedTip)) {
        throw fail(400, "error", "guaranteed_tip", "error_message", "gratuity below the guaranteed tip");
      }
      r.gratuityType = s(gratuity, "type");
      r.gratuity = amount;
    }
    JsonObject instrument = o(b, "payment_instrument");
    if (instrument != null) {
      Card card = card(r.p, s(instrument, "token"));
      if (card == null) throw fail(400, "error", "invalid_payment_instrument", "error_message", "unknown payment instrument");
      r.token = card.token();
      r.cash = false;
      if (r.status.equals("waiting_for_payment_instrument")) r.status = "payment_pending";
    }
    return rideJson(r);
  }

  private static Fail terminal(Ride r) {
    return fail(400, "error", "ride_status_terminal", "error_message", "ride already in status: " + r.status);
  }

  private JsonObject penalty(Ride r) {
    if (r.penaltyId == null) throw fail(404, "error", "penalty_not_found");
    return obj("id", r.penaltyId, "amount", NO_SHOW_FEE, "waived", r.penaltyWaived);
  }

  private JsonObject rideJson(Ride r) {
    JsonObject q = r.req;
    Passenger p = r.p;
    JsonObject hail = obj("id", r.hailId, "sort_order", r.hailOrder, "status", r.hailStatus, "currency", "USD",
        "estimated_pick_up", r.driver == null ? null : r.estimatedPickUp, "substitution_alert_name", r.substitution);
    if (r.driver != null) {
      Driver d = r.driver;
      hail.add("driver", obj("id", String.valueOf(d.id), "name", d.name, "phone", d.phone, "latitude", d.lat, "longitude", d.lng,
          "location_timestamp", now(), "vehicle", d.vehicle()));
      o(o(hail, "driver"), "vehicle").addProperty("photo_url", baseUrl() + "vehicles/" + d.cab + ".png");
    }
    // en_route_announcement_window in seconds, as Ride(JSONObject) reads it (it turns them into ms)
    return obj("id", r.id, "status", r.status, "pick_up_at", r.pickUpAt > 0 ? r.pickUpAt : null, "time_zone_identifier", TZ,
        "notes", q.get("notes"), "min_amount", q.get("min_amount"), "max_amount", q.get("max_amount"), "amount", q.get("amount"),
        "tolls", q.get("tolls"), "extras", q.get("extras"), "discount_program_id", q.get("discount_program_id"),
        "guaranteed_tip", r.guaranteedTip, "hail_for", q.get("hail_for"),
        "passenger", obj("id", p.id, "name", p.firstName, "phone", p.telephone, "email", p.email, "device_type", "android",
            "device_token", p.deviceToken),
        "pick_up_location", q.get("pick_up_location"), "pick_up_formatted_address", q.get("pick_up_formatted_address"),
        "drop_off_location", q.get("drop_off_location"), "drop_off_formatted_address", q.get("drop_off_formatted_address"),
        "en_route_announcement_window", r.scheduled ? 300 : null, "hail", hail, "invoice", r.fare < 0 ? null : invoice(r),
        "failure_reason", r.failure, "vehicle_filter", q.get("vehicle_filter"),
        "gratuity", obj("type", r.gratuityType, "currency", "USD", "amount", r.gratuity), "payment_type", q.get("payment_type"));
  }

  private int total(Ride r) {
    return r.fare + r.tolls() + r.extras() + SERVICE_FEE + r.tipCents();
  }

  private JsonObject invoice(Ride r) {
    List<JsonObject> charges = new ArrayList<>(), instruments = new ArrayList<>(), payments = new ArrayList<>();
    charges.add(obj("category", "transportation", "line_items", Collections.singletonList(obj("category", "fare", "amount", r.fare))));
    charges.add(obj("category", "flywheel_service_fee", "line_items",
        Collections.singletonList(obj("category", "flywheel_service_fee", "amount", SERVICE_FEE))));
    charges.add(obj("category", "tolls", "line_items", Collections.singletonList(obj("category", "tolls", "amount", r.tolls()))));
    charges.add(obj("category", "extras", "line_items", Collections.singletonList(obj("category", "extras", "amount", r.extras()))));
    charges.add(obj("category", "gratuity", "line_items", Collections.singletonList(obj("category", "gratuity", "amount", r.tipCents()))));
    int total = total(r), credits = r.paid ? r.credits : Math.min(r.p.credit, total), rest = total - credits;
    Card card = r.cash ? null : card(r.p, r.token);
    if (card != null && rest > 0) {
      instruments.add(card.json);
      payments.add(obj("amount", rest, "token", card.token()));
      rest = 0;
    }
    if (credits > 0) {
      instruments.add(obj("token", "credit_balance", "method", "credit_balance", "type", "credit_balance", "mask", "", "default", false));
      payments.add(obj("amount", credits, "token", "credit_balance"));
    }
    List<JsonObject> none = new ArrayList<>();
    return obj("currency", "USD", "charges", charges, "payment_instruments", instruments,
        "payments", obj("unpaid", rest, "paid", r.paid ? payments : none, "pending", r.paid ? none : payments));
  }

  private Ride mine(Passenger me, String rideId, int notFoundCode) {
    Ride r = rides.get(rideId);
    if (r == null || r.p != me) throw fail(notFoundCode, "error", "ride_does_not_exist", "error_message", "no ride " + rideId);
    return r;
  }

  private Ride rideIn(String rideId, String... statuses) {
    Ride r = rides.get(rideId);
    if (r == null) throw new IllegalArgumentException("no ride " + rideId);
    if (!statuses[0].equals("any") && !Arrays.asList(statuses).contains(r.status)) {
      throw new IllegalStateException("ride " + rideId + " is " + r.status + ", not " + Arrays.toString(statuses));
    }
    return r;
  }

  private void release(Ride r) {
    if (r.driver != null && r.driver.ride == r) r.driver.ride = null;
  }

  // ---------------------------------------------------------------------------------------------
  // Context, maps, drivers, estimates

  private JsonObject applicationContext(Map<String, String> q) {
    double lat = d(q, "latitude"), lng = d(q, "longitude");
    List<JsonObject> pois = new ArrayList<>(), alerts = new ArrayList<>(), destinations = new ArrayList<>(), areas = new ArrayList<>();
    for (Place pl : PLACES) {
      if (pl.icon == null || !inArea(pl.lat, pl.lng)) continue;
      pois.add(obj("id", pl.id, "address_1", pl.number + " " + pl.street, "city", "San Francisco", "state", "CA", "country", "US",
          "latitude", pl.lat, "longitude", pl.lng, "poi_name", pl.name, "poi_icon", pl.icon));
      destinations.add(obj("address_1", pl.number + " " + pl.street, "city", "San Francisco", "state", "CA", "country", "US",
          "postal_code", pl.zip, "latitude", pl.lat, "longitude", pl.lng, "long_name", pl.name, "name", pl.name, "type", pl.icon,
          "importance", destinations.size() + 1));
      if (meters(lat, lng, pl.lat, pl.lng) < 1000) {
        alerts.add(obj("id", "alert-" + pl.id, "category", alertCategory, "title", "Pickup at " + pl.name,
            "body", "Meet your driver at the **marked pickup zone**.", "show_count", 1, "actions", Arrays.asList(
                obj("button_title", "Request here", "action", "continue", "point_of_interest_id", pl.id, "button_type", "featured"),
                obj("button_title", "OK", "action", "noop", "point_of_interest_id", pl.id))));
      }
    }
    if (inArea(lat, lng)) {
      areas.add(obj("id", areaId, "name", "City Cabs", "description", "Licensed taxis", "sort_order", 1, "hail_for_duration", 120,
          "hail_radius", 5000, "default", true, "advance_booking", true, "destinations", destinations,
          "fare_schedule", obj("base_fare", BASE_FARE, "cost_per_mile", PER_MILE, "cost_per_minute", PER_MINUTE,
              "minimum_fare", MINIMUM_FARE, "service_fee", SERVICE_FEE),
          "upfront_fare", obj("dropoff_location_required", dropoffRequired, "enable_upfront_fare_ehail", true, "enable_upfront_fare_range_ehail", true),
          "is_fare_estimation_enabled", true, "currency", "usd", "distance_unit", "imperial", "language", "en",
          "date_format", "MM/dd/yyyy", "credits_enabled", true, "in_cab_activation_enabled", true, "corporate_accounts_enabled", false,
          "plc_enabled", true, "plc_processor", "transit", "plc_program_id", PLC_PROGRAM_ID, "plc_program_name_in_ui", "Transit Card",
          "plc_method", "paratransit", "plc_allow_card_on_file", false, "share_my_eta_enabled", true, "vehicle_type_select_enabled", true,
          "guaranteed_tip", guaranteedTipPayer == null ? null : obj("title", "Get a ride faster", "message", "Add a tip to get a driver faster.",
              "amount", GUARANTEED_TIP_PERCENT, "payer", guaranteedTipPayer)));
    }
    return obj("booked_ride_countdown_window", COUNTDOWN_MINUTES,
        "application_details", obj("version", q.get("version"), "update_action", updateAction, "url", "market://details?id=com.rensato.passenger"),
        "points_of_interest", pois, "gps_warning_distance", 200, "hailing_distance", 500, "straight_line_approximation_speed", SPEED,
        "share_eta_msg", "Track my ride in the app.", "time_zone_identifier", TZ,
        "utc_offset", ZoneId.of(TZ).getRules().getOffset(Instant.now()).getTotalSeconds(), "maximum_hail_time", 60,
        "hail_for_duration", 120, "alerts", alerts, "invite_friends", obj("inviter_amount", INVITER_AMOUNT, "invitee_amount", INVITEE_AMOUNT),
        "service_availabilities", areas);
  }

  private JsonObject reverseGeocode(Map<String, String> q) {
    double lat = d(q, "latitude"), lng = d(q, "longitude");
    Place best = PLACES[0];
    for (Place pl : PLACES) if (meters(lat, lng, pl.lat, pl.lng) < meters(lat, lng, best.lat, best.lng)) best = pl;
    if (meters(lat, lng, best.lat, best.lng) > 5000) return obj("error", true);
    JsonObject res = placeJson(best, meters(lat, lng, best.lat, best.lng) < 150);
    res.add("location", obj("latitude", lat, "longitude", lng)); // the point asked about, as the app compares it
    return obj("error", false, "data", res);
  }

  private JsonObject search(Map<String, String> q) {
    String text = q.get("address") == null ? "" : q.get("address");
    try {
      text = URLDecoder.decode(text, "UTF-8"); // the app encodes it twice
    } catch (IOException | IllegalArgumentException e) {
      // keep it as it came
    }
    final String needle = text.trim().toLowerCase();
    final double lat = d(q, "latitude"), lng = d(q, "longitude");
    List<Place> hits = new ArrayList<>();
    for (Place pl : PLACES) if (!needle.isEmpty() && (pl.name + ", " + pl.formatted()).toLowerCase().contains(needle)) hits.add(pl);
    hits.sort(Comparator.comparingDouble(pl -> meters(lat, lng, pl.lat, pl.lng)));
    List<JsonObject> data = new ArrayList<>();
    for (Place pl : hits) data.add(placeJson(pl, true));
    return obj("error", false, "data", data);
  }

  private static JsonObject placeJson(Place pl, boolean titled) {
    return obj("location", obj("latitude", pl.lat, "longitude", pl.lng),
        "address", obj("street_number", pl.number, "address", pl.street, "city", "San Francisco", "zip", pl.zip, "state", "CA", "country", "US"),
        "formatted_address", pl.formatted(), "title", titled ? pl.name : null);
  }

  /** Drivers near the point, nearest first; a free driver shows up at its own offset from the point. */
  private List<Driver> drivers(final double lat, final double lng, String filter, String type, int seats) {
    List<Driver> found = new ArrayList<>();
    for (Driver d : fleet) {
      boolean onBoard = d.ride != null && "passenger_on_board".equals(d.ride.hailStatus);
      boolean match = "all".equals(filter) || ("occupied".equals(filter) ? onBoard : d.ride == null);
      if (match && inArea(lat, lng) && (type == null || type.equals(d.type)) && d.seats >= seats) found.add(d);
    }
    found.sort(Comparator.comparingDouble(d -> meters(lat, lng, position(d, lat, lng)[0], position(d, lat, lng)[1])));
    return found;
  }

  private static double[] position(Driver d, double lat, double lng) {
    return d.ride == null ? offset(lat, lng, d.north, d.east) : new double[] {d.lat, d.lng};
  }

  private JsonObject searchJson(Driver d, double lat, double lng) {
    double[] at = position(d, lat, lng);
    return obj("id", d.id, "name", d.name, "display_name", d.name, "phone", d.phone, "latitude", at[0], "longitude", at[1],
        "vehicle", d.vehicle(), "experience_id", 0);
  }

  private JsonObject driverLocations(Map<String, String> q) {
    double lat = d(q, "latitude"), lng = d(q, "longitude");
    int seats = q.containsKey("seatCount") ? Integer.parseInt(q.get("seatCount")) : 0;
    List<Driver> found = drivers(lat, lng, q.get("filter"), q.get("vehicleType"), seats);
    List<JsonObject> list = new ArrayList<>();
    for (Driver d : found) list.add(searchJson(d, lat, lng));
    Integer eta = null;
    if (!found.isEmpty()) {
      double[] at = position(found.get(0), lat, lng);
      eta = road(at[0], at[1], lat, lng) / (int) SPEED;
    }
    return obj("drivers", list, "eta", eta);
  }

  private JsonObject nearest(Map<String, String> q) {
    double lat = d(q, "latitude"), lng = d(q, "longitude");
    // pay-in-cab asks with passenger_id for any cab around; the beacon fallback asks for occupied ones
    List<Driver> found = drivers(lat, lng, q.containsKey("passenger_id") ? "all" : q.get("filter"), null, 0);
    List<JsonObject> list = new ArrayList<>();
    for (Driver d : found) list.add(searchJson(d, lat, lng));
    return obj("drivers", list);
  }

  private JsonObject eta(Map<String, String> q) {
    double[] from = latLng(q.get("origins")), to = latLng(q.get("destinations"));
    if (from == null || to == null) return obj("status", "INVALID_REQUEST", "response", new ArrayList<JsonObject>());
    int meters = road(from[0], from[1], to[0], to[1]), seconds = meters / (int) SPEED;
    // duration_in_traffic repeats duration, both taken from the road distance at the constant
    // SPEED, whereas a routing service such as Google's Distance Matrix gives a traffic-dependent
    // time; e.g. 1000 m in a straight line becomes 1300 m of road and 162 s in both fields.
    return obj("status", "OK", "response",
        Collections.singletonList(obj("distance", meters, "duration", seconds, "duration_in_traffic", seconds)));
  }

  private JsonObject calculateFare(JsonObject b) {
    double lat1 = d(b, "start_latitude", 0), lng1 = d(b, "start_longitude", 0), lat2 = d(b, "end_latitude", 0), lng2 = d(b, "end_longitude", 0);
    if (!inArea(lat1, lng1)) return obj("error", true);
    int meters = road(lat1, lng1, lat2, lng2), seconds = meters / (int) SPEED, fare = meterFare(meters, seconds);
    return obj("error", false, "data", obj("distance", meters, "duration", seconds, "base_fare", fare, "tolls_fare", 0,
        "extras_fare", 0, "service_fee", SERVICE_FEE, "experience_fee", b.has("experience_fee") ? b.get("experience_fee") : null,
        "fare", fare, "discount_program_id", 0, "polyline", polyline(lat1, lng1, lat2, lng2)));
  }

  private JsonObject analytics(JsonObject b) {
    if (analyticsDown) throw fail(503, "error", "unavailable");
    if (b.has("events")) for (JsonElement e : b.getAsJsonArray("events")) events.add(e.getAsJsonObject());
    return new JsonObject();
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  private Passenger byEmail(String email) {
    for (Passenger p : passengers.values()) if (!p.deleted && p.email != null && p.email.equalsIgnoreCase(email)) return p;
    return null;
  }

  private static Passenger self(Passenger me, String id) {
    if (!me.id.equals(id)) throw fail(403, "error", "forbidden", "error_message", "not your passenger record");
    return me;
  }

  private Driver driver(int id) {
    for (Driver d : fleet) if (d.id == id) return d;
    throw fail(404, "error", "driver_not_found");
  }

  private static boolean at(Req r, String method, String pattern) {
    String[] want = pattern.split("/"), got = r.path.split("/");
    if (!r.method.equals(method) || want.length != got.length) return false;
    for (int i = 0; i < want.length; i++) if (!want[i].equals("*") && !want[i].equals(got[i])) return false;
    return true;
  }

  static boolean inArea(double lat, double lng) {
    return meters(lat, lng, AREA_LAT, AREA_LNG) <= AREA_RADIUS;
  }

  static int meterFare(int meters, int seconds) {
    return Math.max(MINIMUM_FARE, BASE_FARE + Math.round(PER_MILE * meters / 1609.344f) + Math.round(PER_MINUTE * seconds / 60f));
  }

  static double meters(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  /** Driving distance, taken as the straight line times a road factor. */
  static int road(double lat1, double lng1, double lat2, double lng2) {
    return (int) Math.round(meters(lat1, lng1, lat2, lng2) * ROAD_FACTOR);
  }

  static double[] offset(double lat, double lng, double north, double east) {
    return new double[] {lat + north / 111320.0, lng + east / (111320.0 * Math.cos(Math.toRadians(lat)))};
  }

  static double[] latLng(String text) {
    Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text == null ? "" : text);
    double[] res = new double[2];
    for (int i = 0; i < 2; i++) {
      if (!m.find()) return null;
      res[i] = Double.parseDouble(m.group());
    }
    return res;
  }

  /** Google's encoded polyline of the given lat,lng pairs. */
  static String polyline(double... points) {
    StringBuilder sb = new StringBuilder();
    long[] last = new long[2];
    for (int i = 0; i < points.length; i++) {
      long e5 = Math.round(points[i] * 1e5), v = e5 - last[i % 2];
      last[i % 2] = e5;
      v = v < 0 ? ~(v << 1) : v << 1;
      for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
      sb.append((char) (v + 63));
    }
    return sb.toString();
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  static Fail fail(int code, Object... kv) {
    return new Fail(code, obj(kv));
  }

  /** JsonObject from key/value pairs; null values are left out, as the app's org.json does. */
  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      String k = (String) kv[i];
      if (v == null || (v instanceof JsonElement && ((JsonElement) v).isJsonNull())) continue;
      if (v instanceof JsonElement) o.add(k, (JsonElement) v);
      else if (v instanceof Number) o.addProperty(k, (Number) v);
      else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
      else if (v instanceof Collection) o.add(k, GSON.toJsonTree(v));
      else o.addProperty(k, v.toString());
    }
    return o;
  }

  static String s(JsonObject o, String k) {
    JsonElement e = o == null ? null : o.get(k);
    return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  static JsonObject o(JsonObject o, String k) {
    JsonElement e = o == null ? null : o.get(k);
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
  }

  static boolean b(JsonObject o, String k) {
    String v = s(o, k);
    return "true".equals(v) || "1".equals(v);
  }

  static double d(JsonObject o, String k, double fallback) {
    try {
      return s(o, k) == null ? fallback : Double.parseDouble(s(o, k));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  static double d(Map<String, String> q, String k) {
    try {
      return Double.parseDouble(q.get(k));
    } catch (NullPointerException | NumberFormatException e) {
      return 0;
    }
  }

  static Map<String, String> query(String raw) throws IOException {
    Map<String, String> q = new LinkedHashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return q;
  }

  static JsonObject form(String text) throws IOException {
    JsonObject o = new JsonObject();
    for (Map.Entry<String, String> e : query(text).entrySet()) o.addProperty(e.getKey(), e.getValue());
    return o;
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /**
   * Usage: java stubserver.StubServer [port]   (default 8089, binds 127.0.0.1)
   * Seeds rider@example.com / password1 with a card and promo code WELCOME5, then reads commands
   * that move the latest ride (or the one named): dispatch, accept, arrive, start, end, pay,
   * decline, noshow, fail REASON, ride, requests.
   */
  public static void main(String[] args) throws IOException {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    String pid = s.addPassenger("rider@example.com", "password1", "Riley", "4155550100");
    s.addCard(pid, "4242", "visa");
    s.addPromoCode("WELCOME5", 500);
    System.out.println("server stand-in at " + s.baseUrl() + " (rider@example.com / password1, promo WELCOME5)");
    System.out.println("commands: dispatch|accept|arrive|start|end|pay|decline|noshow [rideId], fail REASON [rideId], ride [rideId], requests");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.trim().split("\\s+");
      int idAt = w[0].equals("fail") ? 2 : 1;
      String id = w.length > idAt ? w[idAt] : s.latestRideId();
      try {
        switch (w[0]) {
          case "dispatch": s.dispatch(id); break;
          case "accept": s.accept(id); break;
          case "arrive": s.arrive(id); break;
          case "start": s.startTrip(id); break;
          case "end": s.endTrip(id); break;
          case "pay": s.completePayment(id); break;
          case "decline": s.declinePayment(id); break;
          case "noshow": s.passengerNoShow(id); break;
          case "fail": s.fail(id, w.length > 1 ? w[1] : "could_not_find_driver"); break;
          case "ride": break;
          case "requests":
            for (Req r : s.requests()) System.out.println(r);
            continue;
          default:
            if (!w[0].isEmpty()) System.out.println("unknown command " + w[0]);
            continue;
        }
        System.out.println(s.ride(id));
      } catch (RuntimeException e) {
        System.out.println("error: " + e.getMessage());
      }
    }
  }
}
