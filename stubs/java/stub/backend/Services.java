/*
 * Dispatches each decrypted request by path in call. It and orderPaid and lastSmsCode are
 * synchronized, so they run one at a time against the shared Store and the SMS list. Users, orders
 * and agent records go through Store, while SMS codes live only in this object and are lost when
 * the JVM stops. Nothing leaves the machine: SMS and mail are console lines, and payment signing
 * yields strings that no payment provider issued or would check.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stub.backend.BackendServer.ApiException;

/**
 * Part of the backend stand-in (see BackendServer): what each path of the SDK does. Users live in
 * table _User with a hashed password and a sessionToken; SMS codes are printed on the console
 * (there is no phone); payments are PayOrder rows that stay unpaid until a test calls
 * BackendServer.markOrderPaid.
 */
class Services {
    private static final long SMS_VALID_SECONDS = 600;
    private static final String BOOKS_IV = "0102030405060708";

    private final BackendServer server;
    private final Store store;
    private final List<Sms> messages = new ArrayList<Sms>();
    private final SecureRandom random = new SecureRandom();

    /** One SMS sent: a code to verify, or a plain message. */
    private static class Sms {
        int id;
        String phone;
        String code;
        String token;
        long expires;
        boolean verified;
    }

    Services(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    synchronized String lastSmsCode(String phone) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).phone.equals(phone) && messages.get(i).code != null) {
                return messages.get(i).code;
            }
        }
        return null;
    }

    synchronized JsonElement call(String path, JsonObject request) throws ApiException {
        JsonObject data = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data")
                : new JsonObject();
        String table = text(request, "c");
        String objectId = text(request, "objectId");
        switch (path) {
        case "/init":
            return init();
        case "/query":
            return results(store.query(request));
        case "/cloud_query":
            JsonArray rows = store.sql(text(request, "sql"), request.has("values") ? request.getAsJsonArray("values") : null);
            JsonObject found = results(rows);
            found.addProperty("count", rows.size());
            return found;
        case "/create":
            if ("_User".equals(table)) {
                throw new ApiException(400, "users are made by signup");
            }
            return store.insert(table, data);
        case "/update":
            return store.update(table, objectId, "_User".equals(table) ? userChanges(request, objectId, data) : data);
        case "/delete":
            if ("_User".equals(table)) {
                sessionUser(request, objectId);
            }
            store.delete(table, objectId);
            return message("ok");
        case "/signup":
            return signUp(data);
        case "/login":
            JsonArray users = new JsonArray();
            users.add(login(text(data, "username"), text(data, "password")));
            return users;
        case "/login_or_signup":
            return loginOrSignUp(data.getAsJsonObject("authData"));
        case "/update_user_password":
            return updatePassword(objectId, text(data, "oldPassword"), text(data, "newPassword"));
        case "/sms_code_request": {
            Sms sms = sendCode(text(data, "mobilePhoneNumber"), "");
            JsonObject answer = new JsonObject();
            answer.addProperty("exp", String.valueOf(sms.expires));
            answer.addProperty("token", sms.token);
            return answer;
        }
        case "/sms_code_verify":
            return verifyByToken(text(data, "mobilePhoneNumber"), text(data, "code"), text(data, "token"));
        case "/request_sms":
            return smsId(send(text(data, "mobilePhoneNumber"), null, text(data, "content")
                    + (text(data, "sendTime") == null ? "" : " (at " + text(data, "sendTime") + ")")));
        case "/request_sms_code":
        case "/phone_request_reset":
            return smsId(sendCode(text(data, "mobilePhoneNumber"), text(data, "template")));
        case "/verify_sms_code":
            verifyByPhone(text(data, "mobilePhoneNumber"), text(data, "smsCode"));
            return message("ok");
        case "/query_sms":
            return smsState(data.has("smsId") ? data.get("smsId").getAsInt() : -1);
        case "/phone_reset":
            return resetPasswordByCode(text(data, "smsCode"), text(data, "password"));
        case "/email_verify":
        case "/reset_by_email":
            return mail(text(data, "email"), "/email_verify".equals(path) ? "verify your email" : "reset your password");
        case "/timestamp": {
            JsonObject now = new JsonObject();
            now.addProperty("S", System.currentTimeMillis() / 1000);
            now.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
            return now;
        }
        case "/push": {
            JsonObject push = new JsonObject();
            push.addProperty("data", String.valueOf(data.get("data")));
            push.addProperty("where", String.valueOf(data.get("where")));
            store.insert("_Push", push);
            return message("ok");
        }
        case "/schemas":
            if (table == null || table.isEmpty()) {
                return results(store.schemas(""));
            }
            JsonArray schemas = store.schemas(table);
            if (schemas.size() == 0) {
                throw new ApiException(101, "object not found for " + table + ".");
            }
            return schemas.get(0);
        case "/order_query":
            return orderQuery(text(data, "out_trade_no"));
        case "/ali_sign":
            return aliSign(request, data);
        case "/wx_sign":
            return wxSign(request, data);
        case "/wx_transfers":
            return wxTransfer(text(data, "subject"), text(data, "body"), text(data, "total_amount"));
        case "/get_book_zipurl":
        case "/":
            return fileUrl("books", text(data, "name") + ".zip");
        case "/get_book_pointurl":
            return fileUrl("pages", "point-" + text(data, "localPathFlag") + ".html");
        default:
            throw new ApiException(404, "no api " + path);
        }
    }

    private JsonObject init() throws ApiException {
        JsonObject config = store.get("_Init", "config");
        if (config == null) {
            throw new ApiException(500, "no init config in the seed");
        }
        config.remove("objectId");
        config.remove("createdAt");
        config.remove("updatedAt");
        // The three URLs are replaced with this server's base URL whatever the seed holds, so an
        // app that follows them keeps talking to this stub.
        config.addProperty("apiurl", server.baseUrl);
        config.addProperty("iourl", server.baseUrl + "/pages");
        config.addProperty("bmobapiurl", server.baseUrl);
        config.addProperty("timestamp", System.currentTimeMillis() / 1000);
        JsonObject answer = new JsonObject();
        answer.add("config", config);
        return answer;
    }

    // ---- users

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private JsonObject signUp(JsonObject data) throws ApiException {
        String username = text(data, "username");
        String password = text(data, "password");
        if (username == null || username.isEmpty()) {
            throw new ApiException(200, "username is missing.");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiException(201, "password is missing.");
        }
        checkUnique(null, username, text(data, "mobilePhoneNumber"));
        JsonObject user = data.deepCopy();
        user.addProperty("password", hash(password));
        user.addProperty("sessionToken", newToken());
        String objectId = store.insert("_User", user).get("objectId").getAsString();
        return withoutPassword(store.get("_User", objectId));
    }

    private void checkUnique(String objectId, String username, String phone) throws ApiException {
        for (JsonElement other : store.find("_User", "username", username == null ? "" : username)) {
            if (!other.getAsJsonObject().get("objectId").getAsString().equals(objectId)) {
                throw new ApiException(202, "username '" + username + "' already taken.");
            }
        }
        if (phone != null && !phone.isEmpty()) {
            for (JsonElement other : store.find("_User", "mobilePhoneNumber", phone)) {
                if (!other.getAsJsonObject().get("objectId").getAsString().equals(objectId)) {
                    throw new ApiException(209, "mobilePhoneNumber '" + phone + "' already taken.");
                }
            }
        }
    }

    /** The user whose username or phone number is account: 101 when there is none, 205 on a wrong password. */
    private JsonObject login(String account, String password) throws ApiException {
        JsonArray users = store.find("_User", "username", account == null ? "" : account);
        if (users.size() == 0) {
            users = store.find("_User", "mobilePhoneNumber", account == null ? "" : account);
        }
        if (users.size() == 0) {
            throw new ApiException(101, "username or password incorrect.");
        }
        JsonObject user = users.get(0).getAsJsonObject();
        if (password == null || !hash(password).equals(text(user, "password"))) {
            throw new ApiException(205, "username or password incorrect.");
        }
        return withoutPassword(user);
    }

    private JsonObject loginOrSignUp(JsonObject authData) throws ApiException {
        if (authData == null || authData.size() == 0) {
            throw new ApiException(400, "authData is missing.");
        }
        Map.Entry<String, JsonElement> platform = authData.entrySet().iterator().next();
        JsonObject account = platform.getValue().getAsJsonObject();
        String id = text(account, "openid") != null ? text(account, "openid")
                : text(account, "uid") != null ? text(account, "uid") : text(account, "id");
        String authKey = platform.getKey() + ":" + id;
        JsonArray users = store.find("_User", "authKey", authKey);
        if (users.size() > 0) {
            return withoutPassword(users.get(0).getAsJsonObject());
        }
        JsonObject user = new JsonObject();
        user.addProperty("username", platform.getKey() + "_" + store.newObjectId());
        user.addProperty("authKey", authKey);
        user.addProperty("authData", authData.toString());
        user.addProperty("sessionToken", newToken());
        String objectId = store.insert("_User", user).get("objectId").getAsString();
        return withoutPassword(store.get("_User", objectId));
    }

    /** The user row objectId, when the request carries its sessionToken: 101 when there is none, 206 otherwise. */
    private JsonObject sessionUser(JsonObject request, String objectId) throws ApiException {
        JsonObject user = store.get("_User", objectId);
        if (user == null) {
            throw new ApiException(101, "object not found for " + objectId + ".");
        }
        if (text(user, "sessionToken") == null || !text(user, "sessionToken").equals(text(request, "sessionToken"))) {
            throw new ApiException(206, "User cannot be altered without sessionToken Error.");
        }
        return user;
    }

    private JsonObject userChanges(JsonObject request, String objectId, JsonObject data) throws ApiException {
        sessionUser(request, objectId);
        checkUnique(objectId, data.has("username") ? text(data, "username") : null, text(data, "mobilePhoneNumber"));
        JsonObject changes = data.deepCopy();
        changes.remove("sessionToken");
        if (text(changes, "password") != null) {
            changes.addProperty("password", hash(text(changes, "password")));
        }
        return changes;
    }

    /** key is the user's objectId or sessionToken. 210 when the old password is wrong. */
    private JsonObject updatePassword(String key, String oldPassword, String newPassword) throws ApiException {
        JsonObject user = store.get("_User", key);
        if (user == null) {
            JsonArray users = store.find("_User", "sessionToken", key == null ? "" : key);
            user = users.size() == 0 ? null : users.get(0).getAsJsonObject();
        }
        if (user == null) {
            throw new ApiException(101, "object not found for " + key + ".");
        }
        if (oldPassword == null || !hash(oldPassword).equals(text(user, "password"))) {
            throw new ApiException(210, "old password incorrect.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new ApiException(201, "password is missing.");
        }
        JsonObject change = new JsonObject();
        change.addProperty("password", hash(newPassword));
        store.update("_User", text(user, "objectId"), change);
        return message("ok");
    }

    private static JsonObject withoutPassword(JsonObject user) {
        user.remove("password");
        return user;
    }

    // ---- SMS

    private Sms send(String phone, String code, String text) throws ApiException {
        if (phone == null || phone.isEmpty()) {
            throw new ApiException(301, "mobilePhoneNumber is missing.");
        }
        Sms sms = new Sms();
        sms.id = messages.size() + 1;
        sms.phone = phone;
        sms.code = code;
        sms.token = newToken();
        sms.expires = System.currentTimeMillis() / 1000 + SMS_VALID_SECONDS;
        messages.add(sms);
        System.out.println("[backend] SMS to " + phone + ": " + text);
        return sms;
    }

    private Sms sendCode(String phone, String template) throws ApiException {
        String code = String.format("%06d", random.nextInt(1000000));
        return send(phone, code, "your code is " + code + (template == null || template.isEmpty() ? "" : " (" + template + ")"));
    }

    private Sms sms(int id) {
        return id >= 1 && id <= messages.size() ? messages.get(id - 1) : null;
    }

    /** 207 when the code or token is wrong, 208 when the code has expired. */
    private JsonObject verifyByToken(String phone, String code, String token) throws ApiException {
        Sms sent = null;
        for (Sms sms : messages) {
            if (sms.token.equals(token) && sms.phone.equals(phone) && sms.code != null) {
                sent = sms;
            }
        }
        check(sent, code);
        JsonObject answer = new JsonObject();
        answer.addProperty("mobilePhoneNumber", phone);
        return answer;
    }

    private Sms verifyByPhone(String phone, String code) throws ApiException {
        Sms sent = null;
        for (Sms sms : messages) {
            if (sms.phone.equals(phone) && sms.code != null && !sms.verified) {
                sent = sms;
            }
        }
        check(sent, code);
        return sent;
    }

    private static void check(Sms sent, String code) throws ApiException {
        if (sent == null || sent.verified || !sent.code.equals(code)) {
            throw new ApiException(207, "code incorrect.");
        }
        if (System.currentTimeMillis() / 1000 > sent.expires) {
            throw new ApiException(208, "code expired.");
        }
        sent.verified = true;
    }

    private JsonObject smsId(Sms sms) {
        JsonObject answer = new JsonObject();
        answer.addProperty("smsId", sms.id);
        return answer;
    }

    private JsonObject smsState(int id) throws ApiException {
        Sms sms = sms(id);
        if (sms == null) {
            throw new ApiException(101, "object not found for " + id + ".");
        }
        JsonObject state = new JsonObject();
        // This is a fixed SUCCESS, since the message was only printed and never delivered.
        // verify_state turns true once check has accepted the code.
        state.addProperty("sms_state", "SUCCESS");
        state.addProperty("verify_state", String.valueOf(sms.verified));
        return state;
    }

    private JsonObject resetPasswordByCode(String code, String password) throws ApiException {
        Sms sent = null;
        for (Sms sms : messages) {
            if (code != null && code.equals(sms.code) && !sms.verified) {
                sent = sms;
            }
        }
        check(sent, code);
        JsonArray users = store.find("_User", "mobilePhoneNumber", sent.phone);
        if (users.size() == 0) {
            throw new ApiException(101, "object not found for " + sent.phone + ".");
        }
        JsonObject change = new JsonObject();
        change.addProperty("password", hash(password == null ? "" : password));
        store.update("_User", text(users.get(0).getAsJsonObject(), "objectId"), change);
        return message("ok");
    }

    private JsonObject mail(String email, String what) throws ApiException {
        if (store.find("_User", "email", email == null ? "" : email).size() == 0) {
            throw new ApiException(205, "no user found with email '" + email + "'.");
        }
        System.out.println("[backend] mail to " + email + ": " + what);
        return message("ok");
    }

    // ---- payments and cloud functions

    private String newTradeNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format("%06d", random.nextInt(1000000));
    }

    private String order(JsonObject request, JsonObject data, String channel) throws ApiException {
        String amount = text(data, "total_amount");
        try {
            if (amount == null || Double.parseDouble(amount) <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new ApiException(400, "total_amount is not an amount: " + amount);
        }
        JsonArray users = store.find("_User", "sessionToken", text(request, "sessionToken") == null ? "" : text(request, "sessionToken"));
        JsonObject order = new JsonObject();
        order.addProperty("outTradeNo", newTradeNo());
        order.addProperty("channel", channel);
        order.addProperty("subject", text(data, "subject"));
        order.addProperty("body", text(data, "body"));
        order.addProperty("totalAmount", amount);
        order.addProperty("username", users.size() == 0 ? "" : text(users.get(0).getAsJsonObject(), "username"));
        order.addProperty("paid", false);
        store.insert("PayOrder", order);
        return text(order, "outTradeNo");
    }

    private JsonObject aliSign(JsonObject request, JsonObject data) throws ApiException {
        String outTradeNo = order(request, data, "alipay");
        JsonObject content = new JsonObject();
        content.addProperty("out_trade_no", outTradeNo);
        content.addProperty("total_amount", text(data, "total_amount"));
        content.addProperty("subject", text(data, "subject"));
        content.addProperty("body", text(data, "body"));
        content.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("app_id", setting("AliAPPID"));
        fields.put("biz_content", content.toString());
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        fields.put("version", "1.0");
        StringBuilder orderInfo = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            orderInfo.append(orderInfo.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(encode(field.getValue()));
        }
        // sign_type says RSA2, which in Alipay's scheme is an RSA signature made with the
        // merchant's private key. This stub appends a plain SHA-256 digest in Base64 instead, so
        // the string only has Alipay's shape.
        orderInfo.append("&sign=").append(encode(Base64.getEncoder().encodeToString(digest("SHA-256", orderInfo.toString()))));
        JsonObject answer = new JsonObject();
        answer.addProperty("orderInfo", orderInfo.toString());
        answer.addProperty("outTradeNo", outTradeNo);
        return answer;
    }

    private JsonObject wxSign(JsonObject request, JsonObject data) throws ApiException {
        String outTradeNo = order(request, data, "wechat");
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("appid", setting("WxAPPID"));
        fields.put("partnerid", setting("WxPartnerId"));
        // WeChat Pay hands out the prepay id from its own order call. Here it is the local trade
        // number with a wx prefix, and no request goes to WeChat.
        fields.put("prepayid", "wx" + outTradeNo);
        fields.put("noncestr", Long.toHexString(random.nextLong()));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        JsonObject info = new JsonObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
            info.addProperty(field.getKey(), field.getValue());
        }
        StringBuilder sign = new StringBuilder();
        for (byte b : digest("MD5", signed.append("key=").append(setting("WxAPPSECRET")).toString())) {
            sign.append(String.format("%02X", b & 0xFF));
        }
        info.addProperty("sign", sign.toString());
        JsonObject answer = new JsonObject();
        answer.add("wxorderInfo", info);
        answer.addProperty("outTradeNo", outTradeNo);
        return answer;
    }

    /** real_fee is the amount once the order is paid, else 0. */
    private JsonObject orderQuery(String outTradeNo) throws ApiException {
        JsonArray orders = store.find("PayOrder", "outTradeNo", outTradeNo == null ? "" : outTradeNo);
        if (orders.size() == 0) {
            throw new ApiException(101, "object not found for " + outTradeNo + ".");
        }
        JsonObject order = orders.get(0).getAsJsonObject();
        boolean paid = order.get("paid").getAsBoolean();
        JsonObject answer = new JsonObject();
        answer.addProperty("out_trade_no", outTradeNo);
        answer.addProperty("trade_status", paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
        answer.addProperty("real_fee", paid ? text(order, "totalAmount") : "0");
        return answer;
    }

    /**
     * Marks the order paid and adds its books to the buyer's purchase record. When a valid
     * ShareAgentRelation names the buyer, the agent earns rate of the amount: a ShareAgentOrder of
     * kind 1 and as much more balance.
     */
    synchronized void orderPaid(String outTradeNo) {
        try {
            JsonArray orders = store.find("PayOrder", "outTradeNo", outTradeNo);
            if (orders.size() == 0) {
                throw new IllegalArgumentException("no order " + outTradeNo);
            }
            JsonObject order = orders.get(0).getAsJsonObject();
            JsonObject paid = new JsonObject();
            paid.addProperty("paid", true);
            store.update("PayOrder", text(order, "objectId"), paid);
            addBooks(text(order, "body"));
            String username = text(order, "username");
            for (JsonElement relation : store.find("ShareAgentRelation", "username", username == null ? "" : username)) {
                if (!relation.getAsJsonObject().has("isValid") || !relation.getAsJsonObject().get("isValid").getAsBoolean()) {
                    continue;
                }
                String agentName = text(relation.getAsJsonObject(), "agentName");
                JsonArray agents = store.find("ShareAgent", "agentName", agentName == null ? "" : agentName);
                if (agents.size() == 0) {
                    continue;
                }
                JsonObject agent = agents.get(0).getAsJsonObject();
                double amount = Double.parseDouble(text(order, "totalAmount"));
                double rate = agent.has("rate") ? agent.get("rate").getAsDouble() : 0;
                JsonObject income = new JsonObject();
                income.addProperty("orderId", outTradeNo);
                income.addProperty("agentName", agentName);
                income.addProperty("username", username);
                income.addProperty("orderKind", 1);
                income.addProperty("totalAmount", amount);
                income.addProperty("realRate", rate);
                income.addProperty("realFee", amount * rate);
                income.addProperty("isValid", true);
                store.insert("ShareAgentOrder", income);
                JsonObject balance = new JsonObject();
                balance.addProperty("balance", (agent.has("balance") ? agent.get("balance").getAsDouble() : 0) + amount * rate);
                store.update("ShareAgent", text(agent, "objectId"), balance);
                break;
            }
        } catch (ApiException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The order's body is "<objectId>-$1#$2#-<username>". Its book ids are merged, without repeats,
     * into that user's nwoolfflagNew, which holds "$1#$2#" encrypted as the app's util.AesUtil does:
     * the user name as key, IV 0102030405060708.
     */
    private void addBooks(String body) throws ApiException {
        String[] parts = body == null ? new String[0] : body.split("-", 3);
        JsonArray users = store.find("_User", "username", parts.length < 3 ? "" : parts[2]);
        if (users.size() == 0) {
            return;
        }
        JsonObject user = users.get(0).getAsJsonObject();
        String record = text(user, "nwoolfflagNew");
        String owned = record == null || record.isEmpty() ? "" : BackendServer.decrypt(record, parts[2], BOOKS_IV);
        if (owned == null) {
            throw new IllegalStateException("unreadable nwoolfflagNew of " + parts[2]);
        }
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : (owned + parts[1]).split("#")) {
            if (!id.isEmpty()) {
                ids.add(id + "#");
            }
        }
        JsonObject change = new JsonObject();
        try {
            change.addProperty("nwoolfflagNew", BackendServer.encrypt(String.join("", ids), parts[2], BOOKS_IV));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        store.update("_User", text(user, "objectId"), change);
    }

    /**
     * Pays amount of agentName's balance out to openid: a ShareAgentOrder of kind 0. Refused when
     * the agent is frozen (isValid false) or its balance is short.
     */
    private JsonObject wxTransfer(String openid, String agentName, String amount) throws ApiException {
        JsonArray agents = store.find("ShareAgent", "agentName", agentName == null ? "" : agentName);
        if (agents.size() == 0) {
            throw new ApiException(101, "object not found for " + agentName + ".");
        }
        JsonObject agent = agents.get(0).getAsJsonObject();
        if (agent.has("isValid") && !agent.get("isValid").getAsBoolean()) {
            throw new ApiException(400, "agent " + agentName + " is frozen");
        }
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (RuntimeException e) {
            throw new ApiException(400, "total_amount is not an amount: " + amount);
        }
        double balance = agent.has("balance") ? agent.get("balance").getAsDouble() : 0;
        if (value <= 0 || value > balance) {
            throw new ApiException(400, "balance " + balance + " is less than " + amount);
        }
        JsonObject change = new JsonObject();
        change.addProperty("balance", balance - value);
        store.update("ShareAgent", text(agent, "objectId"), change);
        String outTradeNo = newTradeNo();
        JsonObject cashout = new JsonObject();
        cashout.addProperty("orderId", outTradeNo);
        cashout.addProperty("agentName", agentName);
        cashout.addProperty("username", openid);
        cashout.addProperty("orderKind", 0);
        cashout.addProperty("totalAmount", value);
        cashout.addProperty("realFee", value);
        cashout.addProperty("isValid", true);
        store.insert("ShareAgentOrder", cashout);
        JsonObject answer = new JsonObject();
        answer.addProperty("outTradeNo", outTradeNo);
        return answer;
    }

    /** The URL of a file this server serves from folder (books or pages): 101 when it is not there. */
    private JsonObject fileUrl(String folder, String name) throws ApiException {
        File file = new File(new File(server.dataDir, folder), name);
        if (name.contains("..") || !file.isFile()) {
            throw new ApiException(101, "file not found: " + folder + "/" + name);
        }
        JsonObject answer = new JsonObject();
        // The URL points at this server's GET handler for the books or pages folder, not at any
        // outside file host.
        answer.addProperty("zipDownURL", server.baseUrl + "/" + folder + "/" + name);
        return answer;
    }

    private String setting(String key) throws ApiException {
        JsonObject config = store.get("_Init", "config");
        return config == null || text(config, key) == null ? "" : text(config, key);
    }

    // ---- helpers

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject results(JsonArray rows) {
        JsonObject answer = new JsonObject();
        answer.add("results", rows);
        return answer;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("msg", text);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
