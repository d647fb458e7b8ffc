/*
 * Keeps unsent text drafts for comments, chats and a new secret in one String-to-String map that
 * all instances share and that is saved as a single private file. The map is read from the file
 * lazily on a background thread the first time a load or save runs; it is then installed and used
 * on the main thread, and later calls go straight to memory. Keys are the id with a "comment_" or
 * "chat_" prefix, or the user's phone number for the secret draft, so comment and chat ids never
 * share a key. Each change that alters the map writes a snapshot of it back in the background.
 */
package com.qualeto.android.controller.manager;

import android.support.v4.util.ArrayMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public class DraftManager {

	private static final Logger logger = LoggerFactory
			.getLogger(DraftManager.class);

	/**
	 * Static, so every DraftManager sees the same drafts; null means not loaded yet, and clear()
	 * resets it so the next call reads the file again.
	 */
	private static Map<String, String> drafts;

	private static final String FILE_NAME = "drafts";

	private static final String CHAT_KEY_PREFIX = "chat_";
	private static final String COMMENT_KEY_PREFIX = "comment_";

	private FileHelper fileHelper = RoboGuice.getInjector(
			MainApplication.getContext()).getInstance(FileHelper.class);

	private UserService userService = RoboGuice.getInjector(
			MainApplication.getContext()).getInstance(UserService.class);

	/**
	 * Receives the key and its stored text, which is null when there is no draft; on the cached
	 * path the load method calls it synchronously.
	 */
	public interface LoadDraftCallback {
		public void onLoadDraftSuccess(String id, String content);
	}

	public void loadCommentDraft(String secretId, LoadDraftCallback callback) {
		loadDraftById(getMixedId(COMMENT_KEY_PREFIX, secretId), callback);
	}

	public void saveCommentDraft(String secretId, String text) {
		saveDraft(getMixedId(COMMENT_KEY_PREFIX, secretId), text);
	}

	public void loadChatDraft(String chatId, LoadDraftCallback callback) {
		loadDraftById(getMixedId(CHAT_KEY_PREFIX, chatId), callback);
	}

	public void saveChatDraft(String chatId, String text) {
		saveDraft(getMixedId(CHAT_KEY_PREFIX, chatId), text);
	}

	/**
	 * The secret draft is keyed by the raw phone number with no prefix; a failure looking up the
	 * user is logged instead of propagating, and the callback is then not called.
	 */
	public void loadSecretDraft(final LoadDraftCallback callback) {
		try {
			loadDraftById(
					userService.getAppUserInfo().getPhoneNumber(),
					callback);
		} catch (Exception e) {
			logger.warn("Fail to restore secret draft", e);
		}
	}

	public void saveSecretDraft(String text) {
		try {
			saveDraft(
					userService.getAppUserInfo().getPhoneNumber(),
					text);
		} catch (Exception e) {
			logger.warn("Fail to save secret draft", e);
		}
	}

	/**
	 * A null id gives a null key, which load and save treat as a no-op; e.g. prefix "chat_" and id
	 * "42" give "chat_42".
	 */
	private String getMixedId(String prefix, String id) {
		return id == null ? null : prefix + id;
	}

	private void loadDraftById(final String id,
			final LoadDraftCallback callback) {
		if (id == null) {
			return;
		}

		// Already loaded: answer synchronously from memory.
		if (drafts != null) {
			callback.onLoadDraftSuccess(id, drafts.get(id));
			return;
		}

		// First use: read the file off the main thread, then switch back so the shared map is only
		// assigned and read on the main thread.
		ThreadUtils.runInBackground(new Runnable() {

			@Override
			public void run() {
				// A read failure leaves this null, which is turned into an empty map below.
				Map<String, String> tempDrafts = null;
				try {
					tempDrafts = fileHelper.readPrivate(FILE_NAME,
							new TypeReference<Map<String, String>>() {
							});
				} catch (Exception e) {
					logger.error("Fail to read drafts from file:" + FILE_NAME,
							e);
				}

				final Map<String, String> finalTempDrafts = tempDrafts;
				ThreadUtils.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						// Another load or save may have installed the map while this read was
						// running; the first one wins and this read is dropped, so edits already
						// made in memory are not overwritten.
						if (drafts == null) {
							if (finalTempDrafts == null) {
								drafts = new ArrayMap<String, String>();
							} else {
								drafts = finalTempDrafts;
							}
						}

						callback.onLoadDraftSuccess(id, drafts.get(id));
					}
				});
			}
		});

	}

	private void saveDraft(final String id, final String draft) {
		if (id == null) {
			return;
		}

		if (drafts != null) {
			// Blank text deletes the draft. dirty is true only if the map changed: an existing key
			// was removed, or put returned a different previous value. E.g. with "chat_7" -> "hi",
			// saving "hi" again gets "hi" back from put and writes nothing; saving "  " removes
			// the key and triggers a write.
			boolean dirty = StringUtils.isBlank(draft) ? drafts.remove(id) != null
					: !draft.equals(drafts.put(id, draft));
			if (dirty) {
				syncDraftsToFile();
			}

			return;
		}

		// Same lazy load as loadDraftById; the edit is applied once the map is installed.
		ThreadUtils.runInBackground(new Runnable() {

			@Override
			public void run() {
				Map<String, String> tempDrafts = null;
				try {
					tempDrafts = fileHelper.readPrivate(FILE_NAME,
							new TypeReference<Map<String, String>>() {
							});
				} catch (Exception e) {
					logger.error("Fail to read drafts from file:" + FILE_NAME,
							e);
				}

				final Map<String, String> finalTempDrafts = tempDrafts;
				ThreadUtils.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						if (drafts == null) {
							if (finalTempDrafts == null) {
								drafts = new ArrayMap<String, String>();
							} else {
								drafts = finalTempDrafts;
							}
						}

						if (StringUtils.isBlank(draft)) {
							drafts.remove(id);
						} else {
							drafts.put(id, draft);
						}

						// On this path the file is written without a dirty check.
						syncDraftsToFile();
					}
				});
			}
		});

	}

	private void syncDraftsToFile() {
		// The copy is taken on the calling thread so the background writer sees a fixed state even
		// if the map is edited again before it runs.
		final Map<String, String> snapshot = new HashMap<String, String>(drafts);
		ThreadUtils.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					fileHelper.writePrivate(FILE_NAME, snapshot);
				} catch (Exception e) {
					logger.error("Fail to save drafts to file:" + FILE_NAME, e);
				}
			}
		});
	}

	/**
	 * Only forgets the in-memory copy; the file is kept, so the next load reads it again.
	 */
	public void clear() {
		drafts = null;
	}
}
