/*
 * Stand-in for the forum server, which is not part of this code. It serves the app's protocol from
 * the seed data below, kept in memory, and computes every per-user field for the asking user_id.
 * Start it from the project's root: java stubs/server/forum/ForumServer.java [port]
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class ForumServer {

    static final int PAGE = 10;

    public static class User {
        public String id, nick, level, color, levelImg = "";
        public int gender;
        public boolean admin;
    }

    /** A topic or a reply. */
    public static class Post {
        public String id, user, title, content, board, topic, referText = "", occupy = "", question = "";
        public List<String> images = new ArrayList<>();
        public Set<String> likes = new HashSet<>(), marked = new HashSet<>(), notified = new HashSet<>();
        public Map<String, Object> ad;
        public long time;
        public boolean ontop, locked;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> boards = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** Each request as path?query, the reports and the messages received, oldest first. */
    public final List<String> requests = new ArrayList<>(), reports = new ArrayList<>(), messages = new ArrayList<>();
    public final String base;
    private final HttpServer http;
    private int nextId = 100;

    public ForumServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        seed();
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("forum server at " + new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base);
    }

    public void stop() {
        http.stop(0);
    }

    private void seed() {
        user("1", "管理员老王", "版主", "#E53935", 1, true);
        user("2", "楼主小明同学爱读书", "Lv5", "#3499F5", 1, false);
        user("3", "读者阿花", "", "#666666", 2, false);
        users.get("2").levelImg = base + "img/level.png";
        boards.put("1", "综合讨论");
        boards.put("2", "问答专区");
        Post topic = post("1", "2", "求推荐 Java 入门书", "大家好，想学编程，有什么<a href=\"" + base + "topic/list?board_id=2\">好书</a>推荐？");
        topic.board = "1";
        topic.question = "2";
        topic.images.addAll(List.of(base + "img/1.png", base + "img/2.png", "img/missing.png"));
        topic.likes.addAll(List.of("11", "12", "13", "14", "15"));
        topic.ad = ad("秋季读书会报名中", "#FF5722", "web", base + "ad");
        Post question = post("2", "3", "这本书适合零基础吗？", "书名见上一帖。");
        question.board = "2";
        question.locked = true;
        for (int i = 1; i <= 14; i++) {
            Post reply = post(String.valueOf(10 + i), new String[] {"1", "2", "3"}[i % 3], null, "第" + i + "条回复");
            reply.topic = "1";
            reply.ontop = i == 3 || i == 7;
        }
        posts.get("11").likes.addAll(List.of("11", "12", "13", "14", "15"));
        posts.get("12").images.add(base + "img/2.png");
        posts.get("15").referText = referText(posts.get("14"));
        posts.get("16").ad = ad("问答专区招募版主", "#1E88E5", "list", "topic/list?board_id=2");
    }

    private void user(String id, String nick, String level, String color, int gender, boolean admin) {
        User user = new User();
        user.id = id;
        user.nick = nick;
        user.level = level;
        user.color = color;
        user.gender = gender;
        user.admin = admin;
        users.put(id, user);
    }

    private Post post(String id, String user, String title, String content) {
        Post post = new Post();
        post.id = id;
        post.user = user;
        post.title = title;
        post.content = content;
        post.time = 1785000000L + Integer.parseInt(id) * 600;
        posts.put(id, post);
        return post;
    }

    private static Map<String, Object> ad(String title, String color, String action, String url) {
        return new LinkedHashMap<>(Map.of("title", title, "color", color, "action", action, "action_url", url));
    }

    private String referText(Post reply) {
        return "引用 " + users.get(reply.user).nick + "：" + reply.content;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        byte[] body;
        synchronized (this) {
            requests.add(path + "?" + query);
            if (path.startsWith("img/")) {
                body = Files.readAllBytes(Paths.get("stubs/server", path));
            } else {
                Object answer;
                try {
                    answer = answer(path, params, users.getOrDefault(params.get("user_id"), new User()));
                } catch (RuntimeException e) {
                    status = 400;
                    answer = Map.of("msg", String.valueOf(e.getMessage()));
                }
                body = json(answer).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> params, User me) {
        Post post = posts.get(params.getOrDefault("topic_id", params.getOrDefault("reply_id", "")));
        boolean value = "true".equals(params.get("value")) || "1".equals(params.get("value"));
        String content = params.getOrDefault("content", "");
        switch (path) {
            case "topic/view":
                return topic(found(post), me, params);
            case "topic/mark": {
                boolean wasMarked = found(post).marked.contains(me.id);
                set(post.marked, me.id, value);
                set(post.notified, me.id, "true".equals(params.get("notify")));
                return msg(wasMarked != value ? (value ? "收藏成功" : "已取消收藏") : post.notified.contains(me.id) ? "已关注本帖" : "已取消关注");
            }
            case "topic/likeTopic":
            case "topic/likeReply":
                set(found(post).likes, me.id, value);
                return msg(value ? "点赞成功" : "已取消点赞");
            case "topic/deleteTopic":
            case "topic/deleteReply": {
                allow(found(post).user.equals(me.id) || me.admin, "只有作者或管理员可以删除");
                posts.values().removeIf(p -> p == post || post.id.equals(p.topic));
                Map<String, Object> answer = msg("删除成功");
                answer.put("reply_count", post.topic == null ? 0 : replies(posts.get(post.topic), "").size());
                return answer;
            }
            case "topic/occupy":
                allow(me.admin, "只有管理员可以认领");
                found(post).occupy = value ? me.id : "";
                return msg(value ? "已认领，请尽快回答" : "已放弃回答");
            case "topic/reply": {
                allow(!found(post).locked, "本帖已锁定");
                notEmpty(content);
                Post reply = posts.get(params.getOrDefault("reply_id", ""));
                if (reply != null) {
                    allow(reply.user.equals(me.id) || post.user.equals(me.id) || me.admin, "无权编辑");
                } else {
                    reply = post(String.valueOf(nextId++), me.id, null, null);
                    reply.topic = post.id;
                    Post refer = posts.get(params.getOrDefault("refer_id", ""));
                    reply.referText = refer == null ? "" : referText(refer);
                }
                reply.content = content;
                Map<String, Object> answer = msg("回复成功");
                answer.put("reply_count", replies(post, "").size());
                return answer;
            }
            case "topic/edit":
                allow(found(post).user.equals(me.id) || me.admin, "无权编辑");
                notEmpty(content);
                post.title = params.getOrDefault("title", post.title);
                post.content = content;
                return msg("修改成功");
            case "topic/list":
                return topicList(params, me);
            case "board/search": {
                List<Object> list = new ArrayList<>();
                boards.forEach((id, name) -> {
                    if (name.contains(params.getOrDefault("keyword", ""))) {
                        list.add(Map.of("name", name, "url", "topic/list?board_id=" + id));
                    }
                });
                return Map.of("list", list, "has_more", false);
            }
            case "share/shareInfo":
                return Map.of("title", found(post).title, "url", base + "topic/view?topic_id=" + post.id);
            case "suggestion/add":
                notEmpty(content);
                reports.add(params.get("type") + " " + params.get("refer_id") + " " + me.id + " " + content);
                return msg("举报已提交");
            case "message/send":
                notEmpty(content);
                messages.add(me.id + " " + params.get("user_read") + " " + content);
                return msg("私信已发送");
            case "user/info": {
                User user = users.get(params.get("id"));
                allow(user != null, "用户不存在");
                Map<String, Object> answer = new LinkedHashMap<>();
                author(answer, user.id);
                return answer;
            }
            default:
                throw new IllegalArgumentException("未知请求 " + path);
        }
    }

    private static Post found(Post post) {
        allow(post != null, "内容不存在或已删除");
        return post;
    }

    private static void allow(boolean allowed, String refusal) {
        if (!allowed) {
            throw new IllegalStateException(refusal);
        }
    }

    private static void notEmpty(String content) {
        allow(!content.trim().isEmpty(), "内容不能为空");
    }

    private static void set(Set<String> set, String id, boolean in) {
        if (in) {
            set.add(id);
        } else {
            set.remove(id);
        }
    }

    private static Map<String, Object> msg(String msg) {
        return new LinkedHashMap<>(Map.of("msg", msg));
    }

    /** The replies of a topic in list order: ontop first, then by time; only_user keeps that user's. */
    private List<Post> replies(Post topic, String onlyUser) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (topic.id.equals(post.topic) && (onlyUser.isEmpty() || onlyUser.equals(post.user))) {
                list.add(post);
            }
        }
        list.sort(Comparator.comparing((Post p) -> !p.ontop).thenComparingLong(p -> p.time));
        return list;
    }

    private Map<String, Object> topic(Post topic, User me, Map<String, String> params) {
        Map<String, Object> answer = fields(topic, me);
        boolean author = topic.user.equals(me.id);
        answer.putAll(Map.of("title", topic.title, "is_marked", topic.marked.contains(me.id), "is_notify", topic.notified.contains(me.id),
                "is_locked", topic.locked, "is_admin", me.admin, "can_edit", author || me.admin, "occupy_id", topic.occupy,
                "reply_url", "topic/reply?topic_id=" + topic.id, "move_url", "board/search"));
        answer.putAll(Map.of("board_name", boards.get(topic.board), "board_action", "list", "board_url", "topic/list?board_id=" + topic.board));
        Post question = posts.get(topic.question);
        if (question != null) {
            answer.putAll(Map.of("question_name", question.title, "question_action", "topic", "question_url", "topic/view?topic_id=" + question.id));
        }
        List<Post> replies = replies(topic, params.getOrDefault("only_user", ""));
        answer.put("reply_count", replies(topic, "").size());
        List<Post> ordered = new ArrayList<>(replies.subList(0, (int) replies.stream().filter(p -> p.ontop).count()));
        List<Post> rest = new ArrayList<>(replies.subList(ordered.size(), replies.size()));
        if ("true".equals(params.get("reverse"))) {
            Collections.reverse(rest);
        }
        ordered.addAll(rest);
        List<Object> list = new ArrayList<>();
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        for (Post reply : ordered.subList(Math.min(start, ordered.size()), Math.min(start + PAGE, ordered.size()))) {
            Map<String, Object> row = fields(reply, me);
            row.put("ontop", reply.ontop);
            row.put("refer_text", reply.referText);
            list.add(row);
        }
        answer.put("list", list);
        answer.put("has_more", start + PAGE < ordered.size());
        return answer;
    }

    /** The fields that topics and reply rows share, for the asking user. */
    private Map<String, Object> fields(Post post, User me) {
        Map<String, Object> answer = new LinkedHashMap<>();
        author(answer, post.user);
        answer.putAll(Map.of("uid", post.id, "pub_user", post.user, "pub_time", post.time, "content", post.content, "images", json(post.images),
                "like_count", post.likes.size(), "is_liked", post.likes.contains(me.id)));
        if (post.ad != null) {
            answer.put("ad", post.ad);
        }
        return answer;
    }

    private void author(Map<String, Object> answer, String id) {
        User user = users.get(id);
        answer.putAll(Map.of("nick_name", user.nick, "avatar", base + "img/avatar.png", "user_url", "user/info?id=" + id, "level", user.level,
                "level_color", user.color, "level_img", user.levelImg, "gender", user.gender));
    }

    private Map<String, Object> topicList(Map<String, String> params, User me) {
        String board = params.getOrDefault("board_id", "");
        Post moved = posts.get(params.getOrDefault("move_id", ""));
        if (moved != null) {
            allow(me.admin, "只有管理员可以移动帖子");
            moved.board = board;
        }
        List<Object> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (board.equals(post.board)) {
                list.add(Map.of("uid", post.id, "title", post.title, "action", "topic", "url", "topic/view?topic_id=" + post.id));
            }
        }
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        return Map.of("list", list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size())), "has_more", start + PAGE < list.size());
    }

    static String json(Object value) {
        if (value instanceof Map || value instanceof Collection) {
            boolean map = value instanceof Map;
            StringJoiner items = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object item : map ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
                items.add(map ? json(((Map.Entry<?, ?>) item).getKey()) + ":" + json(((Map.Entry<?, ?>) item).getValue()) : json(item));
            }
            return items.toString();
        }
        if (!(value instanceof String)) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray()) {
            text.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return text.append('"').toString();
    }
}
