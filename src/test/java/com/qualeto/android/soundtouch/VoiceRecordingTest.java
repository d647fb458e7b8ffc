package com.qualeto.android.soundtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/** Recording a voice message: microphone, effect thread (SoundTouch stand-in), then AMR (encoder stand-in). */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void aRecordedVoiceIsSavedAndConvertedToAmr() throws Exception {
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
		player.startAudition(VoiceAudition.DEFAULT);
		Thread.sleep(300);
		player.stopRecording(true);
		player.processor.join(5000);
		File voice = new File(player.getOutputPath());
		long pcmBytes = voice.length();
		assertTrue(pcmBytes >= 320);

		AmrConverter.convert(voice.getPath());

		byte[] amr = Files.readAllBytes(voice.toPath());
		assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
		assertTrue(amr.length > 6 && amr.length < pcmBytes);
	}
}
