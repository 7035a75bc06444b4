/*
 * Stands in for the soscloud backend, which we can't have: the user, family, data and device services
 * (HTTP on 127.0.0.1:8780, the four paths of global/Constant) and the push server that
 * com.alravia.push.SPTcpClient reaches (MINA text lines, UTF-8 + CRLF, on 127.0.0.1:1234). State lives in memory.
 * In-process: start() / stop() (start() again clears the state); alone: main() runs it until stopped.
 */
package com.zenvirio.soscloud;

import com.alravia.push.common.CommandBuilder;
import com.alravia.push.common.PushCommand;
import com.alravia.push.common.PushMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SosCloudServer {

	private static final List<String> PATHS = Arrays.asList("/soscloud-usercenter-1.0.0/ws/userService",
			"/soscloud-usercenter-1.0.0/ws/familyService", "/soscloud-datacenter-1.0.0/ws/dataService",
			"/soscloud-productcenter-1.0.0/ws/deviceService");
	private static final String[] ROOTS = { "UserResponse", "FamilyResponse", "HealthDataResponse", "DeviceResponse" };
	private static final List<String> FIXED = Arrays.asList("userId", "userToken", "userName", "pwd", "isMeasure");
	private static final Map<String, String> TEXTS = new HashMap<>();
	static {
		String[] t = { "p_login", "请先登录", "no_have_user", "用户不存在", "pwd_error", "密码错误", "user_existed", "用户名已存在",
				"family_existed", "家庭名称已存在", "old_pwd_error", "原密码错误", "no_right", "无权操作", "param_error", "参数错误",
				"get_data_fail", "获取数据失败", "update_fail", "更新失败", "del_fail", "删除失败", "server_error", "服务器错误" };
		for (int i = 0; i < t.length; i += 2) {
			TEXTS.put(t[i], t[i + 1]);
		}
	}
	/** 监听地址: 设置 soscloud.host, 缺省 127.0.0.1 */
	private static final String HOST = System.getProperty("soscloud.host", "127.0.0.1");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer http;
	private static NioSocketAcceptor push;

	// 内存中的数据, id 从 1 开始; 用户对外的资料不含密码
	private static final Map<Integer, JSONObject> users = new LinkedHashMap<>();
	private static final Map<Integer, String> pwds = new HashMap<>();
	private static final Map<String, Integer> tokens = new HashMap<>();
	private static final Map<Integer, JSONObject> families = new LinkedHashMap<>();
	private static final Map<Integer, Member> members = new LinkedHashMap<>();
	private static final List<JSONObject> devices = new ArrayList<>();
	private static final List<JSONObject> signs = new ArrayList<>();
	private static int userSeq, familySeq, memberSeq, deviceSeq;

	/** 家庭成员记录: 未批准时是入家庭申请 */
	private static class Member {
		int id, familyId, userId;
		boolean approved;
		long createTime = System.currentTimeMillis();
		String info;
	}

	/** 拒绝请求, message 是 messageCode */
	private static class Refused extends RuntimeException {
		Refused(String code) {
			super(code);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	public static void start() throws IOException {
		start(8780, 1234);
	}

	/** 启动两个服务; 已在运行时只清空数据 */
	public static synchronized void start(int httpPort, int pushPort) throws IOException {
		users.clear();
		pwds.clear();
		tokens.clear();
		families.clear();
		members.clear();
		devices.clear();
		signs.clear();
		userSeq = familySeq = memberSeq = deviceSeq = 0;
		if (http != null) {
			for (IoSession session : push.getManagedSessions().values()) {
				session.removeAttribute("userId");
			}
			return;
		}
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		for (String path : PATHS) {
			http.createContext(path, SosCloudServer::handle);
		}
		http.start();
		push = new NioSocketAcceptor();
		push.getFilterChain().addLast("codec", new ProtocolCodecFilter(
				new TextLineCodecFactory(Charset.forName("UTF-8"), LineDelimiter.WINDOWS, LineDelimiter.WINDOWS)));
		push.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				JSONObject line = new JSONObject((String) message);
				if (line.has("LI_REQ")) {
					session.write(pushLogin(session, line.getJSONObject("LI_REQ")));
				} else if (line.has("LO_REQ")) {
					session.closeNow();
				}
			}
		});
		push.setReuseAddress(true);
		push.bind(new InetSocketAddress(HOST, pushPort));
	}

	/** 不加锁: http.stop 要等正在处理的请求结束, 而 answer 持有类锁 */
	public static void stop() {
		http.stop(0);
		push.dispose();
		http = null;
		push = null;
	}

	/** LI_REQ: 已有的用户 id 加上密钥 "soscloud" 即登录, 会话绑定到该用户 */
	private static synchronized String pushLogin(IoSession session, JSONObject req) {
		String id = req.optString("userId");
		boolean ok = "soscloud".equals(req.optString("userSecret")) && id.matches("\\d{1,9}")
				&& users.containsKey(Integer.valueOf(id));
		if (ok) {
			session.setAttribute("userId", Integer.valueOf(id));
		} else {
			session.removeAttribute("userId");
		}
		return CommandBuilder.getInstance()
				.buildPushResult(PushCommand.LI_RES, ok ? PushMessage.MSG_00001 : PushMessage.ERR_00001, ok).toString();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String context = ex.getHttpContext().getPath();
		JSONObject res;
		try {
			String[] s = ex.getRequestURI().getPath().substring(context.length() + 1).split("/", -1);
			JSONObject body = "POST".equals(ex.getRequestMethod())
					? new JSONObject(new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8")).readLine())
					: null;
			res = answer(context.substring(context.lastIndexOf('/') + 1) + "/" + s[0], s, body);
		} catch (Refused e) {
			res = fail(e.getMessage());
		} catch (Exception e) {
			res = fail("server_error");
		}
		if (res == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			// 一行应答: 客户端只读 POST 应答的第一行
			byte[] b = new JSONObject(Collections.singletonMap(ROOTS[PATHS.indexOf(context)], res)).toString()
					.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	/** 一次调用; 路径中的 {userId}/{userToken} 总是最后两段 */
	private static synchronized JSONObject answer(String call, String[] s, JSONObject body) throws Exception {
		switch (call) {
		case "userService/register": {
			JSONObject u = body.getJSONObject("User");
			String name = u.getString("userName"), mobil = u.getString("mobil");
			need(!name.trim().isEmpty() && !u.getString("pwd").isEmpty() && mobil.matches("\\d+"), "param_error");
			need(find(users.values(), "userName", name) == null, "user_existed");
			JSONObject user = new JSONObject().put("userId", ++userSeq).put("userName", name).put("mobil", mobil)
					.put("state", u.getInt("state")).put("userType", u.getInt("userType"))
					.put("opened", u.getInt("opened")).put("isMeasure", 0);
			users.put(userSeq, user);
			pwds.put(userSeq, u.getString("pwd"));
			return ok(user);
		}
		case "userService/userLogin": {
			JSONObject u = body.getJSONObject("User");
			JSONObject user = find(users.values(), "userName", u.getString("userName"));
			need(user != null, "no_have_user");
			int id = user.getInt("userId");
			need(pwds.get(id).equals(u.getString("pwd")), "pwd_error");
			String token = new BigInteger(128, RANDOM).toString(16);
			tokens.put(token, id);
			return ok(new JSONObject().put("userId", id).put("userToken", token));
		}
		case "userService/logout": {
			JSONObject u = body.getJSONObject("User");
			auth(u.getString("userId"), u.getString("userToken"));
			tokens.remove(u.getString("userToken"));
			return ok(null);
		}
		case "userService/updateUser": {
			JSONObject u = body.getJSONObject("User");
			JSONObject user = users.get(auth(u.getString("userId"), u.getString("userToken")));
			for (Iterator<String> i = u.keys(); i.hasNext();) {
				String key = i.next();
				if (!FIXED.contains(key)) {
					user.put(key, u.get(key));
				}
			}
			return ok(user);
		}
		case "userService/updateIsMeasure": {
			int me = me(s);
			need(s[2].equals("" + me), "no_right");
			users.get(me).put("isMeasure", Integer.parseInt(s[1]));
			return ok(null);
		}
		case "userService/updatePwd": {
			int me = me(s);
			need(pwds.get(me).equals(s[1]), "old_pwd_error");
			need(!s[2].isEmpty(), "param_error");
			pwds.put(me, s[2]);
			return ok(null);
		}
		case "userService/getUserByUserId": {
			me(s);
			JSONObject user = users.get(Integer.valueOf(s[1]));
			need(user != null, "no_have_user");
			return ok(user);
		}
		case "userService/getUserByQuery": {
			me(s);
			JSONObject user = find(users.values(), "userName", s[1]);
			need(user != null, "no_have_user");
			return ok(user);
		}
		case "userService/addDevice": {
			int me = me(s);
			JSONObject d = body.getJSONObject("Device");
			String name = d.getString("deviceName"), code = d.getString("deviceCode");
			need(!name.trim().isEmpty() && !code.trim().isEmpty(), "param_error");
			JSONObject device = new JSONObject().put("deviceId", ++deviceSeq).put("deviceName", name)
					.put("deviceCode", code).put("userId", me);
			devices.add(device);
			return ok(device);
		}
		case "deviceService/getMyDevice": {
			int me = me(s), offset = Integer.parseInt(s[1]), size = Integer.parseInt(s[2]), i = 0;
			JSONArray a = new JSONArray();
			for (JSONObject d : devices) {
				if (d.getInt("userId") == me && i++ >= offset && a.length() < size) {
					a.put(d);
				}
			}
			return ok(a);
		}
		case "familyService/createFamily": {
			int me = me(s);
			JSONObject f = body.getJSONObject("Family");
			String name = f.getString("familyName");
			need(!name.trim().isEmpty(), "param_error");
			need(find(families.values(), "familyName", name) == null, "family_existed");
			JSONObject family = new JSONObject().put("familyId", ++familySeq).put("familyName", name)
					.put("info", f.optString("info")).put("address", f.optString("address"))
					.put("createTime", System.currentTimeMillis()).put("createBy", me);
			families.put(familySeq, family);
			addMember(familySeq, me, true, null);
			return ok(family);
		}
		case "familyService/getMyFamily": {
			int me = me(s);
			JSONArray a = new JSONArray();
			for (JSONObject f : families.values()) {
				if (memberOf(f.getInt("familyId"), me)) {
					a.put(f);
				}
			}
			return ok(a);
		}
		case "familyService/getFamilyById": {
			int me = me(s);
			JSONObject f = families.get(Integer.valueOf(s[1]));
			need(f != null, "get_data_fail");
			need(memberOf(f.getInt("familyId"), me), "no_right");
			// user: 家庭的创建者
			return ok(new JSONObject(f.toString()).put("user", users.get(f.getInt("createBy"))));
		}
		case "familyService/updateFamily": {
			int me = me(s);
			JSONObject f = body.getJSONObject("Family"), family = families.get(f.getInt("familyId"));
			need(family != null, "update_fail");
			need(family.getInt("createBy") == me, "no_right");
			String name = f.getString("familyName");
			need(!name.trim().isEmpty(), "param_error");
			JSONObject same = find(families.values(), "familyName", name);
			need(same == null || same == family, "family_existed");
			family.put("familyName", name).put("info", f.getString("info")).put("address", f.getString("address"));
			return ok(family);
		}
		case "familyService/getFamilyMember": {
			int me = me(s);
			JSONObject f = find(families.values(), "familyName", s[1]);
			need(f != null, "get_data_fail");
			need(memberOf(f.getInt("familyId"), me), "no_right");
			JSONArray a = new JSONArray();
			for (Member m : members.values()) {
				if (m.familyId == f.getInt("familyId") && m.approved) {
					a.put(json(m));
				}
			}
			return ok(a);
		}
		case "familyService/delFamilyMember": {
			int me = me(s);
			JSONObject b = body.getJSONObject("Member");
			JSONObject f = find(families.values(), "familyName", b.getString("familyName"));
			need(f != null, "del_fail");
			need(f.getInt("createBy") == me, "no_right");
			final Member m = members.get(b.getInt("memberId"));
			need(m != null && m.familyId == f.getInt("familyId")
					&& m.userId == b.getJSONObject("user").getInt("userId"), "del_fail");
			if (m.userId == me) {
				// 创建者删除自己的记录即解散家庭
				families.remove(m.familyId);
				members.values().removeIf(x -> x.familyId == m.familyId);
			} else {
				members.remove(m.id);
			}
			return ok(null);
		}
		case "familyService/addFamilyMember": {
			int me = me(s);
			JSONObject b = body.getJSONObject("Member");
			JSONObject f = find(families.values(), "familyName", b.getString("familyName"));
			need(f != null, "get_data_fail");
			for (Member m : members.values()) {
				need(m.familyId != f.getInt("familyId") || m.userId != me, "param_error");
			}
			return ok(json(addMember(f.getInt("familyId"), me, false, b.optString("info"))));
		}
		case "familyService/getMemberApply": {
			int me = me(s);
			JSONArray a = new JSONArray();
			for (Member m : members.values()) {
				if (!m.approved && families.get(m.familyId).getInt("createBy") == me) {
					a.put(json(m));
				}
			}
			return ok(a);
		}
		case "familyService/approveMemberApply": {
			int me = me(s);
			Member m = members.get(Integer.valueOf(s[1]));
			need(m != null && !m.approved, "param_error");
			need(families.get(m.familyId).getInt("createBy") == me, "no_right");
			m.approved = true;
			return ok(json(m));
		}
		case "dataService/sendSignData": {
			int me = me(s);
			JSONObject b = body.getJSONObject("SignModel");
			double t = Math.round(b.getDouble("temperature") * 10) / 10.0;
			long time = b.getLong("dateTime");
			signs.add(new JSONObject().put("userId", me).put("type", Integer.parseInt(s[1])).put("dateTime", time)
					.put("temperature", t).put("matchResult", ""));
			// 推送给同家庭的其他在线成员
			String line = CommandBuilder.getInstance().generateTemperatureModel("" + me, t, time, null);
			Set<Integer> peers = peers(me);
			for (IoSession session : push.getManagedSessions().values()) {
				Object u = session.getAttribute("userId");
				if (u != null && !u.equals(me) && peers.contains(u)) {
					session.write(line);
				}
			}
			return ok(null);
		}
		case "dataService/getSignData": {
			int me = me(s), target = Integer.parseInt(s[3]), type = Integer.parseInt(s[4]);
			long begin = Long.parseLong(s[1]), end = Long.parseLong(s[2]);
			need(peers(me).contains(target), "no_right");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject r : signs) {
				long time = r.getLong("dateTime");
				if (r.getInt("userId") == target && r.getInt("type") == type && time >= begin && time <= end) {
					l.add(r);
				}
			}
			l.sort(Comparator.comparingLong(r -> r.optLong("dateTime")));
			return ok(new JSONArray(l));
		}
		}
		return null;
	}

	private static void need(boolean condition, String code) {
		if (!condition) {
			throw new Refused(code);
		}
	}

	/** token 必须属于该用户, 返回用户 id */
	private static int auth(String userId, String token) {
		Integer id = tokens.get(token);
		need(id != null && id.toString().equals(userId), "p_login");
		return id;
	}

	private static int me(String[] s) {
		return auth(s[s.length - 2], s[s.length - 1]);
	}

	private static JSONObject find(Collection<JSONObject> c, String key, String value) throws JSONException {
		for (JSONObject o : c) {
			if (o.getString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static Member addMember(int familyId, int userId, boolean approved, String info) {
		Member m = new Member();
		m.id = ++memberSeq;
		m.familyId = familyId;
		m.userId = userId;
		m.approved = approved;
		m.info = info;
		members.put(m.id, m);
		return m;
	}

	private static boolean memberOf(int familyId, int userId) {
		for (Member m : members.values()) {
			if (m.familyId == familyId && m.userId == userId && m.approved) {
				return true;
			}
		}
		return false;
	}

	/** 该用户与同家庭的成员(含自己) */
	private static Set<Integer> peers(int userId) {
		Set<Integer> peers = new HashSet<>(Collections.singleton(userId));
		for (Member m : members.values()) {
			if (m.approved && memberOf(m.familyId, userId)) {
				peers.add(m.userId);
			}
		}
		return peers;
	}

	/** 成员或申请: createBy 是该成员(申请人)的 id */
	private static JSONObject json(Member m) throws JSONException {
		return new JSONObject().put("memberId", m.id).put("familyName", families.get(m.familyId).getString("familyName"))
				.put("createBy", m.userId).put("createTime", m.createTime).put("info", m.info)
				.put("user", users.get(m.userId));
	}

	private static JSONObject ok(Object results) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("isSuccess", true);
		if (results != null) {
			m.put("results", results);
		}
		return new JSONObject(m);
	}

	private static JSONObject fail(String code) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("isSuccess", false);
		m.put("messageCode", code);
		m.put("messageDescript", TEXTS.get(code));
		return new JSONObject(m);
	}
}
