/*
 * Runs the app's class operations as SQL on a new in-memory H2 database for each instance. The
 * constructor builds tables, rows and views from a seed file. Insert and update add any missing
 * columns before they write. Query turns a where object, order, keys and paging into one
 * parameterized statement. Column lookups read a per-table cache, keyed by lowercased name, which
 * is dropped whenever a column is added. Every public operation is synchronized on the instance,
 * so calls sharing the one connection never interleave.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer.ApiException;

/**
 * Part of the backend stand-in (see BackendServer): the tables, kept in an H2 database in
 * MSSQLServer mode so the app's SQL runs as written. A table is the class name ("_User" is table
 * User); a column is added the first time a row carries the field (string VARCHAR, number DOUBLE,
 * true/false BOOLEAN). Every row has objectId, createdAt and updatedAt.
 */
class Store {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern DATE_DIFF = Pattern.compile(
            "(?i)DateDiff\\((yy|year|mm|month|wk|week|dd|day|hh|hour|mi|minute|ss|second),\\s*([A-Za-z_][A-Za-z0-9_]*),\\s*getdate\\(\\)\\)");
    private static final Pattern DATE_PART = Pattern.compile("(?i)(YEAR|MONTH|DAY)\\(([A-Za-z_][A-Za-z0-9_]*)\\)");
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static int databases;

    private final Connection db;
    private final Map<String, Map<String, String>> columns = new LinkedHashMap<String, Map<String, String>>();
    private final SecureRandom random = new SecureRandom();

    /** seedFile: {"schema":{class:{field:"kind[ default]"}}, "rows":{class:[row]}, "views":{name:select}}; "{base}" in it becomes baseUrl. */
    Store(File seedFile, String baseUrl) throws Exception {
        synchronized (Store.class) {
            databases++;
        }
        db = org.h2.Driver.load().connect("jdbc:h2:mem:cmob" + databases
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", new Properties());
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8).replace("{base}", baseUrl)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : seed.getAsJsonObject("schema").entrySet()) {
            for (Map.Entry<String, JsonElement> field : table.getValue().getAsJsonObject().entrySet()) {
                addColumn(tableOf(table.getKey()), field.getKey(), field.getValue().getAsString());
            }
        }
        for (Map.Entry<String, JsonElement> table : seed.getAsJsonObject("rows").entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                insert(table.getKey(), row.getAsJsonObject());
            }
        }
        for (Map.Entry<String, JsonElement> view : seed.getAsJsonObject("views").entrySet()) {
            Statement statement = db.createStatement();
            statement.execute("CREATE VIEW " + quote(view.getKey()) + " AS " + view.getValue().getAsString());
            statement.close();
        }
    }

    static String tableOf(String className) throws ApiException {
        String table = "_User".equals(className) ? "User" : className;
        if (table == null || !NAME.matcher(table).matches()) {
            throw new ApiException(119, "invalid class name: " + className);
        }
        return table;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** The columns of a table or view (name as stored, type), empty when there is none. */
    private Map<String, String> columnsOf(String table) throws SQLException {
        Map<String, String> known = columns.get(table.toLowerCase(Locale.ROOT));
        if (known != null) {
            return known;
        }
        known = new LinkedHashMap<String, String>();
        ResultSet rs = db.getMetaData().getColumns(null, null, table, null);
        while (rs.next()) {
            known.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
        }
        rs.close();
        if (!known.isEmpty()) {
            columns.put(table.toLowerCase(Locale.ROOT), known);
        }
        return known;
    }

    /** The stored name of a column, or null. */
    private String column(String table, String field) throws SQLException {
        String entry = columnsOf(table).get(field.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry.substring(0, entry.indexOf(' '));
    }

    private void addColumn(String table, String field, String kind) throws Exception {
        if (!NAME.matcher(field).matches()) {
            throw new ApiException(105, "invalid field name: " + field);
        }
        if (column(table, field) != null) {
            return;
        }
        Statement statement = db.createStatement();
        statement.execute("CREATE TABLE IF NOT EXISTS " + quote(table)
                + " (\"objectId\" VARCHAR PRIMARY KEY, \"createdAt\" TIMESTAMP, \"updatedAt\" TIMESTAMP)");
        columns.remove(table.toLowerCase(Locale.ROOT));
        if (column(table, field) == null) {
            // a schema kind may name the column's default after a space, as "Boolean TRUE"
            String[] parts = kind.split(" ", 2);
            String type = "Boolean".equals(parts[0]) ? "BOOLEAN" : "Number".equals(parts[0]) ? "DOUBLE"
                    : "Date".equals(parts[0]) ? "TIMESTAMP" : "VARCHAR";
            statement.execute("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(field) + " " + type
                    + (parts.length > 1 ? " DEFAULT " + parts[1] : ""));
            columns.remove(table.toLowerCase(Locale.ROOT));
        }
        statement.close();
    }

    private static String kindOf(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return "Boolean";
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return "Number";
        }
        return "String";
    }

    private static Object sqlValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            return primitive.getAsString();
        }
        return value.toString();
    }

    private static JsonElement jsonValue(Object value) {
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString());
            if (number.stripTrailingZeros().scale() <= 0) {
                return new JsonPrimitive(number.longValue());
            }
            return new JsonPrimitive(number.doubleValue());
        }
        if (value instanceof Timestamp) {
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format((Timestamp) value));
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    String newObjectId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /** Adds a row of className; returns its objectId and createdAt. */
    synchronized JsonObject insert(String className, JsonObject data) throws ApiException {
        String table = tableOf(className);
        try {
            for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                if (!field.getValue().isJsonNull()) {
                    addColumn(table, field.getKey(), kindOf(field.getValue()));
                }
            }
            addColumn(table, "objectId", "String");
            String objectId = data.has("objectId") ? data.get("objectId").getAsString() : newObjectId();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            StringBuilder names = new StringBuilder("\"objectId\", \"createdAt\", \"updatedAt\"");
            StringBuilder marks = new StringBuilder("?, ?, ?");
            List<Object> values = new ArrayList<Object>();
            values.add(objectId);
            values.add(data.has("createdAt") ? data.get("createdAt").getAsString() : now);
            values.add(data.has("updatedAt") ? data.get("updatedAt").getAsString() : now);
            for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                String name = field.getKey();
                if (field.getValue().isJsonNull() || "objectId".equals(name) || "createdAt".equals(name)
                        || "updatedAt".equals(name)) {
                    continue;
                }
                names.append(", ").append(quote(column(table, name)));
                marks.append(", ?");
                values.add(sqlValue(field.getValue()));
            }
            execute("INSERT INTO " + quote(table) + " (" + names + ") VALUES (" + marks + ")", values);
            return first(rows("SELECT \"objectId\", \"createdAt\" FROM " + quote(table) + " WHERE \"objectId\" = ?",
                    list(objectId)));
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(500, e.toString());
        }
    }

    /** Sets the given fields of row objectId; returns its updatedAt. 101 when there is no such row. */
    synchronized JsonObject update(String className, String objectId, JsonObject data) throws ApiException {
        String table = tableOf(className);
        requireRow(table, objectId);
        try {
            StringBuilder sets = new StringBuilder("\"updatedAt\" = ?");
            List<Object> values = new ArrayList<Object>();
            values.add(new Timestamp(System.currentTimeMillis()));
            for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                String name = field.getKey();
                if ("objectId".equals(name) || "createdAt".equals(name) || "updatedAt".equals(name)) {
                    continue;
                }
                if (!field.getValue().isJsonNull()) {
                    addColumn(table, name, kindOf(field.getValue()));
                } else if (column(table, name) == null) {
                    continue;
                }
                sets.append(", ").append(quote(column(table, name))).append(" = ?");
                values.add(sqlValue(field.getValue()));
            }
            values.add(objectId);
            execute("UPDATE " + quote(table) + " SET " + sets + " WHERE \"objectId\" = ?", values);
            return first(rows("SELECT \"updatedAt\" FROM " + quote(table) + " WHERE \"objectId\" = ?", list(objectId)));
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(500, e.toString());
        }
    }

    synchronized void delete(String className, String objectId) throws ApiException {
        String table = tableOf(className);
        requireRow(table, objectId);
        try {
            execute("DELETE FROM " + quote(table) + " WHERE \"objectId\" = ?", list(objectId));
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    /** The whole row (password included), or null. */
    synchronized JsonObject get(String className, String objectId) throws ApiException {
        String table = tableOf(className);
        try {
            if (objectId == null || columnsOf(table).isEmpty()) {
                return null;
            }
            return first(rows("SELECT * FROM " + quote(table) + " WHERE \"objectId\" = ?", list(objectId)));
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    /** The rows (password included) whose field equals one of the values. */
    synchronized JsonArray find(String className, String field, Object... values) throws ApiException {
        String table = tableOf(className);
        try {
            String name = column(table, field);
            if (name == null) {
                return new JsonArray();
            }
            StringBuilder sql = new StringBuilder("SELECT * FROM " + quote(table) + " WHERE " + quote(name) + " IN (?");
            for (int i = 1; i < values.length; i++) {
                sql.append(", ?");
            }
            return rows(sql.append(") ORDER BY \"createdAt\"").toString(), list(values));
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    private void requireRow(String table, String objectId) throws ApiException {
        try {
            if (objectId == null || columnsOf(table).isEmpty()
                    || rows("SELECT \"objectId\" FROM " + quote(table) + " WHERE \"objectId\" = ?", list(objectId)).size() == 0) {
                throw new ApiException(101, "object not found for " + objectId + ".");
            }
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    /**
     * A class query (the SDK's QueryParams): where, order, limit, skip, keys, objectId; with
     * requestType 4 the statistics sum/average/max/min grouped by groupby.
     */
    synchronized JsonArray query(JsonObject params) throws ApiException {
        String table = tableOf(params.has("c") ? params.get("c").getAsString() : null);
        try {
            if (columnsOf(table).isEmpty()) {
                return new JsonArray();
            }
            List<Object> values = new ArrayList<Object>();
            String select = select(table, params);
            StringBuilder sql = new StringBuilder("SELECT " + select + " FROM " + quote(table) + " WHERE 1 = 1");
            if (params.has("where")) {
                sql.append(" AND ").append(condition(table, params.getAsJsonObject("where"), values));
            }
            if (params.has("objectId")) {
                sql.append(" AND \"objectId\" = ?");
                values.add(params.get("objectId").getAsString());
            }
            if (params.has("groupby")) {
                sql.append(" GROUP BY ").append(columnList(table, params.get("groupby").getAsString()));
            }
            if (params.has("having")) {
                // A having parameter is refused with 400 instead of filtering the groups, so any
                // statistics query that carries it fails.
                throw new ApiException(400, "having is not supported");
            }
            if (params.has("order")) {
                StringBuilder order = new StringBuilder();
                for (String key : params.get("order").getAsString().split(",")) {
                    key = key.trim();
                    boolean descending = key.startsWith("-");
                    String name = column(table, descending ? key.substring(1) : key);
                    if (name != null) {
                        order.append(order.length() == 0 ? "" : ", ").append(quote(name)).append(descending ? " DESC" : "");
                    }
                }
                if (order.length() > 0) {
                    sql.append(" ORDER BY ").append(order);
                }
            }
            // The limit is capped at 1000 and defaults to 100, so a request for 5000 rows returns
            // at most 1000.
            int limit = params.has("limit") ? Math.min(params.get("limit").getAsInt(), 1000) : 100;
            int skip = params.has("skip") ? params.get("skip").getAsInt() : 0;
            sql.append(" OFFSET ").append(skip).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
            JsonArray rows = rows(sql.toString(), values);
            for (JsonElement row : rows) {
                // Passwords and session tokens are dropped only from query and sql results; get
                // and find still return them.
                row.getAsJsonObject().remove("password");
                row.getAsJsonObject().remove("sessionToken");
            }
            return rows;
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    private String select(String table, JsonObject params) throws SQLException, ApiException {
        int requestType = params.has("requestType") ? params.get("requestType").getAsInt() : 2;
        if (requestType == 4) {
            StringBuilder select = new StringBuilder();
            if (params.has("groupby")) {
                select.append(columnList(table, params.get("groupby").getAsString()));
            }
            String[][] functions = { { "sum", "SUM", "_sum" }, { "average", "AVG", "_avg" }, { "max", "MAX", "_max" },
                    { "min", "MIN", "_min" } };
            for (String[] function : functions) {
                if (!params.has(function[0])) {
                    continue;
                }
                for (String key : params.get(function[0]).getAsString().split(",")) {
                    String name = requireColumn(table, key.trim());
                    select.append(select.length() == 0 ? "" : ", ").append(function[1]).append("(").append(quote(name))
                            .append(") AS ").append(quote(function[2] + Character.toUpperCase(name.charAt(0)) + name.substring(1)));
                }
            }
            if (select.length() == 0) {
                throw new ApiException(400, "no statistics asked");
            }
            return select.toString();
        }
        if (params.has("keys")) {
            return "\"objectId\", \"createdAt\", \"updatedAt\", " + columnList(table, params.get("keys").getAsString());
        }
        return "*";
    }

    private String columnList(String table, String keys) throws SQLException, ApiException {
        StringBuilder list = new StringBuilder();
        for (String key : keys.split(",")) {
            list.append(list.length() == 0 ? "" : ", ").append(quote(requireColumn(table, key.trim())));
        }
        return list.toString();
    }

    private String requireColumn(String table, String key) throws SQLException, ApiException {
        String name = column(table, key);
        if (name == null) {
            throw new ApiException(105, "unknown field " + key);
        }
        return name;
    }

    /** A where object as SQL; values go to the parameter list. */
    private String condition(String table, JsonObject where, List<Object> values) throws SQLException, ApiException {
        List<String> parts = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> entry : where.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if ("$and".equals(key) || "$or".equals(key)) {
                List<String> subParts = new ArrayList<String>();
                for (JsonElement sub : value.getAsJsonArray()) {
                    subParts.add(condition(table, sub.getAsJsonObject(), values));
                }
                parts.add(subParts.isEmpty() ? "1 = 1" : "(" + join(subParts, "$and".equals(key) ? " AND " : " OR ") + ")");
                continue;
            }
            String expression = expression(table, key);
            if (value.isJsonObject() && isOperators(value.getAsJsonObject())) {
                for (Map.Entry<String, JsonElement> operator : value.getAsJsonObject().entrySet()) {
                    parts.add(operation(expression, operator.getKey(), operator.getValue(), values));
                }
            } else if (value.isJsonNull()) {
                parts.add(expression + " IS NULL");
            } else {
                parts.add(expression + " = ?");
                values.add(sqlValue(value));
            }
        }
        return parts.isEmpty() ? "1 = 1" : "(" + join(parts, " AND ") + ")";
    }

    private static boolean isOperators(JsonObject value) {
        for (String key : value.keySet()) {
            if (!key.startsWith("$")) {
                return false;
            }
        }
        return !value.keySet().isEmpty();
    }

    private static String operation(String expression, String operator, JsonElement value, List<Object> values)
            throws ApiException {
        String comparison = "$lt".equals(operator) ? "<" : "$lte".equals(operator) ? "<=" : "$gt".equals(operator) ? ">"
                : "$gte".equals(operator) ? ">=" : "$ne".equals(operator) ? "<>" : null;
        if (comparison != null) {
            values.add(sqlValue(value));
            return "$ne".equals(operator) ? "(" + expression + " IS NULL OR " + expression + " <> ?)"
                    : expression + " " + comparison + " ?";
        }
        if ("$regex".equals(operator)) {
            values.add(value.getAsString());
            return "REGEXP_LIKE(" + expression + ", ?)";
        }
        // With an empty list, $in matches no row, while $nin and $all match every row.
        if ("$in".equals(operator) || "$nin".equals(operator) || "$all".equals(operator)) {
            JsonArray array = value.getAsJsonArray();
            if (array.size() == 0) {
                return "$in".equals(operator) ? "1 = 0" : "1 = 1";
            }
            List<String> marks = new ArrayList<String>();
            for (JsonElement element : array) {
                marks.add("?");
                values.add(sqlValue(element));
            }
            if ("$all".equals(operator)) {
                // a plain field holds one value: it contains all of them only when each is that value
                List<String> equals = new ArrayList<String>();
                for (int i = 0; i < marks.size(); i++) {
                    equals.add(expression + " = ?");
                }
                return "(" + join(equals, " AND ") + ")";
            }
            return ("$nin".equals(operator) ? "(" + expression + " IS NULL OR " + expression + " NOT IN (" : "(" + expression + " IN (")
                    + join(marks, ", ") + ("$nin".equals(operator) ? ")))" : "))");
        }
        throw new ApiException(400, "unknown operator " + operator);
    }

    /** A where key: a field, or DateDiff(unit,field,getdate()) / YEAR(field) / MONTH(field) / DAY(field). */
    private String expression(String table, String key) throws SQLException, ApiException {
        if (NAME.matcher(key).matches()) {
            String name = column(table, key);
            return name == null ? "NULL" : quote(name);
        }
        Matcher dateDiff = DATE_DIFF.matcher(key);
        if (dateDiff.matches()) {
            return "DATEDIFF(" + dateDiff.group(1) + ", " + quote(requireColumn(table, dateDiff.group(2))) + ", GETDATE())";
        }
        Matcher datePart = DATE_PART.matcher(key);
        if (datePart.matches()) {
            return datePart.group(1).toUpperCase(Locale.ROOT) + "(" + quote(requireColumn(table, datePart.group(2))) + ")";
        }
        throw new ApiException(105, "invalid key " + key);
    }

    /** The app's SQL as written, values bound to its ? marks; only select. */
    synchronized JsonArray sql(String sql, JsonArray values) throws ApiException {
        // Any text that does not begin with select is refused with 400, so statements that write
        // data cannot run through this path.
        if (sql == null || !sql.trim().toLowerCase(Locale.ROOT).startsWith("select")) {
            throw new ApiException(400, "only select statements");
        }
        List<Object> arguments = new ArrayList<Object>();
        if (values != null) {
            for (JsonElement value : values) {
                arguments.add(sqlValue(value));
            }
        }
        try {
            JsonArray rows = rows(sql, arguments);
            for (JsonElement row : rows) {
                row.getAsJsonObject().remove("password");
                row.getAsJsonObject().remove("sessionToken");
            }
            return rows;
        } catch (SQLException e) {
            if (e.getErrorCode() >= 42102 && e.getErrorCode() <= 42104) { // table not found: no row of that class was made
                return new JsonArray();
            }
            throw new ApiException(400, e.getMessage());
        }
    }

    /** The columns and kinds of one table, or of all when className is empty. */
    synchronized JsonArray schemas(String className) throws ApiException {
        JsonArray schemas = new JsonArray();
        try {
            List<String> tables = new ArrayList<String>();
            if (className == null || className.isEmpty()) {
                ResultSet rs = db.getMetaData().getTables(null, "PUBLIC", null, new String[] { "BASE TABLE" });
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
                rs.close();
            } else if (!columnsOf(tableOf(className)).isEmpty()) {
                tables.add(tableOf(className));
            }
            for (String table : tables) {
                JsonObject fields = new JsonObject();
                for (String entry : columnsOf(table).values()) {
                    String type = entry.substring(entry.indexOf(' ') + 1);
                    JsonObject field = new JsonObject();
                    field.addProperty("type", type.startsWith("BOOLEAN") ? "Boolean" : type.startsWith("DOUBLE")
                            ? "Number" : type.startsWith("TIMESTAMP") ? "Date" : "String");
                    fields.add(entry.substring(0, entry.indexOf(' ')), field);
                }
                JsonObject schema = new JsonObject();
                schema.addProperty("className", "User".equals(table) ? "_User" : table);
                schema.add("fields", fields);
                schemas.add(schema);
            }
            return schemas;
        } catch (SQLException e) {
            throw new ApiException(105, e.getMessage());
        }
    }

    private void execute(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        statement.executeUpdate();
        statement.close();
    }

    private JsonArray rows(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        ResultSet rs = statement.executeQuery();
        ResultSetMetaData meta = rs.getMetaData();
        JsonArray rows = new JsonArray();
        while (rs.next()) {
            JsonObject row = new JsonObject();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value != null) {
                    row.add(meta.getColumnLabel(i), jsonValue(value));
                }
            }
            rows.add(row);
        }
        statement.close();
        return rows;
    }

    private static JsonObject first(JsonArray rows) {
        return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
    }

    private static List<Object> list(Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() == 0 ? "" : separator).append(part);
        }
        return sb.toString();
    }
}
