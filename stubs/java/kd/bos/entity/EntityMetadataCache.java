/* Stand-in for the kd.bos platform (a host no registry serves): reads classpath metadata/<entity>.json, with its parent's fields. */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            JSONObject json = read(name);
            // Every entity is built as a BillEntityType here, even one whose metadata is not a
            // bill, whereas the platform gives a bill type only to bills.
            type = new BillEntityType(name, json.getString("dbroute"), json.getString("inherit"), json.getString("billno"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    DynamicObjectType entry = new DynamicObjectType(key, type.getAlias() + "_" + key, type);
                    addFields(entry, entries.getJSONObject(key));
                    type.getEntries().put(key, entry);
                }
            }
            CACHE.put(name, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((field, kind) -> type.addProperty(field, (String) kind));
        }
    }

    private static JSONObject read(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            json = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String parent = json.getString("parent");
        if (parent == null) {
            return json;
        }
        JSONObject merged = read(parent);
        String path = merged.getString("inherit");
        merge(merged, json);
        merged.put("inherit", path == null ? parent : parent + "," + path);
        return merged;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> item : from.entrySet()) {
            Object old = into.get(item.getKey());
            if (old instanceof JSONObject && item.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) item.getValue());
            } else {
                into.put(item.getKey(), item.getValue());
            }
        }
    }
}
