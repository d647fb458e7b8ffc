package com.qualeto.android.soundtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.ui.LoadCallback;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Recording a voice message with a changed voice: microphone, effect thread (SoundTouch stand-in), AMR (encoder stand-in), the audition's playback. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void aVoiceRecordedWithAChangedVoiceIsConvertedToAmrAndPlayedBack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 3.0));
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInShorts;
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileCache keeps its root for the process, which may be an earlier test's removed folder.
		new File(VoicePaths.getVoiceDir()).mkdirs();
		VoicePlayer player = new VoicePlayer();
		// a changed voice: the effect thread's SoundTouch raises the pitch
		player.startAudition(VoiceAudition.TIANMEI);
		// some samples went through the effect (each batch leaves a sound chunk and an empty one)
		ChatTestSupport.waitFor(() -> player.processor.getEncodedChunks().size() >= 4);
		player.stopRecording(true);
		player.processor.join(30000);
		File voice = new File(player.getOutputPath());
		long pcmBytes = voice.length();
		assertTrue(pcmBytes >= 320);

		AmrConverter.convert(voice.getPath());

		byte[] amr = Files.readAllBytes(voice.toPath());
		assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
		assertTrue(amr.length > 6 && amr.length < pcmBytes);

		// the audition plays the recording back to its end
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 10));
		final List<String> heard = new ArrayList<String>();
		player.play(voice.getPath(), new LoadCallback() {
			public void onSuccess() {
				heard.add("stopped");
			}

			public void onFailure(Exception e) {
				heard.add("failed");
			}

			public void onFinish() {
				heard.add("finished");
			}
		});
		assertTrue(player.isPlaying());
		ChatTestSupport.waitFor(() -> !heard.isEmpty());
		assertEquals("[finished]", heard.toString());
		assertFalse(player.isPlaying());
	}

	@Test
	public void aVoiceThatCannotBeSavedIsReportedAsDiscarded() throws Exception {
		// the voice folder is gone, so the effect thread cannot write its file
		FileUtils.deleteDirectory(new File(VoicePaths.getVoiceDir()));
		final List<Integer> got = new ArrayList<Integer>();
		VoiceEffectThread thread = new VoiceEffectThread(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		}, new LinkedBlockingQueue<short[]>());
		thread.setOutputName("lost");
		thread.start();
		thread.finish(true);
		thread.join(10000);
		ChatTestSupport.waitFor(() -> !got.isEmpty());
		assertEquals("[" + Settings.MSG_FILE_SAVE_CANCEL + "]", got.toString());
	}

	@Test
	public void loudSpeechIsClippedNotTurnedOverByTheRecorders() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 30000 : -29000);
				}
				return sizeInShorts;
			}
		});
		Handler handler = new Handler(Looper.getMainLooper());
		LinkedBlockingQueue<short[]> newer = new LinkedBlockingQueue<short[]>();
		VoiceRecorder recorder = new VoiceRecorder(handler, newer);
		recorder.start();
		short[] samples = newer.poll(10, TimeUnit.SECONDS);
		recorder.requestStop();
		recorder.join(10000);
		assertEquals(32767, samples[0]);
		assertEquals(-32768, samples[1]);

		LinkedBlockingQueue<short[]> older = new LinkedBlockingQueue<short[]>();
		RecordThread thread = new RecordThread(handler, older);
		thread.start();
		samples = older.poll(10, TimeUnit.SECONDS);
		thread.stopRecording();
		thread.join(10000);
		assertEquals(32767, samples[0]);
		assertEquals(-32768, samples[1]);
	}

	@Test
	public void playingAnotherClipStopsTheFirst() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(
				source.toString().contains("long") ? 60000 : 300, 10));
		VoicePlayer player = new VoicePlayer();
		final List<String> heard = new ArrayList<String>();
		player.play("/sdcard/long.amr", new LoadCallback() {
			public void onSuccess() {
				heard.add("long stopped");
			}

			public void onFailure(Exception e) {
				heard.add("long failed");
			}

			public void onFinish() {
				heard.add("long finished");
			}
		});
		player.play("/sdcard/short.amr", new LoadCallback() {
			public void onSuccess() {
				heard.add("short stopped");
			}

			public void onFailure(Exception e) {
				heard.add("short failed");
			}

			public void onFinish() {
				heard.add("short finished");
			}
		});
		assertEquals("[long stopped]", heard.toString());
		ChatTestSupport.waitFor(() -> heard.size() > 1);
		assertEquals("[long stopped, short finished]", heard.toString());
		assertFalse(player.isPlaying());
	}

	@Test
	public void aClipThatCannotOpenIsReportedOnlyAsFailed() throws Exception {
		VoicePlayer player = new VoicePlayer();
		final List<String> heard = new ArrayList<String>();
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.amr"), new IOException("cannot open"));
		player.play("/sdcard/broken.amr", new LoadCallback() {
			public void onSuccess() {
				heard.add("broken stopped");
			}

			public void onFailure(Exception e) {
				heard.add("broken failed");
			}

			public void onFinish() {
				heard.add("broken finished");
			}
		});
		assertEquals("[broken failed]", heard.toString());
		assertFalse(player.isPlaying());
	}
}
