package com.qualeto.stub.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The server stand-in, run in the test's JVM for the chat tests. Main starts it; its routes are then
 * registered again over a store the tests can seed and read.
 */
public class ChatStandIn {
	private static Store store;
	private static final Map<String, String> pushes = new HashMap<String, String>();

	/** Starts the stand-in once and returns the address the app is pointed at. */
	public static synchronized String start() throws Exception {
		if (store == null) {
			int mqttPort = freePort();
			Main.main(new String[] { String.valueOf(freePort()), String.valueOf(mqttPort) });
			store = new Store(new Push("tcp://127.0.0.1:" + mqttPort) {
				@Override
				void publish(String userId, ObjectNode payload) {
					super.publish(userId, payload);
					synchronized (ChatStandIn.class) {
						pushes.put(userId + " " + payload.get("TYPE").asText(), payload.toString());
					}
				}
			});
			new AccountRoutes(store).register();
			new SecretRoutes(store).register();
			new CircleRoutes(store).register();
			new ChatRoutes(store).register();
			new WebRoutes(store).register();
		}
		return "http://127.0.0.1:" + Main.port + "/";
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A signed-up user; returns {id, cookie}. */
	public static String[] addUser(String phone, String name) {
		synchronized (Main.routes) {
			Store.User u = new Store.User();
			u.id = store.id();
			u.phone = phone;
			u.pwd = "secret";
			u.name = name;
			store.users.put(u.id, u);
			String token = UUID.randomUUID().toString();
			store.sessions.put(token, u.id);
			return new String[] { u.id, "id=" + token };
		}
	}

	/** A chat of the given type (GROUP, ANONYMOUS_LETTER...) with these members, the first owning it. */
	public static String addChat(String type, String name, String... memberIds) {
		synchronized (Main.routes) {
			Store.Chat c = new Store.Chat();
			c.id = store.id();
			c.type = type;
			c.name = name;
			c.ownerId = memberIds[0];
			for (String member : memberIds) {
				c.members.add(member);
			}
			store.chats.put(c.id, c);
			return c.id;
		}
	}

	/** The last push of the type the stand-in sent to the user, as the app receives it. */
	public static synchronized String lastPush(String userId, String type) {
		return pushes.get(userId + " " + type);
	}

	/** A text message of the member; returns its id. */
	public static String addMessage(String chatId, String senderId, String text) {
		synchronized (Main.routes) {
			Store.Chat c = store.chats.get(chatId);
			return store.addMsg(c, store.users.get(senderId), "text", text).id;
		}
	}

	/** The texts of a chat's messages, oldest first. */
	public static List<String> messages(String chatId) {
		return eachMessage(chatId, m -> m.content);
	}

	/** That field of each of a chat's messages, oldest first. */
	private static List<String> eachMessage(String chatId, Function<Store.Msg, String> field) {
		synchronized (Main.routes) {
			List<String> values = new ArrayList<String>();
			for (Store.Msg m : store.chats.get(chatId).msgs) {
				values.add(field.apply(m));
			}
			return values;
		}
	}

	/** The ids of a chat's members. */
	public static List<String> members(String chatId) {
		synchronized (Main.routes) {
			return new ArrayList<String>(store.chats.get(chatId).members);
		}
	}

	/** The ids of the users who like the chat's message with this text. */
	public static List<String> likers(String chatId, String text) {
		synchronized (Main.routes) {
			for (Store.Msg m : store.chats.get(chatId).msgs) {
				if (text.equals(m.content)) {
					return new ArrayList<String>(m.likes);
				}
			}
			return null;
		}
	}

	/** The kinds (text, image, voice...) of a chat's messages, oldest first. */
	public static List<String> kinds(String chatId) {
		return eachMessage(chatId, m -> m.kind);
	}

	/** The group chats the user owns, by name. */
	public static List<String> groupsOwnedBy(String userId) {
		synchronized (Main.routes) {
			List<String> names = new ArrayList<String>();
			for (Store.Chat c : store.chats.values()) {
				if ("GROUP".equals(c.type) && userId.equals(c.ownerId)) {
					names.add(c.name);
				}
			}
			return names;
		}
	}

	/** The password of the user with this phone number, or null when no user has it. */
	public static String passwordOf(String phone) {
		synchronized (Main.routes) {
			Store.User u = store.byPhone(phone);
			return u == null ? null : u.pwd;
		}
	}

	/** The chat's state as the user sees it: "remark=.. blocked=.. removed=.. status=.. readUpTo=..". */
	public static String chatStateFor(String chatId, String userId) {
		synchronized (Main.routes) {
			Store.Chat c = store.chats.get(chatId);
			return "remark=" + c.remarks.get(userId) + " blocked=" + c.blockedBy.contains(userId) + " removed="
					+ c.removedFor.contains(userId) + " status=" + c.memberStatus.get(userId) + " readUpTo=" + c.readUpTo.get(userId);
		}
	}

	/** A join application of the user to the group (a GROUP_APPLICATION chat with its owner); returns its id. */
	public static String addApplication(String groupId, String applicantId) {
		synchronized (Main.routes) {
			Store.Chat group = store.chats.get(groupId);
			group.validationNeeded = true;
			group.validationQuestion = "Why?";
			String id = addChat("GROUP_APPLICATION", null, applicantId, group.ownerId);
			store.chats.get(id).groupChatId = groupId;
			return id;
		}
	}

	/** The id of the user's application to join the group, or null. */
	public static String applicationOf(String groupId, String userId) {
		synchronized (Main.routes) {
			for (Store.Chat c : store.chats.values()) {
				if ("GROUP_APPLICATION".equals(c.type) && groupId.equals(c.groupChatId) && c.members.contains(userId)) {
					return c.id;
				}
			}
			return null;
		}
	}

	public static void setCapacity(String groupId, int capacity) {
		synchronized (Main.routes) {
			store.chats.get(groupId).capacity = capacity;
		}
	}

	/** A ban of the member in the group, as three reports of the member's message make it, with its message in the chat; returns its id. */
	public static String addBan(String groupId, String userId) {
		synchronized (Main.routes) {
			Store.Chat c = store.chats.get(groupId);
			return store.ban(c, store.addMsg(c, store.users.get(userId), "text", "banned words")).refId;
		}
	}

	public static String banStatus(String groupId, String banId) {
		synchronized (Main.routes) {
			for (Store.Ban b : store.chats.get(groupId).bans) {
				if (b.id.equals(banId)) {
					return b.status;
				}
			}
			return null;
		}
	}

	/** The verification code last sent to the phone number, or null. */
	public static String verificationCode(String phone) {
		synchronized (Main.routes) {
			return store.codes.get(phone);
		}
	}

	/** The id of the user with this phone number. */
	public static String userId(String phone) {
		synchronized (Main.routes) {
			return store.byPhone(phone).id;
		}
	}

	/** An image file the stand-in serves (and its image search finds); returns its address. */
	public static String addImage(byte[] bytes) {
		synchronized (Main.routes) {
			return store.fileUrl(new Req.Raw("image/png", bytes));
		}
	}

	/** The id of the chat's message with this text and whether its receiver has read it: {id, read}. */
	public static String[] message(String chatId, String text) {
		synchronized (Main.routes) {
			for (Store.Msg m : store.chats.get(chatId).msgs) {
				if (text.equals(m.content)) {
					return new String[] { m.id, String.valueOf(m.read) };
				}
			}
			return null;
		}
	}

	/** A poll of the user with two picture options; returns its id. */
	public static String addSurvey(String authorId, String content, String imageUrl) {
		synchronized (Main.routes) {
			Store.Survey v = new Store.Survey();
			v.id = store.id();
			v.authorId = authorId;
			v.content = content;
			for (int i = 0; i < 2; i++) {
				String option = store.id();
				v.optionIds.add(option);
				v.optionImages.put(option, imageUrl);
				v.votes.put(option, new java.util.HashSet<String>());
			}
			store.surveys.put(v.id, v);
			return v.id;
		}
	}

	/** The ids of the users who voted for each option of the poll, option by option. */
	public static List<List<String>> votes(String surveyId) {
		synchronized (Main.routes) {
			List<List<String>> votes = new ArrayList<List<String>>();
			Store.Survey v = store.surveys.get(surveyId);
			for (String option : v.optionIds) {
				votes.add(new ArrayList<String>(v.votes.get(option)));
			}
			return votes;
		}
	}

	/** The texts of the feedback the stand-in received. */
	public static List<String> feedback() {
		synchronized (Main.routes) {
			List<String> texts = new ArrayList<String>();
			for (Store.Report r : store.feedback) {
				texts.add(r.reason);
			}
			return texts;
		}
	}

	/** The statistics events reported so far, as "device_id events" lines. */
	public static List<String> events() {
		synchronized (Main.routes) {
			return new ArrayList<String>(store.events);
		}
	}

	/** What the user reported or appealed, as "kind target reason" lines. */
	public static List<String> reportsBy(String userId) {
		synchronized (Main.routes) {
			List<String> lines = new ArrayList<String>();
			for (Store.Report r : store.reports) {
				if (userId.equals(r.reporterId)) {
					lines.add(r.kind + " " + r.targetId + " " + r.reason);
				}
			}
			return lines;
		}
	}

	/** Counts the requests that the route (such as "GET subject/secrets") answers from now on. */
	public static AtomicInteger count(String route) {
		synchronized (Main.routes) {
			AtomicInteger count = new AtomicInteger();
			Main.Route answer = Main.routes.get(route);
			Main.routes.put(route, r -> {
				count.incrementAndGet();
				return answer.handle(r);
			});
			return count;
		}
	}
}
