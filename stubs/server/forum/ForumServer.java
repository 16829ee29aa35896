/*
 * Stand-in for the forum server, which is not part of this code. It serves the app's protocol from
 * the seed data below, kept in memory, and computes every per-user field for the asking user_id.
 * Start it from the project's root: java stubs/server/forum/ForumServer.java [port]
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class ForumServer {

    public static class User {
        public String id, nick, level, color, levelImg = "";
        public int gender;
        public boolean admin;
    }

    /** A topic or a reply (topic is its topic's id). */
    public static class Post {
        public String id, user, title, content, board, topic, referText = "", occupy = "", question = "";
        public List<String> images = new ArrayList<>();
        public Set<String> likes = new HashSet<>(), marked = new HashSet<>(), notified = new HashSet<>();
        public Map<String, String> ad;
        public boolean ontop, locked;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** Each request as path?query, the reports and the messages received, oldest first. */
    public final List<String> requests = new ArrayList<>(), reports = new ArrayList<>(), messages = new ArrayList<>();
    public final String base;
    private final Map<String, String> boards = Map.of("1", "综合讨论", "2", "问答专区");
    private final HttpServer http;
    private int nextId = 100;

    public ForumServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        user("1", "管理员老王", "版主", "#E53935", 1).admin = true;
        user("2", "楼主小明同学爱读书", "Lv5", "#3499F5", 1).levelImg = base + "img/level.png";
        user("3", "读者阿花", "", "#666666", 2);
        Post topic = post("1", "2", "求推荐 Java 入门书", "大家好，想学编程，有什么<a href=\"" + base + "topic/list?board_id=2\">好书</a>推荐？", null);
        topic.board = "1";
        topic.question = "2";
        topic.images.addAll(List.of(base + "img/1.png", base + "img/2.png", "img/missing.png"));
        topic.likes.addAll(List.of("11", "12", "13", "14", "15"));
        topic.ad = Map.of("title", "秋季读书会报名中", "color", "#FF5722", "action", "web", "action_url", base + "ad");
        Post question = post("2", "3", "这本书适合零基础吗？", "书名见上一帖。", null);
        question.board = "2";
        question.locked = true;
        for (int i = 1; i <= 14; i++) {
            post(String.valueOf(10 + i), new String[] {"1", "2", "3"}[i % 3], null, "第" + i + "条回复", topic).ontop = i == 3 || i == 7;
        }
        posts.get("11").likes.addAll(topic.likes);
        posts.get("12").images.add(base + "img/2.png");
        posts.get("15").referText = referText(posts.get("14"));
        posts.get("16").ad = Map.of("title", "问答专区招募版主", "color", "#1E88E5", "action", "list", "action_url", "topic/list?board_id=2");
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("forum server at " + new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base);
    }

    public void stop() {
        http.stop(0);
    }

    private User user(String id, String nick, String level, String color, int gender) {
        User user = new User();
        users.put(user.id = id, user);
        user.nick = nick;
        user.level = level;
        user.color = color;
        user.gender = gender;
        return user;
    }

    private Post post(String id, String user, String title, String content, Post topic) {
        Post post = new Post();
        posts.put(post.id = id, post);
        post.user = user;
        post.title = title;
        post.content = content;
        post.topic = topic == null ? null : topic.id;
        return post;
    }

    private String referText(Post reply) {
        return "引用 " + users.get(reply.user).nick + "：" + reply.content;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1), query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = (pair + "=").split("=", -1);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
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
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> params, User me) {
        Post post = posts.get(params.getOrDefault("topic_id", params.getOrDefault("reply_id", "")));
        boolean value = List.of("true", "1").contains(params.getOrDefault("value", ""));
        String content = params.getOrDefault("content", "");
        List<Object> list = new ArrayList<>();
        switch (path) {
            case "topic/view":
                return topic(found(post), me, params);
            case "topic/mark":
                boolean changed = found(post).marked.contains(me.id) != value;
                set(post.marked, me.id, value);
                set(post.notified, me.id, "true".equals(params.get("notify")));
                return msg(changed ? (value ? "收藏成功" : "已取消收藏") : post.notified.contains(me.id) ? "已关注本帖" : "已取消关注", null);
            case "topic/likeTopic":
            case "topic/likeReply":
                set(found(post).likes, me.id, value);
                return msg(value ? "点赞成功" : "已取消点赞", null);
            case "topic/deleteTopic":
            case "topic/deleteReply":
                allow(found(post).user.equals(me.id) || me.admin, "只有作者或管理员可以删除");
                posts.values().removeIf(p -> p == post || post.id.equals(p.topic));
                return msg("删除成功", posts.get(post.topic));
            case "topic/occupy":
                allow(me.admin, "只有管理员可以认领");
                found(post).occupy = value ? me.id : "";
                return msg(value ? "已认领，请尽快回答" : "已放弃回答", null);
            case "topic/reply":
                allow(!found(post).locked, "本帖已锁定");
                notEmpty(content);
                Post reply = posts.get(params.getOrDefault("reply_id", ""));
                if (reply != null) {
                    allow(reply.user.equals(me.id) || post.user.equals(me.id) || me.admin, "无权编辑");
                } else {
                    reply = post(String.valueOf(nextId++), me.id, null, null, post);
                    Post refer = posts.get(params.getOrDefault("refer_id", ""));
                    reply.referText = refer == null ? "" : referText(refer);
                }
                reply.content = content;
                return msg("回复成功", post);
            case "topic/edit":
                allow(found(post).user.equals(me.id) || me.admin, "无权编辑");
                notEmpty(content);
                post.title = params.getOrDefault("title", post.title);
                post.content = content;
                return msg("修改成功", null);
            case "topic/list":
                String board = params.getOrDefault("board_id", "");
                Post moved = posts.get(params.getOrDefault("move_id", ""));
                if (moved != null) {
                    allow(me.admin, "只有管理员可以移动帖子");
                    moved.board = board;
                }
                posts.values().stream().filter(p -> board.equals(p.board))
                        .forEach(p -> list.add(Map.of("uid", p.id, "title", p.title, "action", "topic", "url", "topic/view?topic_id=" + p.id)));
                return page(new HashMap<>(), list, params);
            case "board/search":
                new TreeMap<>(boards).forEach((id, name) -> {
                    if (name.contains(params.getOrDefault("keyword", ""))) {
                        list.add(Map.of("name", name, "url", "topic/list?board_id=" + id));
                    }
                });
                return page(new HashMap<>(), list, params);
            case "share/shareInfo":
                return Map.of("title", found(post).title, "url", base + "topic/view?topic_id=" + post.id);
            case "suggestion/add":
                notEmpty(content);
                reports.add(params.get("type") + " " + params.get("refer_id") + " " + me.id + " " + content);
                return msg("举报已提交", null);
            case "message/send":
                notEmpty(content);
                messages.add(me.id + " " + params.get("user_read") + " " + content);
                return msg("私信已发送", null);
            case "user/info":
                return author(new HashMap<>(), params.get("id"));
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

    /** The msg, with the topic's reply_count where a topic is given. */
    private Map<String, Object> msg(String msg, Post topic) {
        Map<String, Object> answer = new HashMap<>(Map.of("msg", msg));
        answer.put("reply_count", topic == null ? 0 : replies(topic, "", false).size());
        return answer;
    }

    /** A topic's replies in list order: ontop first, then by id (newest first on reverse); only_user keeps one user's. */
    private List<Post> replies(Post topic, String onlyUser, boolean reverse) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (topic.id.equals(post.topic) && (onlyUser.isEmpty() || onlyUser.equals(post.user))) {
                list.add(post);
            }
        }
        list.sort(Comparator.comparing((Post p) -> !p.ontop).thenComparingInt(p -> Integer.parseInt(p.id) * (reverse ? -1 : 1)));
        return list;
    }

    private Map<String, Object> topic(Post topic, User me, Map<String, String> params) {
        Map<String, Object> answer = fields(topic, me);
        answer.putAll(Map.of("title", topic.title, "is_marked", topic.marked.contains(me.id), "is_notify", topic.notified.contains(me.id),
                "is_locked", topic.locked, "is_admin", me.admin, "can_edit", topic.user.equals(me.id) || me.admin, "occupy_id", topic.occupy,
                "reply_url", "topic/reply?topic_id=" + topic.id, "move_url", "board/search", "reply_count", replies(topic, "", false).size()));
        answer.putAll(Map.of("board_name", boards.get(topic.board), "board_action", "list", "board_url", "topic/list?board_id=" + topic.board));
        Post question = posts.get(topic.question);
        if (question != null) {
            answer.putAll(Map.of("question_name", question.title, "question_action", "topic", "question_url", "topic/view?topic_id=" + question.id));
        }
        List<Object> list = new ArrayList<>();
        for (Post reply : replies(topic, params.getOrDefault("only_user", ""), "true".equals(params.get("reverse")))) {
            Map<String, Object> row = fields(reply, me);
            row.put("ontop", reply.ontop);
            row.put("refer_text", reply.referText);
            list.add(row);
        }
        return page(answer, list, params);
    }

    /** Puts into the answer the page of ten rows of the list from the parameter start. */
    private static Map<String, Object> page(Map<String, Object> answer, List<Object> list, Map<String, String> params) {
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        answer.put("list", list.subList(Math.min(start, list.size()), Math.min(start + 10, list.size())));
        answer.put("has_more", start + 10 < list.size());
        return answer;
    }

    /** The fields that topics and reply rows share, for the asking user. */
    private Map<String, Object> fields(Post post, User me) {
        Map<String, Object> answer = author(new HashMap<>(), post.user);
        answer.putAll(Map.of("uid", post.id, "pub_user", post.user, "pub_time", 1785000000L + Integer.parseInt(post.id) * 600, "content", post.content,
                "images", json(post.images), "like_count", post.likes.size(), "is_liked", post.likes.contains(me.id)));
        if (post.ad != null) {
            answer.put("ad", post.ad);
        }
        return answer;
    }

    private Map<String, Object> author(Map<String, Object> answer, String id) {
        User user = users.get(id);
        answer.putAll(Map.of("nick_name", user.nick, "avatar", base + "img/avatar.png", "user_url", "user/info?id=" + id, "level", user.level,
                "level_color", user.color, "level_img", user.levelImg, "gender", user.gender));
        return answer;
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
