/*
 * Stand-in for the Qualiac REST server, which can't be had here: active deliveries and their
 * parcels from qualiac-data.json, served under /qualiac on 127.0.0.1 with Basic authentication.
 * Reception, loading and delivery reports are checked and change parcel and delivery states;
 * uploaded images are kept as SHA-256 hashes per delivery and kind.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QualiacServer extends StubHttpServer {

    private static final String OPEN = "OPEN";
    private static final String RECEIVED = "RECEIVED";
    private static final String LOADED = "LOADED";
    private static final String DELIVERED = "DELIVERED";
    private static final String FAILED = "FAILED";
    private static final String FAIL = "FAIL";
    private static final String SUCCESS = "SUCCESS";

    private static final List<String> REPORT_KINDS = List.of("scannedItems", "loadedItems", "deliveredItems");
    private static final List<String> IMAGE_KINDS = List.of("damageImage", "openAreaImage", "signImage");

    /** Accepted "user:password" pairs. */
    private final Set<String> credentials = new HashSet<>();
    /** Deliveries from the data file by delivery id, in file order. */
    private final Map<String, JsonObject> deliveries = new LinkedHashMap<>();
    /** Parcel barcode -> its delivery id. */
    private final Map<String, String> deliveryOfParcel = new HashMap<>();
    /** Closed deliveries: delivery id -> DELIVERED or FAIL. */
    private final Map<String, String> closedDeliveries = new HashMap<>();
    /** Parcel barcode -> OPEN, RECEIVED, LOADED, DELIVERED or FAILED. */
    private final Map<String, String> parcelStatus = new HashMap<>();
    /** Accepted report bodies per kind. */
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    /** "deliveryId/kind" -> SHA-256 hex of each stored image. */
    private final Map<String, List<String>> images = new HashMap<>();

    public QualiacServer(File dataFile) {
        super("/qualiac");
        JsonObject data = readDataFile(dataFile);
        for (JsonElement pair : data.getAsJsonArray("credentials")) {
            JsonObject p = pair.getAsJsonObject();
            credentials.add(p.get("user").getAsString() + ":" + p.get("password").getAsString());
        }
        for (JsonElement element : data.getAsJsonArray("deliveries")) {
            JsonObject delivery = element.getAsJsonObject();
            String id = delivery.get("deliveryid").getAsString();
            deliveries.put(id, delivery);
            for (JsonElement barcode : delivery.getAsJsonArray("barcodes")) {
                if (deliveryOfParcel.put(barcode.getAsString(), id) != null) {
                    throw new IllegalArgumentException("barcode used twice: " + barcode);
                }
                parcelStatus.put(barcode.getAsString(), OPEN);
            }
        }
        for (String kind : REPORT_KINDS) {
            received.put(kind, new ArrayList<>());
        }
    }

    // ---- read-back for tests

    /** Accepted bodies of kind scannedItems, loadedItems or deliveredItems (copies). */
    public synchronized List<JsonObject> received(String kind) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject body : received.getOrDefault(kind, List.of())) {
            copies.add(body.deepCopy());
        }
        return copies;
    }

    /** SHA-256 hex of the stored images of a delivery; kind = damageImage|openAreaImage|signImage. */
    public synchronized List<String> images(String deliveryId, String kind) {
        return new ArrayList<>(images.getOrDefault(deliveryId + "/" + kind, List.of()));
    }

    /** OPEN, RECEIVED, LOADED, DELIVERED or FAIL; null for an unknown delivery. */
    public synchronized String deliveryStatus(String deliveryId) {
        return deliveries.containsKey(deliveryId) ? statusOf(deliveryId) : null;
    }

    /** OPEN, RECEIVED, LOADED, DELIVERED or FAILED; null for an unknown barcode. */
    public synchronized String parcelStatus(String barcode) {
        return parcelStatus.get(barcode);
    }

    // ---- requests

    @Override
    protected Reply handle(Request request) throws HttpError {
        requireCredentials(request.authorization);
        List<String> s = request.segments;
        if (s.size() == 2 && s.get(0).equals("ActiveDelivery")) {
            requireMethod(request, "GET");
            return activeDeliveries(s.get(1), request.url);
        }
        if (s.size() == 1 && REPORT_KINDS.contains(s.get(0))) {
            requireMethod(request, "POST");
            return report(s.get(0), request.jsonBody());
        }
        if (s.size() == 2 && IMAGE_KINDS.contains(s.get(0))) {
            requireMethod(request, "POST");
            return image(s.get(0), s.get(1), request.body);
        }
        throw new HttpError(404, "no such resource: /" + request.path);
    }

    private void requireCredentials(String header) throws HttpError {
        String prefix = "Basic ";
        if (header != null && header.startsWith(prefix)) {
            try {
                byte[] decoded = Base64.getDecoder().decode(header.substring(prefix.length()).trim());
                if (credentials.contains(new String(decoded, StandardCharsets.UTF_8))) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                // not Base64: rejected below
            }
        }
        throw new HttpError(401, "missing or wrong Basic credentials");
    }

    /** "all" lists every active delivery, a barcode the active deliveries holding it. */
    private Reply activeDeliveries(String barcode, String requestUrl) {
        JsonArray items = new JsonArray();
        for (JsonObject delivery : deliveries.values()) {
            String id = delivery.get("deliveryid").getAsString();
            boolean wanted = barcode.equals("all") || id.equals(deliveryOfParcel.get(barcode));
            if (wanted && !closedDeliveries.containsKey(id)) {
                items.add(toItem(delivery));
            }
        }
        JsonObject self = new JsonObject();
        self.addProperty("rel", "self");
        self.addProperty("href", requestUrl);
        JsonArray links = new JsonArray();
        links.add(self);

        JsonObject answer = new JsonObject();
        answer.add("items", items);
        answer.addProperty("hasMore", "false");
        answer.addProperty("limit", items.size());
        answer.addProperty("offset", 0);
        answer.addProperty("count", items.size());
        answer.add("links", links);
        return Reply.json(200, answer);
    }

    /** One delivery in the JSON of ActiveDeliveryModelEntity. */
    private JsonObject toItem(JsonObject delivery) {
        String id = delivery.get("deliveryid").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("deliveryid", id);
        item.addProperty("deliverydestination", delivery.get("deliverydestination").getAsString());
        item.addProperty("deliveryStatus", statusOf(id));
        for (String name : List.of("ordernumber", "receivername", "receiverphone", "flagtosign", "code")) {
            item.addProperty(name, delivery.get(name).getAsString());
        }
        JsonArray barcodes = new JsonArray();
        for (JsonElement barcode : delivery.getAsJsonArray("barcodes")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("barcode", barcode.getAsString());
            barcodes.add(entry);
        }
        item.add("barcode_list", barcodes);
        return item;
    }

    /**
     * A closed delivery keeps DELIVERED or FAIL; an active one has the least advanced status of
     * its parcels among OPEN, RECEIVED and LOADED.
     */
    private String statusOf(String deliveryId) {
        if (closedDeliveries.containsKey(deliveryId)) {
            return closedDeliveries.get(deliveryId);
        }
        List<String> order = List.of(OPEN, RECEIVED, LOADED);
        int least = order.size() - 1;
        for (JsonElement barcode : deliveries.get(deliveryId).getAsJsonArray("barcodes")) {
            least = Math.min(least, order.indexOf(parcelStatus.get(barcode.getAsString())));
        }
        return order.get(Math.max(least, 0));
    }

    /** Checks a scannedItems, loadedItems or deliveredItems body, then applies it. */
    private Reply report(String kind, JsonObject body) throws HttpError {
        require(text(body, "userId") != null, "userId is missing");
        String parcelStatusAfter;
        String deliveryId = null;
        if (kind.equals("scannedItems")) {
            parcelStatusAfter = RECEIVED;
        } else if (kind.equals("loadedItems")) {
            require(text(body, "vehicleLicencePlate") != null, "vehicleLicencePlate is missing");
            parcelStatusAfter = LOADED;
        } else {
            String outcome = text(body, "deliveryStatus");
            require(SUCCESS.equals(outcome) || FAIL.equals(outcome), "deliveryStatus must be SUCCESS or FAIL");
            parcelStatusAfter = SUCCESS.equals(outcome) ? DELIVERED : FAILED;
            deliveryId = text(body, "deliveryId");
            require(deliveryId != null && deliveries.containsKey(deliveryId), "unknown deliveryId: " + deliveryId);
            require(!closedDeliveries.containsKey(deliveryId), "delivery is no longer active: " + deliveryId);
        }

        JsonElement objects = body.get("objects");
        require(objects != null && objects.isJsonArray() && objects.getAsJsonArray().size() > 0, "objects is empty");
        List<String> codes = new ArrayList<>();
        for (JsonElement element : objects.getAsJsonArray()) {
            require(element.isJsonObject(), "objects must hold objects");
            String code = text(element.getAsJsonObject(), "code");
            require(code != null && deliveryOfParcel.containsKey(code), "unknown parcel code: " + code);
            String status = text(element.getAsJsonObject(), "status");
            require(parcelStatusAfter.equals(status), "status of " + code + " must be " + parcelStatusAfter + ", not " + status);
            if (deliveryId != null) {
                require(deliveryId.equals(deliveryOfParcel.get(code)), "parcel " + code + " is not part of delivery " + deliveryId);
            }
            codes.add(code);
        }

        for (String code : codes) {
            parcelStatus.put(code, parcelStatusAfter);
        }
        if (deliveryId != null) {
            closedDeliveries.put(deliveryId, parcelStatusAfter.equals(DELIVERED) ? DELIVERED : FAIL);
        }
        received.get(kind).add(body.deepCopy());
        return Reply.json(201, new JsonObject());
    }

    /** Keeps an image of a delivery once per distinct content. */
    private Reply image(String kind, String deliveryId, byte[] bytes) throws HttpError {
        if (!deliveries.containsKey(deliveryId)) {
            throw new HttpError(404, "unknown delivery: " + deliveryId);
        }
        require(bytes.length > 0, "image body is empty");
        List<String> stored = images.computeIfAbsent(deliveryId + "/" + kind, key -> new ArrayList<>());
        String hash = sha256(bytes);
        if (stored.contains(hash)) {
            throw new HttpError(409, "this " + kind + " was already stored for delivery " + deliveryId);
        }
        stored.add(hash);
        return Reply.json(201, new JsonObject());
    }

    private static void require(boolean condition, String message) throws HttpError {
        if (!condition) {
            throw new HttpError(400, message);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
