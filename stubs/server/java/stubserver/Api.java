// Stands in for the app's server logic (accounts, content, exams, recitation assessment, sync,
// messages, push registration, contact form and media): the state of the replacement server and
// one handler per endpoint the app calls, computed from the request and this state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Attempt;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Submission;
import stubserver.StubServer.User;

final class Api {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern CATEGORY = Pattern.compile("/api/v2/category/(\\d+)(/course|/teacher|/level)?");
    private static final Pattern LESSONS = Pattern.compile("/api/v2/course/(\\d+)/lesson");
    private static final Pattern EXAM = Pattern.compile("/api/v2/exam/([^/]+)");
    private static final Pattern MEDIA = Pattern.compile("/(?:app/([a-z_]+)|content/video)/([^/]+)");

    private final JsonObject seed;
    int latestVersion;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Set<String> expired = new HashSet<>();
    final List<Attempt> attempts = new ArrayList<>();
    final List<Submission> submissions = new ArrayList<>();
    final List<Map<String, String>> contacts = new ArrayList<>();
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<JsonObject> privateMessages = new ArrayList<>();
    private final Set<String> mediaNames = new HashSet<>();
    private int nextMessageId = 1;

    Api() {
        seed = GSON.fromJson(new String(StubServer.resource("seed.json"), StandardCharsets.UTF_8), JsonObject.class);
        latestVersion = seed.get("last_available_version").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.phone = str(o, "phone_number");
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.email = str(o, "email");
            u.gender = str(o, "gender");
            u.syncAble = !o.has("sync_able") || o.get("sync_able").getAsBoolean();
            users.put(u.phone, u);
        }
        for (JsonElement e : seed.getAsJsonArray("private_messages")) {
            JsonObject o = e.getAsJsonObject();
            addPrivateMessage(str(o, "phone_number"), str(o, "title"), str(o, "message"), str(o, "link"),
                    str(o, "image"), str(o, "video"));
        }
        collectMedia(seed);
    }

    // ---------------------------------------------------------------- routing

    Resp handle(Req r) {
        try {
            String p = r.path;
            switch (p) {
                case "/get_messages": return news(post(r));
                case "/add_device": return addDevice(post(r));
                case "/api/v2/auth/login": return login(post(r));
                case "/api/v2/auth/register": return register(post(r));
                case "/api/v2/password/reset": return resetPassword(post(r));
                case "/api/v2/auth/change-profile-info": return changeProfile(post(r));
                case "/api/v2/requestForm/submit": return contact(post(r));
                case "/api/v2/category": return categories(get(r));
                case "/api/v2/user/activity": return activity(get(r));
                case "/api/v2/privateMessage": return privateMessages(get(r));
                case "/api/v2/quiz/submit": return submitExam(post(r), true);
                case "/api/v1/quiz/submit": return submitExam(post(r), false);
                case "/api/v1/assessment/validate": return upload(post(r));
                case "/api/v2/assessment/refresh": return refresh(post(r));
                case "/api/v2/assessment/result": return result(get(r));
                case "/api/v2/sync": return sync(get(r));
                default:
            }
            Matcher m;
            if ((m = CATEGORY.matcher(p)).matches()) {
                get(r);
                int id = Integer.parseInt(m.group(1));
                if (m.group(2) == null) return category(id);
                if (m.group(2).equals("/course")) return coursesOf(id);
                if (m.group(2).equals("/teacher")) return teacher(id);
                return levels(id);
            }
            if ((m = LESSONS.matcher(p)).matches()) return lessons(get(r), Integer.parseInt(m.group(1)));
            if ((m = EXAM.matcher(p)).matches()) return exam(get(r), m.group(1));
            if ((m = MEDIA.matcher(p)).matches()) return media(get(r), m.group(1), m.group(2));
            return json(404, error("not found"));
        } catch (Fail f) {
            return f.resp;
        }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Resp resp;

        Fail(int status, JsonObject body) {
            super(null, null, false, false);
            resp = json(status, body);
        }
    }

    private static Req post(Req r) {
        if (!r.method.equals("POST")) throw new Fail(405, error("method not allowed"));
        return r;
    }

    private static Req get(Req r) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) throw new Fail(405, error("method not allowed"));
        return r;
    }

    private User auth(Req r) {
        String token = r.bearer();
        if (token == null) throw new Fail(401, error("unauthenticated"));
        if (!tokens.containsKey(token) || expired.contains(token)) throw new Fail(401, error("token_expired"));
        return users.get(tokens.get(token));
    }

    private static String required(Req r, String name, String message) {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(422, error(message));
        return v.trim();
    }

    // ---------------------------------------------------------------- accounts

    private Resp login(Req r) {
        String phone = required(r, "phone_number", "شماره موبایل را وارد کنید");
        String password = required(r, "password", "رمز عبور را وارد کنید");
        User u = users.get(phone);
        if (u == null || !u.password.equals(password))
            throw new Fail(401, error("شماره موبایل یا رمز عبور اشتباه است"));
        JsonObject o = success();
        o.addProperty("result", newToken(u));
        JsonObject user = new JsonObject();
        user.addProperty("first_name", u.firstName);
        user.addProperty("last_name", u.lastName);
        o.add("user", user);
        return json(200, o);
    }

    private Resp register(Req r) {
        String phone = required(r, "phone_number", "شماره موبایل را وارد کنید");
        String password = required(r, "password", "رمز عبور را وارد کنید");
        if (users.containsKey(phone)) throw new Fail(422, error("این شماره موبایل قبلا ثبت شده است"));
        User u = new User();
        u.phone = phone;
        u.password = password;
        u.firstName = r.param("first_name");
        u.lastName = r.param("last_name");
        u.gender = r.param("gender");
        u.syncAble = "yes".equals(r.param("sync_able"));
        users.put(phone, u);
        JsonObject o = success();
        o.addProperty("result", newToken(u));
        return json(200, o);
    }

    private Resp resetPassword(Req r) {
        String phone = required(r, "phone_number", "شماره موبایل را وارد کنید");
        User u = users.get(phone);
        if (u == null) {
            JsonObject o = error("کاربری با این شماره موبایل یافت نشد");
            o.addProperty("success", "false");
            throw new Fail(404, o);
        }
        // The new password goes out "by SMS"; the host reads it from StubServer.user(phone).
        u.password = String.valueOf(100000 + RANDOM.nextInt(900000));
        JsonObject o = success();
        o.addProperty("result", "رمز عبور جدید برای شماره " + phone + " پیامک شد");
        return json(200, o);
    }

    private Resp changeProfile(Req r) {
        User u = auth(r);
        String password = r.param("password");
        if (password != null && !password.isEmpty() && !password.equals(r.param("confirm_password")))
            throw new Fail(422, error("رمز عبور و تکرار آن یکسان نیستند"));
        String first = r.param("first_name");
        String last = r.param("last_name");
        String email = r.param("email");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail(422, error("ایمیل معتبر نیست"));
        if (first != null && !first.isEmpty()) u.firstName = first;
        if (last != null && !last.isEmpty()) u.lastName = last;
        if (email != null && !email.isEmpty()) u.email = email;
        if (password != null && !password.isEmpty()) u.password = password;
        return json(200, success());
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.phone);
        return sb.toString();
    }

    // ---------------------------------------------------------------- content

    private Resp categories(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) list.add(e.deepCopy());
        return result(list);
    }

    private Resp category(int id) {
        return result(find("categories", "id", id, "category not found").deepCopy());
    }

    private Resp coursesOf(int categoryId) {
        JsonArray list = where("courses", "category_id", categoryId);
        if (list.size() == 0) {
            JsonObject o = error("no course for this category");
            o.addProperty("success", "false");
            throw new Fail(404, o);
        }
        return result(list);
    }

    private Resp teacher(int categoryId) {
        JsonObject c = find("categories", "id", categoryId, "category not found");
        return result(find("teachers", "id", c.get("teacher_id").getAsInt(), "teacher not found").deepCopy());
    }

    private Resp levels(int categoryId) {
        find("categories", "id", categoryId, "category not found");
        return result(where("levels", "category_id", categoryId));
    }

    private Resp lessons(Req r, int courseId) {
        find("courses", "id", courseId, "course not found");
        return result(where("lessons", "course_id", courseId));
    }

    private Resp exam(Req r, String id) {
        if (!id.matches("\\d+")) throw new Fail(404, error("exam not found"));
        return result(find("exams", "id", Integer.parseInt(id), "exam not found").deepCopy());
    }

    private Resp activity(Req r) {
        User u = auth(r);
        Set<Integer> ids = new LinkedHashSet<>();
        for (Attempt a : attempts) if (a.phone.equals(u.phone)) ids.add(a.categoryId);
        for (Submission s : submissions) if (s.phone.equals(u.phone)) ids.add(s.categoryId);
        JsonArray list = new JsonArray();
        for (int id : ids) {
            JsonObject c = find("categories", "id", id, "category not found");
            Set<Integer> passedLevels = new HashSet<>();
            Set<Integer> passedExams = new HashSet<>();
            int sent = 0;
            for (Submission s : submissions) {
                if (!s.phone.equals(u.phone) || s.categoryId != id || s.status.equals("canceled")) continue;
                sent++;
                if (s.status.equals("accepted")) passedLevels.add(s.levelId);
            }
            for (Attempt a : attempts)
                if (a.phone.equals(u.phone) && a.categoryId == id && a.passed) passedExams.add(a.examId);
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.add("title", c.get("title"));
            m.add("image", c.get("image"));
            m.addProperty("total_level_count", where("levels", "category_id", id).size());
            m.addProperty("passed_levels", passedLevels.size());
            m.addProperty("quizes", passedExams.size());
            m.addProperty("sent_voice", sent);
            list.add(m);
        }
        return result(list);
    }

    // ---------------------------------------------------------------- exams, recitations, sync

    private Resp submitExam(Req r, boolean v2) {
        User u = auth(r);
        JsonObject data;
        try {
            data = GSON.fromJson(required(r, "data", "data is required"), JsonObject.class);
        } catch (RuntimeException e) {
            if (e instanceof Fail) throw e;
            throw new Fail(422, error("data is not valid json"));
        }
        if (data == null) throw new Fail(422, error("data is required"));
        Integer courseId = null;
        if (v2) courseId = intParam(r, "course_id");
        checkSynced(u, r);
        Attempt a = new Attempt();
        a.phone = u.phone;
        a.examId = data.has("exam_id") ? data.get("exam_id").getAsInt() : 0;
        JsonObject exam = find("exams", "id", a.examId, "exam not found");
        a.courseId = courseId;
        a.preExam = data.has("preexam") && data.get("preexam").getAsBoolean();
        String idKey = a.preExam ? "level_id" : "lesson_id";
        if (!data.has(idKey)) throw new Fail(422, error(idKey + " is required"));
        a.correspondId = data.get(idKey).getAsInt();
        a.success = data.has("success") && data.get("success").getAsBoolean();
        Set<Integer> valid = new HashSet<>();
        Set<Integer> correct = new HashSet<>();
        for (JsonElement q : exam.getAsJsonArray("questions"))
            for (JsonElement an : q.getAsJsonObject().getAsJsonArray("answers")) {
                int id = an.getAsJsonObject().get("id").getAsInt();
                valid.add(id);
                if (an.getAsJsonObject().get("is_correct").getAsInt() == 1) correct.add(id);
            }
        if (data.has("answers"))
            for (JsonElement e : data.getAsJsonArray("answers")) {
                if (!valid.contains(e.getAsInt())) throw new Fail(422, error("answer " + e + " is not of this exam"));
                a.answers.add(e.getAsInt());
            }
        int right = 0;
        int questions = exam.getAsJsonArray("questions").size();
        for (int id : a.answers) if (correct.contains(id)) right++;
        a.passed = a.preExam ? right == questions : right * 2 > questions;
        a.categoryId = categoryOfExam(a.examId);
        a.rev = ++u.rev;
        attempts.add(a);
        JsonObject o = success();
        o.addProperty("rev_id", u.rev);
        return json(200, o);
    }

    private Resp upload(Req r) {
        User u = auth(r);
        int levelId = intParam(r, "level_id");
        JsonObject level = find("levels", "id", levelId, "level not found");
        StubServer.Part voice = r.files.get("voice");
        if (voice == null || voice.bytes.length == 0) throw new Fail(422, error("voice file is required"));
        Integer categoryId = intParam(r, "category_id");
        if (categoryId != level.get("category_id").getAsInt()) throw new Fail(422, error("level is not in this category"));
        checkSynced(u, r);
        for (Submission s : submissions)
            if (s.phone.equals(u.phone) && isPending(s)) {
                JsonObject o = error("pending request");
                o.addProperty("success", "false");
                return json(200, o);
            }
        Submission s = new Submission();
        s.token = newSubmissionToken();
        s.phone = u.phone;
        s.levelId = levelId;
        s.categoryId = categoryId;
        s.uploadedName = voice.filename;
        s.contentType = voice.contentType == null ? "audio/mpeg" : voice.contentType;
        s.bytes = voice.bytes;
        s.voice = s.token + ".mp3";
        s.status = "queue";
        s.rev = ++u.rev;
        submissions.add(s);
        JsonObject o = success();
        o.addProperty("result", s.token);
        o.addProperty("rev_id", u.rev);
        return json(200, o);
    }

    private Resp refresh(Req r) {
        User u = auth(r);
        boolean changed = false;
        for (Submission s : submissions)
            if (s.phone.equals(u.phone) && isPending(s)) {
                if (!changed) u.rev++;
                changed = true;
                s.status = "canceled";
                s.rev = u.rev;
            }
        JsonObject o = success();
        o.addProperty("rev_id", u.rev);
        return json(200, o);
    }

    private Resp result(Req r) {
        User u = auth(r);
        String token = required(r, "submission_token", "submission_token is required");
        Submission s = submission(token);
        if (s == null || !s.phone.equals(u.phone)) throw new Fail(404, error("درخواستی با این شناسه یافت نشد"));
        JsonObject lr = new JsonObject();
        lr.addProperty("level", s.levelId);
        lr.add("title", find("levels", "id", s.levelId, "level not found").get("title"));
        lr.add("issues", issues(s));
        lr.addProperty("status", s.status);
        lr.addProperty("operator_message", s.operatorMessage);
        lr.addProperty("custom_file", s.customFile);
        lr.addProperty("submissionToken", s.token);
        lr.addProperty("notComplete", false);
        lr.addProperty("categoryId", s.categoryId);
        lr.addProperty("courseId", courseOfCategory(s.categoryId));
        JsonObject o = success();
        o.addProperty("rev_id", u.rev);
        o.add("result", lr);
        return json(200, o);
    }

    private Resp sync(Req r) {
        User u = auth(r);
        int since = intParam(r, "rev_id");
        int categoryId = intParam(r, "cat_id");
        String version = r.param("version");
        if (version != null && version.matches("\\d+")) u.appVersion = Integer.parseInt(version);
        find("categories", "id", categoryId, "category not found");
        if (!u.syncAble) throw new Fail(403, error("not_sync_able"));
        JsonArray exams = new JsonArray();
        for (Attempt a : attempts) {
            if (!a.phone.equals(u.phone) || a.rev <= since || a.categoryId != categoryId || a.answers.isEmpty()) continue;
            JsonArray one = new JsonArray();
            for (int id : a.answers) {
                JsonObject ua = new JsonObject();
                ua.addProperty("exam_id", a.examId);
                ua.addProperty("answer_id", id);
                one.add(ua);
            }
            exams.add(one);
        }
        JsonArray requests = new JsonArray();
        for (Submission s : submissions) {
            if (!s.phone.equals(u.phone) || s.rev <= since || s.categoryId != categoryId) continue;
            JsonObject q = new JsonObject();
            q.addProperty("level_id", s.levelId);
            q.addProperty("voice", s.voice);
            q.addProperty("status", s.status);
            q.addProperty("operator_message", s.operatorMessage);
            q.add("issue", issues(s));
            q.addProperty("submission_token", s.token);
            q.addProperty("custom_file", s.customFile);
            requests.add(q);
        }
        boolean preExam = false;
        for (JsonElement l : where("levels", "category_id", categoryId))
            if (l.getAsJsonObject().get("pre_exam_enabled").getAsInt() != 0) preExam = true;
        JsonObject sync = new JsonObject();
        sync.add("App\\UserAnswer", exams);
        sync.add("App\\UserRequest", requests);
        sync.addProperty("last_rev_id", u.rev);
        sync.addProperty("last_available_version", latestVersion);
        sync.addProperty("pre_exam_enabled", preExam ? "enabled" : "disabled");
        sync.addProperty("category_id", categoryId);
        return result(sync);
    }

    void verdict(String token, String status, List<String> issueKeys, String operatorMessage, String customFile) {
        Submission s = submission(token);
        if (s == null) throw new IllegalArgumentException("no submission " + token);
        if (!isPending(s)) throw new IllegalStateException("submission " + token + " is " + s.status);
        if (!status.equals("accepted") && !status.equals("rejected") && !status.equals("checking"))
            throw new IllegalArgumentException("status " + status);
        s.issueIds.clear();
        if (issueKeys != null)
            for (String key : issueKeys) {
                JsonObject found = null;
                for (JsonElement e : seed.getAsJsonArray("issues")) {
                    JsonObject i = e.getAsJsonObject();
                    if (i.get("theId").getAsString().equals(key) || i.get("title").getAsString().equals(key)) found = i;
                }
                if (found == null) throw new IllegalArgumentException("no issue " + key);
                s.issueIds.add(found.get("theId").getAsString());
            }
        s.status = status;
        s.operatorMessage = operatorMessage;
        s.customFile = customFile;
        if (customFile != null) mediaNames.add(customFile);
        s.rev = ++users.get(s.phone).rev;
    }

    private void checkSynced(User u, Req r) {
        int sent = intParam(r, "rev_id");
        if (u.rev > 0 && sent < u.rev) {
            JsonObject o = error("not synced");
            o.addProperty("success", "false");
            throw new Fail(409, o);
        }
    }

    private static boolean isPending(Submission s) {
        return s.status.equals("queue") || s.status.equals("checking");
    }

    private Submission submission(String token) {
        for (Submission s : submissions) if (s.token.equals(token)) return s;
        return null;
    }

    private JsonArray issues(Submission s) {
        JsonArray list = new JsonArray();
        for (String id : s.issueIds) list.add(find("issues", "theId", Integer.parseInt(id), "issue not found").deepCopy());
        return list;
    }

    private String newSubmissionToken() {
        return "st" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private int categoryOfExam(int examId) {
        for (JsonElement e : seed.getAsJsonArray("levels"))
            if (e.getAsJsonObject().get("exam_id").getAsInt() == examId)
                return e.getAsJsonObject().get("category_id").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("lessons"))
            if (e.getAsJsonObject().get("exam_id").getAsInt() == examId)
                return find("courses", "id", e.getAsJsonObject().get("course_id").getAsInt(), "course not found")
                        .get("category_id").getAsInt();
        return 0;
    }

    private int courseOfCategory(int categoryId) {
        JsonArray list = where("courses", "category_id", categoryId);
        return list.size() == 0 ? 0 : list.get(0).getAsJsonObject().get("id").getAsInt();
    }

    // ---------------------------------------------------------------- messages, devices, contact

    void addPrivateMessage(String phone, String title, String message, String link, String image, String video) {
        JsonObject m = new JsonObject();
        m.addProperty("phone_number", phone);
        m.addProperty("theID", nextMessageId++);
        m.addProperty("title", title);
        m.addProperty("message", message);
        m.addProperty("image", image);
        m.addProperty("video", video);
        m.addProperty("link", link);
        m.addProperty("date", "");
        privateMessages.add(m);
    }

    private Resp privateMessages(Req r) {
        User u = auth(r);
        required(r, "package_name", "package_name is required");
        JsonArray list = new JsonArray();
        for (JsonObject m : privateMessages) {
            if (!u.phone.equals(m.get("phone_number").getAsString())) continue;
            JsonObject copy = m.deepCopy();
            copy.remove("phone_number");
            list.add(copy);
        }
        return result(list);
    }

    private Resp news(Req r) {
        required(r, "username", "username is required");
        required(r, "package_name", "package_name is required");
        JsonArray items = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("news")) items.add(e.deepCopy());
        JsonObject content = new JsonObject();
        content.add("items", items);
        return result(content);
    }

    private Resp addDevice(Req r) {
        String imei = required(r, "imei", "imei is required");
        required(r, "registration_token", "registration_token is required");
        Map<String, String> device = new LinkedHashMap<>();
        for (String k : new String[]{"name", "imei", "registration_token", "application_package", "version", "username"})
            device.put(k, r.param(k));
        devices.put(imei, device);
        return json(200, success());
    }

    private Resp contact(Req r) {
        Map<String, String> message = new LinkedHashMap<>();
        String[][] fields = {{"name", "نام"}, {"last_name", "نام خانوادگی"}, {"email", "ایمیل"}, {"description", "متن پیام"}};
        for (String[] f : fields) {
            String v = r.param(f[0]);
            if (v == null || v.trim().isEmpty()) {
                JsonObject o = error(f[1] + " را وارد کنید");
                o.addProperty("success", "false");
                return json(200, o);
            }
            message.put(f[0], v.trim());
        }
        message.put("phone_number", r.param("phone_number"));
        contacts.add(message);
        return json(200, success());
    }

    // ---------------------------------------------------------------- media

    private Resp media(Req r, String kind, String name) {
        if ("request_audio".equals(kind)) {
            for (Submission s : submissions)
                if (s.voice.equals(name)) return new Resp(200, s.contentType, s.bytes);
            return json(404, error("not found"));
        }
        if ("lesson_html".equals(kind)) {
            for (JsonElement e : seed.getAsJsonArray("lessons")) {
                JsonObject l = e.getAsJsonObject();
                if (!l.get("html_file").getAsString().endsWith("/" + name)) continue;
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>")
                        .append(l.get("title").getAsString()).append("</title></head><body><h1>")
                        .append(l.get("title").getAsString()).append("</h1>");
                for (JsonElement v : l.getAsJsonArray("videos_array"))
                    html.append("<video controls src=\"").append(v.getAsString()).append("\"></video>");
                html.append("</body></html>");
                return new Resp(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
            }
            return json(404, error("not found"));
        }
        if (!mediaNames.contains(name)) return json(404, error("not found"));
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png":
            case "jpg":
                return new Resp(200, "image/png", StubServer.resource("media/sample.png"));
            case "mp3":
                return new Resp(200, "audio/mpeg", StubServer.resource("media/sample.mp3"));
            case "mp4":
                return new Resp(200, "video/mp4", StubServer.resource("media/sample.mp4"));
            default:
                return json(404, error("not found"));
        }
    }

    /** Every file name the seed mentions (bare names and the last segment of URLs). */
    private void collectMedia(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) collectMedia(x.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collectMedia(x);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            String name = s.substring(s.lastIndexOf('/') + 1);
            if (name.matches("[\\w.-]+\\.(png|jpg|mp3|mp4)")) mediaNames.add(name);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    private JsonObject find(String list, String key, int id, String message) {
        for (JsonElement e : seed.getAsJsonArray(list))
            if (e.getAsJsonObject().get(key).getAsInt() == id) return e.getAsJsonObject();
        throw new Fail(404, error(message));
    }

    private JsonArray where(String list, String key, int value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(list))
            if (e.getAsJsonObject().get(key).getAsInt() == value) out.add(e.deepCopy());
        return out;
    }

    private static Integer intParam(Req r, String name) {
        String v = r.param(name);
        if (v == null || !v.trim().matches("-?\\d+")) throw new Fail(422, error(name + " is required"));
        return Integer.parseInt(v.trim());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        return o;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Resp result(JsonElement result) {
        JsonObject o = success();
        o.add("result", result);
        return json(200, o);
    }

    static Resp json(int status, JsonObject body) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
