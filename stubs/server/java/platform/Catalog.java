// Stand-in for the app's platform server: the reference data (type trees, areas, dictionaries, banners, tags, version).
package platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Catalog {
    record Node(String id, String name, String parent, int level) {}

    final Map<String, Node> productTypes = new LinkedHashMap<>(), serviceTypes = new LinkedHashMap<>(), areas = new LinkedHashMap<>();
    final Map<String, String> tags = new LinkedHashMap<>();
    final Set<String> images = new LinkedHashSet<>();
    final JSONObject seed;
    private final PlatformServer s;

    Catalog(PlatformServer s, JSONObject seed) throws JSONException {
        this.s = s;
        this.seed = seed;
        load(productTypes, seed.getJSONArray("productTypes"), "0", 1, "ptype-");
        load(serviceTypes, seed.getJSONArray("serviceTypes"), "0", 1, "stype-");
        load(areas, seed.getJSONArray("areas"), "root", 1, null);
        JSONArray t = seed.getJSONArray("tags");
        for (int i = 0; i < t.length(); i++) {
            tags.put(t.getJSONObject(i).getString("id"), t.getJSONObject(i).getString("name"));
            images.add("tag-" + t.getJSONObject(i).getString("id"));
        }
        for (String b : PlatformServer.strings(seed.getJSONArray("banners"))) images.add(b);
    }

    private void load(Map<String, Node> into, JSONArray a, String parent, int level, String icon) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String id = o.getString("id");
            into.put(id, new Node(id, o.getString("name"), parent, level));
            if (icon != null) images.add(icon + id);
            if (o.has("children")) load(into, o.getJSONArray("children"), id, level + 1, icon);
        }
    }

    static List<Node> children(Map<String, Node> tree, String parent) {
        List<Node> out = new ArrayList<>();
        for (Node n : tree.values()) if (n.parent.equals(parent)) out.add(n);
        return out;
    }

    static boolean under(Map<String, Node> tree, String id, String ancestor) {
        for (Node n = tree.get(id); n != null; n = tree.get(n.parent)) if (n.id.equals(ancestor)) return true;
        return false;
    }

    static String name(Map<String, Node> tree, String id) {
        Node n = tree.get(id);
        return n == null ? "" : n.name;
    }

    static String parentName(Map<String, Node> tree, String id) {
        Node n = tree.get(id);
        return n == null ? "" : name(tree, n.parent);
    }

    /** "p-c-d-s" area ids as their names joined by spaces. */
    String areaName(String areaId) {
        List<String> names = new ArrayList<>();
        for (String id : areaId.split("-")) if (areas.containsKey(id)) names.add(areas.get(id).name);
        return String.join(" ", names);
    }

    JSONObject types(JSONObject d) throws JSONException {
        JSONArray out = new JSONArray();
        if ("PRODUCT".equals(d.optString("type"))) {
            for (Node n : children(productTypes, String.valueOf(d.optInt("parentPdTypeId"))))
                out.put(new JSONObject().put("pdTypeId", Integer.parseInt(n.id)).put("pdTypeName", n.name)
                        .put("parentPdTypeId", Integer.parseInt(n.parent)).put("iconPath", s.url("ptype-" + n.id)));
            return new JSONObject().put("productTypes", out);
        }
        if (!"SERVICE".equals(d.optString("type"))) throw new PlatformServer.Fail("unknown type: " + d.optString("type"));
        for (Node n : children(serviceTypes, String.valueOf(d.optInt("parentServiceId"))))
            out.put(new JSONObject().put("serviceId", n.id).put("serviceName", n.name)
                    .put("parentServiceId", n.parent).put("iconPath", s.url("stype-" + n.id)));
        return new JSONObject().put("serviceTypes", out);
    }

    JSONObject areas(JSONObject d) throws JSONException {
        String parent = d.optString("parentId", "root");
        JSONArray out = new JSONArray();
        for (Node n : children(areas, parent))
            out.put(new JSONObject().put("areaId", n.id).put("areaName", n.name).put("level", n.level));
        return new JSONObject().put("dictAreas", out).put("parentId", parent);
    }

    JSONObject dicts(JSONObject d) throws JSONException {
        String category = d.optString("category");
        JSONArray list = seed.getJSONObject("dicts").optJSONArray(category), out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++)
            out.put(new JSONObject(list.getJSONObject(i).toString()).put("category", category));
        return new JSONObject().put("datas", out);
    }

    JSONObject banners() throws JSONException {
        JSONArray out = new JSONArray();
        for (String b : PlatformServer.strings(seed.getJSONArray("banners"))) out.put(new JSONObject().put("url", s.url(b)));
        return new JSONObject().put("imgs", out);
    }

    JSONObject tagImages() throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> t : tags.entrySet())
            out.put(new JSONObject().put("id", t.getKey()).put("tagIconPath", s.url("tag-" + t.getKey())).put("remark", t.getValue()));
        return new JSONObject().put("datas", out);
    }

    JSONObject checkApk(JSONObject d) throws JSONException {
        JSONObject v = seed.getJSONObject("version");
        if (v.getInt("versionCode") <= d.optInt("versionCode")) throw new PlatformServer.Fail("already the latest version");
        return new JSONObject().put("versionCode", v.getInt("versionCode")).put("versionName", v.getString("versionName"))
                .put("path", "http://" + s.address() + v.getString("path"));
    }
}
