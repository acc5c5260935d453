/*
 * Serves the host account routes and issues and checks IM tokens, with every route running through
 * withSession, which looks up the PHPSID header or starts a new session, turns a thrown ApiError
 * into the error reply, and echoes the session id now in use. Sign-in through login or register
 * drops the old session for a new one and records the new id in replacedBy, so that reply carries
 * the new PHPSID. Captchas are four random digits kept per scene for five minutes and removed on
 * the first check, right or wrong. The token route signs a header.payload pair with the store's
 * HMAC and records it by jti; verifyToken later needs that record unrevoked, unexpired and its
 * user active, while logout and deactivate revoke records and disconnect realtime links.
 */
package stub.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Store.HostSession;
import stub.server.Store.Token;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: the host account API /app/auth/* (config,
 * captcha image and its check, register, login, me, profile, avatar, password, deactivate, logout)
 * and the IM token. The host session travels in the PHPSID header both ways; every /app/auth reply
 * carries the session's PHPSID. The IM token is an HS256 JWT whose payload holds user_id and exp
 * (exp and expire_at in seconds: the client checks exp against the time in seconds, TaskCallback →
 * RealtimeProtocol.validateAuthResult).
 */
public final class AccountHandler extends Area {
    public AccountHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("GET", "/app/auth/config", req -> withSession(req, (hs, q) -> config()));
        r.add("GET", "/app/auth/captcha", req -> withSession(req, this::captcha));
        r.add("POST", "/app/auth/register", req -> withSession(req, this::registerAccount));
        r.add("POST", "/app/auth/login", req -> withSession(req, this::login));
        r.add("GET", "/app/auth/me", req -> withSession(req, (hs, q) -> ok(J.o("user", Views.hostUser(signedIn(hs)),
                "app_name", s.options.appName))));
        r.add("POST", "/app/auth/profile", req -> withSession(req, this::profile));
        r.add("POST", "/app/auth/avatar", req -> withSession(req, this::avatar));
        r.add("POST", "/app/auth/password", req -> withSession(req, this::password));
        r.add("POST", "/app/auth/deactivate", req -> withSession(req, this::deactivate));
        r.add("POST", "/app/auth/logout", req -> withSession(req, this::logout));
        r.add("POST", "/app/auth/token", req -> withSession(req, this::token));
    }

    interface SessionRoute {
        Res handle(HostSession session, Req req) throws Exception;
    }

    /** Runs a route with the request's host session (a new one when the PHPSID is absent or unknown). */
    private Res withSession(Req req, SessionRoute route) throws Exception {
        HostSession session = s.sessions.get(req.header("PHPSID"));
        if (session == null) session = s.newSession();
        Res res;
        try {
            res = route.handle(session, req);
        } catch (ApiError e) {
            res = Res.error(e);
        }
        // login and register replace the session: the reply names the session now in use
        res.headers.put("PHPSID", session.replacedBy != null ? session.replacedBy : session.id);
        return res;
    }

    private static ApiError hostError(int code, String message) {
        return new ApiError(code == 3002 ? 401 : 400, code, message);
    }

    private User signedIn(HostSession hs) {
        User user = s.user(hs.userId);
        if (user == null || user.deactivated) throw hostError(3002, "登录已失效");
        return user;
    }

    private Res config() {
        return ok(J.o("app_name", s.options.appName, "websocket_url", s.options.websocketUrl(),
                "register_enabled", s.options.registerEnabled, "register_captcha", s.options.registerCaptcha,
                "login_captcha", s.options.loginCaptcha));
    }

    private Res captcha(HostSession hs, Req req) throws IOException {
        String scene = req.q("scene");
        if (!"login".equals(scene) && !"register".equals(scene)) throw hostError(3001, "验证码场景无效");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(s.random.nextInt(10));
        hs.captcha.put(scene, code.toString());
        hs.captchaExpiresAt.put(scene, s.now() + 5 * 60 * 1000);
        return new Res(200, "image/jpeg", captchaImage(code.toString()));
    }

    /** Checks and consumes the session's captcha of a scene. */
    private void checkCaptcha(HostSession hs, String scene, String answer) {
        String expected = hs.captcha.remove(scene);
        Long expiresAt = hs.captchaExpiresAt.remove(scene);
        if (expected == null || expiresAt < s.time() || answer == null || !expected.equals(answer.trim())) {
            throw hostError(3003, "验证码错误");
        }
    }

    /** Four digits drawn as jittered seven-segment strokes over noise (no fonts needed). */
    byte[] captchaImage(String code) throws IOException {
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 44);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(150 + s.random.nextInt(100), 150 + s.random.nextInt(100), 150 + s.random.nextInt(100)));
            g.drawLine(s.random.nextInt(120), s.random.nextInt(44), s.random.nextInt(120), s.random.nextInt(44));
        }
        // segments a b c d e f g as bits 0..6
        int[] masks = {0b0111111, 0b0000110, 0b1011011, 0b1001111, 0b1100110, 0b1101101, 0b1111101, 0b0000111,
                0b1111111, 0b1101111};
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < code.length(); i++) {
            int mask = masks[code.charAt(i) - '0'];
            int x = 12 + i * 27 + s.random.nextInt(4), y = 8 + s.random.nextInt(5), w = 14, h = 13;
            g.setColor(new Color(s.random.nextInt(90), s.random.nextInt(90), s.random.nextInt(120)));
            int[][] seg = {{x, y, x + w, y}, {x + w, y, x + w, y + h}, {x + w, y + h, x + w, y + 2 * h},
                    {x, y + 2 * h, x + w, y + 2 * h}, {x, y + h, x, y + 2 * h}, {x, y, x, y + h}, {x, y + h, x + w, y + h}};
            for (int b = 0; b < 7; b++) {
                if ((mask & (1 << b)) != 0) g.drawLine(seg[b][0], seg[b][1], seg[b][2], seg[b][3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The captcha text of a session's scene (console "captcha", tests). */
    public String captchaCode(String sessionId, String scene) {
        HostSession hs = s.sessions.get(sessionId);
        return hs == null ? null : hs.captcha.get(scene);
    }

    private Res registerAccount(HostSession hs, Req req) {
        if (!s.options.registerEnabled) throw hostError(3004, "暂未开放注册");
        Map<String, String> form = req.form();
        if (s.options.registerCaptcha) checkCaptcha(hs, "register", captchaAnswer(form));
        String account = form.getOrDefault("account", "").trim();
        String password = form.getOrDefault("password", "");
        if (!account.matches("[A-Za-z][A-Za-z0-9_.-]{2,31}")) throw hostError(3001, "账号需为 3-32 位字母、数字或 _ . -，以字母开头");
        if (password.length() < 6 || password.length() > 128) throw hostError(3001, "密码需为 6-128 位");
        if (s.userByName(account) != null) throw hostError(3005, "账号已存在");
        User user = s.createUser(account, password);
        return signIn(hs, user);
    }

    private Res login(HostSession hs, Req req) {
        Map<String, String> form = req.form();
        if (s.options.loginCaptcha) checkCaptcha(hs, "login", captchaAnswer(form));
        User user = s.userByName(form.getOrDefault("account", "").trim());
        if (user == null || !s.checkPassword(user, form.getOrDefault("password", ""))) {
            throw hostError(3003, "账号或密码错误");
        }
        if (user.deactivated) throw hostError(3006, "账号已注销");
        return signIn(hs, user);
    }

    private static String captchaAnswer(Map<String, String> form) {
        String answer = form.get("captcha");
        return answer != null ? answer : form.get("code");
    }

    /** A fresh session id on sign-in (the old one is dropped). */
    private Res signIn(HostSession old, User user) {
        s.sessions.remove(old.id);
        HostSession session = s.newSession();
        session.userId = user.userId;
        old.replacedBy = session.id;
        return ok(J.o("user", Views.hostUser(user), "app_name", s.options.appName));
    }

    private Res profile(HostSession hs, Req req) {
        User user = signedIn(hs);
        Map<String, String> form = req.form();
        if (form.containsKey("nickname")) {
            String nickname = form.get("nickname").trim();
            if (nickname.isEmpty() || length(nickname) > 80 || !plain(nickname) || nickname.contains("\n")) {
                throw hostError(3001, "昵称需为 1-80 个字符");
            }
            user.nickname = nickname;
        } else if (form.containsKey("signature")) {
            String signature = form.get("signature");
            if (length(signature) > 255 || !plain(signature)) throw hostError(3001, "签名最多 255 个字符");
            user.signature = signature;
        } else {
            throw hostError(3001, "没有要修改的内容");
        }
        ContactHandler.profileChanged(s, rt, user, box());
        return ok(J.o("user", Views.hostUser(user)));
    }

    private Res avatar(HostSession hs, Req req) throws IOException {
        User user = signedIn(hs);
        Http.Part file = req.multipart().get("file");
        if (file == null || file.data.length < 1 || file.data.length > 100 * 1024 * 1024) {
            throw hostError(3001, "头像文件无效");
        }
        if (ImageIO.read(new ByteArrayInputStream(file.data)) == null) throw hostError(3001, "头像不是图片");
        Store.Media media = s.storeMedia(user.userId, "image/jpeg", "avatar.jpg", file.data);
        media.kind = "avatar";
        user.avatar = s.mediaUrl(media);
        ContactHandler.profileChanged(s, rt, user, box());
        return ok(J.o("user", Views.hostUser(user)));
    }

    private Res password(HostSession hs, Req req) {
        User user = signedIn(hs);
        Map<String, String> form = req.form();
        if (!s.checkPassword(user, form.getOrDefault("old_password", ""))) throw hostError(3003, "原密码错误");
        String next = form.getOrDefault("new_password", "");
        if (next.length() < 6 || next.length() > 128) throw hostError(3001, "新密码需为 6-128 位");
        user.passwordHash = s.hashPassword(next);
        return ok(null);
    }

    private Res deactivate(HostSession hs, Req req) {
        User user = signedIn(hs);
        if (!s.checkPassword(user, req.form().getOrDefault("password", ""))) throw hostError(3003, "密码错误");
        user.deactivated = true;
        for (HostSession session : new ArrayList<>(s.sessions.values())) {
            if (user.userId.equals(session.userId)) s.sessions.remove(session.id);
        }
        for (Token token : s.tokens.values()) {
            if (token.userId.equals(user.userId)) token.revoked = true;
        }
        CallHandler.endCallsOf(s, rt, user.userId, "user_deactivated");
        rt.disconnect(user.userId, null);
        return ok(null);
    }

    private Res logout(HostSession hs, Req req) {
        if (hs.userId != null) {
            for (Token token : s.tokens.values()) {
                if (hs.id.equals(token.sessionId) && !token.revoked) {
                    token.revoked = true;
                    rt.disconnect(token.userId, token.jti);
                }
            }
            hs.userId = null;
        }
        return ok(null);
    }

    private Res token(HostSession hs, Req req) {
        User user = signedIn(hs);
        if (s.options.refuseToken) throw new ApiError(503, 5000, "服务暂不可用");
        if (!"android".equals(req.form().get("platform"))) throw hostError(3001, "platform 无效");
        long exp = (s.now() + s.options.tokenTtlMs) / 1000L;
        String jti = s.randomId(24);
        String header = b64(J.o("alg", "HS256", "typ", "JWT").toString());
        String payload = b64(J.o("user_id", user.userId, "exp", exp, "iat", s.time(), "jti", jti).toString());
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(s.hmac(header + "." + payload));
        s.tokens.put(jti, new Token(jti, user.userId, hs.id, exp * 1000L));
        JSONObject push = s.options.pushEnabled
                ? J.o("enabled", true, "provider", "umeng", "alias_type", "im_user", "alias", user.userId,
                        "android", J.o("enabled", true, "app_key", s.options.pushAppKey,
                                "message_secret", s.options.pushMessageSecret, "channel", "official"))
                : J.o("enabled", false);
        return ok(J.o("token", header + "." + payload + "." + signature, "expire_at", exp,
                "user", Views.hostUser(user), "push", push));
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks an IM token: shape, signature, not revoked, not expired, user active. */
    public static Token verifyToken(Store s, String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3) throw new ApiError(401, 1102, "令牌无效");
        String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(s.hmac(parts[0] + "." + parts[1]));
        if (!java.security.MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, 1102, "令牌无效");
        }
        JSONObject payload;
        try {
            payload = J.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new ApiError(401, 1102, "令牌无效");
        }
        Token issued = s.tokens.get(payload.optString("jti"));
        if (issued == null || issued.revoked) throw new ApiError(401, 1102, "令牌已失效");
        if (issued.expiresAt <= s.time()) throw new ApiError(401, 1103, "令牌已过期");
        User user = s.user(issued.userId);
        if (user == null || user.deactivated) throw new ApiError(403, 1003, "账号已停用");
        return issued;
    }

    /** The user of an /app/sdk request. */
    public static User imUser(Store s, Req req) {
        String authorization = req.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            throw new ApiError(401, 1101, "缺少令牌");
        }
        return s.user(verifyToken(s, authorization.substring(7)).userId);
    }
}
