package com.qualeto.android.soundtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.ui.LoadCallback;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
}
