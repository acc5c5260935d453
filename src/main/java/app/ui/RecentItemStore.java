/*
 * Keeps one recent list per scope key as a JSON array string in SharedPreferences. Every change
 * follows the same path: load parses and filters the stored array, the caller reorders or filters
 * the list, and save caps it to the mode's limit and writes it back, or removes the key when
 * nothing is left. reconcile, mergeFrom and removeQuery cast load's result to ForwardTarget lists,
 * matching mode 0, and addQuery casts it to String lists, matching the query mode. Writes use
 * apply, so the in-memory preferences change at once while the disk write finishes later.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat2.ForwardTarget;
import app.chat2.ProtocolException;
import app.chat2.Helpers;

/**
 * 轻量本地「最近使用」仓库，使用 {@link SharedPreferences} 存储 JSON 数组。
 *
 * <p>模式由构造器固定：
 * <ul>
 *   <li>模式 0 — 转发目标（{@code targets.} 键，最多 5 条），按会话 id 合并、刷新与移除；</li>
 *   <li>模式 {@value #MODE_QUERY} — 全局统搜最近搜索词（{@code queries.} 键，最多 10 条），以 trim 后的字符串作
 *       大小写不敏感的去重（较新的条目胜出），单条上限 {@value #MAX_QUERY_CHARACTERS} 个 code point。</li>
 * </ul>
 *
 * <p>值缺失或为空时返回空列表；JSON 解析失败时清掉该键并返回空列表。
 */
public final class RecentItemStore {

    private static final String PREFS_FORWARD = "melnobex_forward_recent";
    private static final String PREFS_QUERIES = "melnobex_unified_search_recent";
    private static final String KEY_PREFIX_FORWARD = "targets.";
    private static final String KEY_PREFIX_QUERIES = "queries.";
    private static final int MAX_TARGETS = 5;
    private static final int MAX_QUERIES = 10;
    private static final int MAX_QUERY_CHARACTERS = 80;

    private static final int MODE_QUERY = 1;

    /**
     * Decides the branch taken by load and save. It is never changed after construction.
     */
    public final int mode;
    public final SharedPreferences prefs;
    /**
     * Mode prefix followed by the scope, so every account gets its own array inside the shared
     * preferences file.
     */
    public final String key;

    /**
     * @param context    任意 {@link Context}；仅保存其 application context 下的 SharedPreferences
     * @param accountKey 存储键的作用域后缀
     * @param mode       {@value #MODE_QUERY} 为搜索词，其余为转发目标
     * @throws NullPointerException     搜索词模式下 accountKey 为 null
     * @throws IllegalArgumentException 搜索词模式下 accountKey trim 后为空
     */
    public RecentItemStore(Context context, String accountKey, int mode) {
        this.mode = mode;
        switch (mode) {
            case MODE_QUERY:
                Objects.requireNonNull(accountKey, "scopeKey");
                // Trimming makes " a " and "a" share one key.
                accountKey = accountKey.trim();
                if (accountKey.isEmpty()) throw new IllegalArgumentException("scopeKey is empty");
                prefs = context.getApplicationContext().getSharedPreferences(PREFS_QUERIES, Context.MODE_PRIVATE);
                key = KEY_PREFIX_QUERIES + accountKey;
                break;
            default:
                prefs = context.getApplicationContext().getSharedPreferences(PREFS_FORWARD, Context.MODE_PRIVATE);
                // The forward mode uses accountKey as given, untrimmed. String concatenation turns
                // a null into the text null.
                key = KEY_PREFIX_FORWARD + accountKey;
                break;
        }
    }

    /**
     * 规范化一个搜索词：trim 后为空、超过 {@value #MAX_QUERY_CHARACTERS} 个 code point、含孤立代理项或控制字符时返回 null。
     */
    public static String sanitize(String value) {
        // A null value throws NullPointerException from trim. Input "  hi  " yields "hi".
        String q = value.trim();
        // The length is counted in code points, so 80 emoji written as surrogate pairs (160 chars)
        // still pass.
        if (q.isEmpty() || q.codePointCount(0, q.length()) > MAX_QUERY_CHARACTERS) return null;
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            // A high surrogate must be followed by a low one, and a low surrogate may never come
            // first. Either broken form rejects the whole query.
            if (Character.isHighSurrogate(c)) { if (i + 1 >= q.length() || !Character.isLowSurrogate(q.charAt(i + 1))) return null; }
            else if (Character.isLowSurrogate(c)) return null;
            int cp = q.codePointAt(i);
            // ISO control characters include tab, newline and U+007F–U+009F, so a multi-line query
            // is rejected rather than cleaned.
            if (Character.isISOControl(cp)) return null;
            i += Character.charCount(cp);
        }
        return q;
    }

    /**
     * 加载最近记录（最近使用在前），返回不可变列表。
     *
     * <p>模式 0 返回转发目标，最多 {@link #MAX_TARGETS} 条，损坏或未知的条目被跳过；
     * 其余模式返回搜索词，非法、重复或超出 {@link #MAX_QUERIES} 条的值被丢弃，有丢弃时重写存储。
     */
    public List load() {
        switch (mode) {
            case 0: {
                String raw = prefs.getString(key, null);
                if (raw == null || raw.isEmpty()) {
                    return Collections.emptyList();
                }
                ArrayList<ForwardTarget> targets = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(raw);
                    // The limit is applied while reading. Stored items past the fifth are ignored
                    // here, but the stored value is not rewritten.
                    for (int i = 0; i < array.length() && targets.size() < MAX_TARGETS; i++) {
                        Object item = array.opt(i);
                        // Items that are not JSON objects are skipped silently.
                        if (!(item instanceof JSONObject object)) continue;
                        try {
                            String conversationId = object.getString("conversation_id");
                            // The type must parse and the conversation_id, type and name keys must
                            // exist. The avatar falls back to an empty string.
                            targets.add(ForwardTarget.create(
                                    Helpers.parseType(object.getString("type")),
                                    conversationId,
                                    object.getString("name"),
                                    object.optString("avatar", "")));
                        } catch (JSONException | IllegalArgumentException | ProtocolException ignored) {
                            // 跳过损坏或未知的条目，保留其余合法记录。
                        }
                    }
                } catch (JSONException ignored) {
                    // Only a top-level parse failure clears the key. A bad single item is skipped
                    // by the inner catch.
                    prefs.edit().remove(key).apply();
                    return Collections.emptyList();
                }
                return Collections.unmodifiableList(targets);
            }
            default: {
                String raw = prefs.getString(key, null);
                if (raw == null || raw.isEmpty()) return Collections.emptyList();
                ArrayList<String> parsed = new ArrayList<>();
                boolean repairNeeded = false;
                try {
                    JSONArray array = new JSONArray(raw);
                    for (int i = 0; i < array.length(); i++) {
                        Object value = array.opt(i);
                        // A non-string item or a query that fails sanitize becomes null and is
                        // counted as a duplicate, so it is dropped and triggers a rewrite.
                        String query = value instanceof String text ? sanitize(text) : null;
                        boolean duplicate = query == null;
                        // Earlier items win because the list is stored newest first.
                        // ["Cat","cat","dog"] keeps "Cat" and "dog" and sets repairNeeded.
                        for (String previous : parsed) if (previous.equalsIgnoreCase(query)) duplicate = true;
                        if (duplicate) { repairNeeded = true; continue; }
                        // Reaching an eleventh valid query stops parsing and marks the stored
                        // value for repair.
                        if (parsed.size() >= MAX_QUERIES) { repairNeeded = true; break; }
                        parsed.add(query);
                    }
                } catch (JSONException ignored) {
                    prefs.edit().remove(key).apply();
                    return Collections.emptyList();
                }
                // The filtered list is written back so that later loads skip the same cleanup.
                // load therefore may modify the store.
                if (repairNeeded) save(parsed);
                return Collections.unmodifiableList(parsed);
            }
        }
    }

    /**
     * 以 {@code current} 中的最新快照替换已保存的同 id 目标，并去掉 {@code removedIds} 中的会话；有变化时写回。
     */
    public List<ForwardTarget> reconcile(List<ForwardTarget> current, List<String> removedIds) {
        LinkedHashMap<String, ForwardTarget> latest = new LinkedHashMap<>();
        for (ForwardTarget target : current) {
            // If current holds the same id twice, the later target is used as the replacement.
            latest.put(target.conversationId, target);
        }
        HashSet<String> removed = new HashSet<>(removedIds);
        List<ForwardTarget> saved = (List<ForwardTarget>) load();
        ArrayList<ForwardTarget> updated = new ArrayList<>(saved.size());
        for (ForwardTarget target : saved) {
            if (removed.contains(target.conversationId)) {
                continue;
            }
            ForwardTarget fresh = latest.get(target.conversationId);
            if (fresh != null) {
                target = fresh;
            }
            updated.add(target);
        }
        // List.equals compares the elements in order using ForwardTarget.equals, so the store is
        // written only when a removal or a replacement changed something.
        if (!saved.equals(updated)) {
            save(updated);
        }
        return Collections.unmodifiableList(updated);
    }

    /**
     * 记忆用户采用的一个搜索词，忽略规范化后无效的值，并移除（大小写不敏感）重复项使最新排到顶。
     */
    public void addQuery(String query) {
        // A null query throws, an invalid query is silently ignored.
        Objects.requireNonNull(query, "value"); query = sanitize(query); if (query == null) return;
        ArrayList<String> queries = new ArrayList<>(); queries.add(query);
        // The new query is placed first and its case-insensitive twin is dropped. Stored
        // ["dog","Cat"] plus "cat" becomes ["cat","dog"], and save caps the list at 10.
        for (String existing : (List<String>) load()) if (!query.equalsIgnoreCase(existing)) queries.add(existing);
        save(queries);
    }

    /**
     * 把 {@code targets} 放到最前，其后接上尚未出现的已保存目标（按会话 id 去重）。
     */
    public void mergeFrom(List<ForwardTarget> targets) {
        // On a duplicate id within targets, the later target replaces the value but keeps the
        // earlier position, because LinkedHashMap keeps the first insertion order.
        LinkedHashMap<String, ForwardTarget> merged = new LinkedHashMap<>();
        for (ForwardTarget target : targets) {
            merged.put(target.conversationId, target);
        }
        for (ForwardTarget existing : (List<ForwardTarget>) load()) {
            merged.putIfAbsent(existing.conversationId, existing);
        }
        // The merged list may be longer than five. save writes only the first five.
        save(new ArrayList<>(merged.values()));
    }

    /**
     * 按会话 id 移除一个已保存的转发目标。
     */
    public void removeQuery(String conversationId) {
        // A null conversationId throws on the first stored target. The list is saved even when
        // nothing matched.
        ArrayList<ForwardTarget> updated = new ArrayList<>();
        for (ForwardTarget target : (List<ForwardTarget>) load()) {
            if (!conversationId.equals(target.conversationId)) {
                updated.add(target);
            }
        }
        save(updated);
    }

    public final void save(ArrayList<?> items) {
        switch (mode) {
            case 0: {
                JSONArray array = new JSONArray();
                // Only the first MAX_TARGETS items are written, so the list order decides which
                // targets are kept.
                for (int i = 0, limit = Math.min(MAX_TARGETS, items.size()); i < limit; i++) {
                    ForwardTarget target = (ForwardTarget) items.get(i);
                    try {
                        String type;
                        if (target.type == 1) {
                            type = "FRIEND";
                        } else if (target.type == 2) {
                            type = "GROUP";
                        } else {
                            // Any type other than 1 or 2 throws NullPointerException. The
                            // JSONException handler does not catch it, so it leaves save before
                            // anything is written.
                            throw new NullPointerException();
                        }
                        JSONObject item = new JSONObject()
                                .put("conversation_id", target.conversationId)
                                .put("type", type)
                                .put("name", target.name)
                                .put("avatar", target.avatar);
                        array.put(item);
                    } catch (JSONException ignored) {
                        // 跳过无法序列化的条目。
                    }
                }
                // An empty result removes the key instead of storing "[]", and load then returns
                // the shared empty list.
                if (array.length() == 0) {
                    prefs.edit().remove(key).apply();
                } else {
                    prefs.edit().putString(key, array.toString()).apply();
                }
                break;
            }
            default: {
                JSONArray array = new JSONArray();
                // Queries are written exactly as given. They are not sanitized here, so callers
                // pass values already accepted by sanitize or load.
                for (int i = 0, limit = Math.min(MAX_QUERIES, items.size()); i < limit; i++) array.put(items.get(i));
                if (array.length() == 0) {
                    prefs.edit().remove(key).apply();
                } else {
                    prefs.edit().putString(key, array.toString()).apply();
                }
                break;
            }
        }
    }

}
