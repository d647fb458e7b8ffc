/*
 * Downloads the voice clips of chat messages and plays them one after another, reporting each
 * stage to one registered VoiceMessageStatusCallback. submitDownloadTask runs on a single worker
 * thread. It skips the fetch when the file already exists, otherwise fetches it with OkHttp while
 * polling for completion or cancellation, then posts a FLAG_* message. The main-thread handler
 * turns those flags into callbacks; for clips meant to play, it appends to PLAY_QUEUE and drains
 * that queue through FLAG_PLAY_START, each finished clip posting the next. cancel stops playback,
 * aborts downloads and drops the callback and the queue.
 */
package com.qualeto.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.MediaPlayCallback;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.soundtouch.RecordClient;
import com.qualeto.android.soundtouch.Settings;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceMessageManager {
	private static final Logger logger = LoggerFactory.getLogger(VoiceMessageManager.class);
	private static VoiceMessageManager instance;
	
	/**
	 * Message codes that the worker thread and playback post to the handler, each mapped to one
	 * callback there.
	 */
	private static final int FLAG_PLAY_START = 1;
	private static final int FLAG_DOWNLOADING = 2;
	private static final int FLAG_DOWNLOAD_SUCCESS = 3;
	private static final int FLAG_DOWNLOAD_SUCCESS_PLAY = 4;
	private static final int FLAG_DOWNLOAD_FAILED = 5;
	private static final int FLAG_DOWNLOAD_CANCEL = 6;
	
	/** 语音消息下载与播放状态回调 **/
	public interface VoiceMessageStatusCallback {
		void onPlayStart(ChatMessage chatMessage);
		
		void onDownloading(ChatMessage chatMessage);
		
		void onPlayFinish(ChatMessage chatMessage);
		
		void onPlayStop(ChatMessage chatMessage);
		
		void onDownloadSuccess(ChatMessage chatMessage);
		
		void onDownloadFailed(ChatMessage chatMessage);
		
		void onDownloadCancel(ChatMessage chatMessage);
	}

	/**
	 * Static and shared. The handler touches it on the main thread, while pausePlay and cancel
	 * touch it on whatever thread calls them.
	 */
	private static final LinkedList<ChatMessage> PLAY_QUEUE = new LinkedList<ChatMessage>();
	
	private RecordClient recordClient;
	private ChatMessage playingChatMessage;
	private ChatMsgVoice playingVoiceMsg;
	/**
	 * One-element array serving as both lock and flag: cancel sets it, submitDownloadTask clears
	 * it, and the download loop reads it every 10 ms.
	 */
	private static final boolean[] canceled = {false};
	/**
	 * One thread, so downloads run one at a time in submission order, and a queued task starts
	 * only after the previous one has returned.
	 */
	private static ExecutorService downloadService = Executors.newSingleThreadExecutor();

	/**
	 * Bound to the main looper, so every status callback and every playback start runs on the main
	 * thread, whichever thread posted the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == FLAG_PLAY_START) {
				// An empty queue gives null, which ends the chain of plays.
				playingChatMessage =  PLAY_QUEUE.poll();

				if(playingChatMessage != null) {
					playingVoiceMsg = (ChatMsgVoice) playingChatMessage.getChatMsgItem();

					if(playingVoiceMsg != null) {
						if (voiceMessageStatusCallback != null) {
							voiceMessageStatusCallback.onPlayStart(playingChatMessage);
						}
						recordClient.play(Settings.RECORDING_PATH + playingVoiceMsg.getLocalPath(), new MediaPlayCallback() {
							@Override
							public void onException(Exception reducedTagParseException) {
								ContextToast.show(MainApplication.getContext(), R.string.toast_voice_file_error, Toast.LENGTH_SHORT);
							}

							@Override
							public void onStop() {
								if(voiceMessageStatusCallback != null) {
									voiceMessageStatusCallback.onPlayStop(playingChatMessage);
								}
							}

							@Override
							public void onFinish() {
								// The next clip is requested before the finished one is reported;
								// the handler runs that start after this callback returns.
								sendEmptyMessage(FLAG_PLAY_START);

								if (voiceMessageStatusCallback != null) {
									voiceMessageStatusCallback.onPlayFinish(playingChatMessage);
								}
							}
						});
					}
				}
			}else if(msg.what == FLAG_DOWNLOADING) {
				ChatMessage chatMessage = (ChatMessage) msg.obj;

				if(chatMessage != null) {
					if (voiceMessageStatusCallback != null) {
						voiceMessageStatusCallback.onDownloading(chatMessage);
					}
				}
			}else if(msg.what == FLAG_DOWNLOAD_SUCCESS) {
				ChatMessage chatMessage = (ChatMessage) msg.obj;

				if (voiceMessageStatusCallback != null) {
					voiceMessageStatusCallback.onDownloadSuccess(chatMessage);
				}
			}else if (msg.what == FLAG_DOWNLOAD_SUCCESS_PLAY) {
				ChatMessage chatMessage = (ChatMessage) msg.obj;
				// The message is queued before playback starts, so when idle the FLAG_PLAY_START
				// posted next picks it up. While another clip is playing, or a start is already
				// posted, it waits for that clip to finish.
				PLAY_QUEUE.offer(chatMessage);

				if(!recordClient.isPlaying() && !hasMessages(FLAG_PLAY_START)) {
					handler.sendEmptyMessage(FLAG_PLAY_START);
				}

				if (voiceMessageStatusCallback != null) {
					voiceMessageStatusCallback.onDownloadSuccess(chatMessage);
				}
			}else if(msg.what == FLAG_DOWNLOAD_FAILED) {
				ChatMessage chatMessage = (ChatMessage) msg.obj;

				if (voiceMessageStatusCallback != null) {
					voiceMessageStatusCallback.onDownloadFailed(chatMessage);
				}
			}else if(msg.what == FLAG_DOWNLOAD_CANCEL) {
				ChatMessage chatMessage = (ChatMessage) msg.obj;

				if(voiceMessageStatusCallback != null) {
					voiceMessageStatusCallback.onDownloadCancel(chatMessage);
				}
			}
		}
	};

	private OkHttpClient okHttpClient = new OkHttpClient();
	private VoiceMessageStatusCallback voiceMessageStatusCallback;

	private VoiceMessageManager() {
		// A stalled connect or read ends after 20 s through onFailure, which the polling loop then
		// treats as a failed download.
		okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
		recordClient = new RecordClient();
	}

	public static VoiceMessageManager getInstance() {
		if(instance == null) {
			instance = new VoiceMessageManager();
		}

		return instance;
	}
	
	public RecordClient getRecordClient() {
		if(recordClient == null) {
			recordClient = new RecordClient();
		}
		
		return recordClient;
	}
	
	public void submitDownloadTask(final ChatMessage chatMessage, final boolean play) {
		// cancel calls shutdownNow, after which the executor rejects tasks, so a fresh executor is
		// made here.
		if(downloadService.isShutdown()) {
			downloadService = Executors.newSingleThreadExecutor();
		}

		synchronized (canceled) {
			canceled[0] = false;
		}
		downloadService.execute(new Runnable() {
			@Override
			public void run() {
				final ChatMsgVoice voiceMessage = (ChatMsgVoice) chatMessage.getChatMsgItem();

				// A clip already on disk goes straight to downloadSuccess, with no
				// FLAG_DOWNLOADING.
				boolean exist = FileHelper.isFileExist(Settings.RECORDING_PATH + voiceMessage.getLocalPath());

				if (!exist) {
					handler.sendMessage(handler.obtainMessage(FLAG_DOWNLOADING, chatMessage));
					// Index 0 is set once the request has ended either way, index 1 when the file
					// was written. OkHttp's callback thread writes them and this worker reads
					// them, both under the array's lock.
					final boolean[] reqFinished = new boolean[] { false, false };
					Request request = new Request.Builder().url(voiceMessage.getVoiceUrl()).build();
					final Call call = okHttpClient.newCall(request);
					// enqueue runs the call on OkHttp's own threads, leaving this worker free to
					// poll for cancellation.
					call.enqueue(new com.squareup.okhttp.Callback() {
						@Override
						public void onResponse(Response response) throws IOException {
							if (response.isSuccessful()) {

								File resultFile = FileHelper.writeToExternalStorage(Settings.RECORDING_PATH,
										voiceMessage.getLocalPath(), response.body().byteStream());

								synchronized (reqFinished) {
									reqFinished[1] = resultFile != null;
								}
							} else {
								// A non-success response has its body closed unread; index 1 stays
								// false, so the download counts as failed.
								response.body().close();
							}

							synchronized (reqFinished) {
								reqFinished[0] = true;
							}
						}

						@Override
						public void onFailure(Request request, IOException e) {
							synchronized (reqFinished) {
								reqFinished[0] = true;
								reqFinished[1] = false;
							}
						}
					});

					// 未调用过cancel且请求未完成
					boolean taskCanceled = false;
					boolean requestEnded = false;
					boolean fileWritten = false;
					// Checks every 10 ms. The interrupt from shutdownNow in cancel wakes the sleep
					// and also counts as a cancel, so a cancel is seen within about one tick.
					while (true) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							taskCanceled = true;
						} catch (Exception e) {
							logger.warn(e.toString(), e);
						}

						synchronized (canceled) {
							taskCanceled = taskCanceled || canceled[0];
						}
						synchronized (reqFinished) {
							requestEnded = reqFinished[0];
							fileWritten = reqFinished[1];
						}

						if (taskCanceled || requestEnded) {
							break;
						}
					}

					// When the request had already ended before the cancel was seen, the task
					// returns with no cancel, success or failure message at all.
					if (taskCanceled) {
						if (!requestEnded) {
							call.cancel();
							handler.sendMessage(handler.obtainMessage(FLAG_DOWNLOAD_CANCEL, chatMessage));
						}

						return;
					}

					// Reached only after the request ended. The file is unwritten after a network
					// failure, a non-success status, or a null result from writeToExternalStorage.
					boolean downloadFinished = fileWritten;
					if (!downloadFinished) {
						handler.sendMessage(handler.obtainMessage(FLAG_DOWNLOAD_FAILED, chatMessage));
						return;
					}
				}

				downloadSuccess(chatMessage, play);
			}
		});
	}

	/**
	 * Runs on the worker thread; the play flag decides whether the handler also queues the clip
	 * for playback.
	 */
	private void downloadSuccess(ChatMessage chatMessage, boolean play) {
		Message message = handler.obtainMessage();
		message.obj = chatMessage;

		if(play) {
			message.what = FLAG_DOWNLOAD_SUCCESS_PLAY;
		}
		else {
			message.what = FLAG_DOWNLOAD_SUCCESS;
		}

		handler.sendMessage(message);
	}
	
	public boolean isPlaying() {
		return recordClient.isPlaying();
	}
	
	public void pausePlay() {
		recordClient.stopPlay();
		// Puts the interrupted message back at the head, so continuePlay plays it again before any
		// clips queued behind it.
		PLAY_QUEUE.addFirst(playingChatMessage);
	}
	
	public void continuePlay() {
		handler.sendEmptyMessage(FLAG_PLAY_START);
	}
	
	/**
	 * Sets the flag the polling loop reads, interrupts the worker and discards queued clips. It
	 * also drops the callback, so messages already posted to the handler reach no listener.
	 */
	public void cancel() {
		synchronized (canceled) {
			canceled[0] = true;
		}
		recordClient.stopPlay();
		downloadService.shutdownNow();
		voiceMessageStatusCallback = null;
		PLAY_QUEUE.clear();
	}
	
	public void setVoiceMessageStatusCallback(VoiceMessageStatusCallback voiceMessageStatusCallback) {
		this.voiceMessageStatusCallback = voiceMessageStatusCallback;
	}
}
