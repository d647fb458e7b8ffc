package com.qualeto.android.mimi.api;

import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.ui.LoadCallback;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.soundtouch.VoicePaths;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the voice messages of the chats, one at a time and in the order asked. A voice not yet on
 * the device is downloaded first (to the voice directory, under the message's local path); play
 * with false only downloads it. The listener hears each message's state changes, on the main
 * thread.
 */
public class VoicePlayer {
    private static final Logger logger = LoggerFactory.getLogger(VoicePlayer.class);
    private static VoicePlayer instance;

    public interface PlaybackListener {
        void onDownloading(ChatMessage message);

        void onDownloaded(ChatMessage message);

        void onDownloadFailed(ChatMessage message);

        /**
         * A queued message that was dropped before it played.
         */
        void onIdle(ChatMessage message);

        void onPlaying(ChatMessage message);

        void onCompleted(ChatMessage message);

        void onStopped(ChatMessage message);
    }

    private final com.qualeto.android.soundtouch.VoicePlayer player = new com.qualeto.android.soundtouch.VoicePlayer();
    private final LinkedList<ChatMessage> queue = new LinkedList<ChatMessage>();
    private PlaybackListener listener;
    private ChatMessage current;

    public static synchronized VoicePlayer getInstance() {
        if (instance == null) {
            instance = new VoicePlayer();
        }
        return instance;
    }

    public com.qualeto.android.soundtouch.VoicePlayer getPlayer() {
        return player;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Queues the message for playing when play is true, downloading it first when needed.
     */
    public void play(final ChatMessage message, final boolean play) {
        final ChatMsgVoice voice = (ChatMsgVoice) message.getChatMsgItem();
        final File file = new File(VoicePaths.getVoiceDir() + voice.getLocalPath());
        if (file.exists()) {
            if (play) {
                enqueue(message);
            }
            return;
        }
        if (listener != null) {
            listener.onDownloading(message);
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = download(voice.getVoiceUrl(), file);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!downloaded) {
                            if (listener != null) {
                                listener.onDownloadFailed(message);
                            }
                            return;
                        }
                        if (listener != null) {
                            listener.onDownloaded(message);
                        }
                        if (play) {
                            enqueue(message);
                        }
                    }
                });
            }
        });
    }

    private boolean download(String url, File file) {
        if (url == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return FileCache.saveStream(file.getParent() + "/", file.getName(), in) != null;
        } catch (Exception e) {
            logger.warn("Fail to download voice " + url, e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void enqueue(ChatMessage message) {
        queue.offer(message);
        playNext();
    }

    /**
     * Starts the next queued message unless one is playing.
     */
    public void playNext() {
        if (isPlaying() || queue.isEmpty()) {
            return;
        }
        current = queue.poll();
        final ChatMessage message = current;
        ChatMsgVoice voice = (ChatMsgVoice) message.getChatMsgItem();
        if (listener != null) {
            listener.onPlaying(message);
        }
        player.play(VoicePaths.getVoiceDir() + voice.getLocalPath(), new LoadCallback() {
            @Override
            public void onSuccess() {
                // reached through stop()
            }

            @Override
            public void onFailure(Exception e) {
                ended(message, false);
            }

            @Override
            public void onFinish() {
                ended(message, true);
            }
        });
    }

    private void ended(ChatMessage message, boolean completed) {
        if (current == message) {
            current = null;
        }
        if (listener != null) {
            if (completed) {
                listener.onCompleted(message);
            } else {
                listener.onStopped(message);
            }
        }
        playNext();
    }

    /**
     * Plays the current message again from its start, e.g. after the audio route changed.
     */
    public void resume() {
        if (current != null) {
            queue.addFirst(current);
            current = null;
            player.stop();
        }
        playNext();
    }

    /**
     * Stops the playing message and drops the queued ones.
     */
    public void stop() {
        while (!queue.isEmpty()) {
            ChatMessage message = queue.poll();
            if (listener != null) {
                listener.onIdle(message);
            }
        }
        ChatMessage message = current;
        current = null;
        player.stop();
        if (message != null && listener != null) {
            listener.onStopped(message);
        }
    }

    public void release() {
        stop();
        listener = null;
    }
}
