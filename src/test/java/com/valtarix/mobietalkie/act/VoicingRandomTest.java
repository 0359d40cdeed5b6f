/*
 * Runs VoicingActivity in random mode (voiceType 0) on an Arabic-locale configuration against the
 * in-process server, with a VoicePhone as the other party in the same channel. enterRandomChannel
 * installs a fake microphone, has the phone join language 7, connects ClientSession, builds the
 * screen and waits for its join and for the wait dialog to close; hangUp closes the phone, the
 * fake microphone and the session. Tests press the talk button with raw touch events and check
 * both ends: frames reaching the phone, the screen's talker text, flag and toasts, and decoded
 * audio passing through ClientSession.receivedPackets into WavePlayerService and the AudioTrack
 * shadow. For the whole class System.exit is refused through VoicePhone.refuseExit.
 */
package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.Robo;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.service.WavePlayerService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import ric.limpid.codec.g723;

/** The voice screen without login (voiceType 0, as the app starts for a new user): random channel, talk, listen (J9-J11, B5, B6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar")
public class VoicingRandomTest {
	/**
	 * The other phone, opened anew for each test.
	 */
	private VoicePhone phone;
	private VoicingActivity screen;

	@BeforeClass
	public static void guard() {
		// refuseExit saves the current security manager; allowExit puts it back after the last
		// test.
		VoicePhone.refuseExit();
	}

	@AfterClass
	public static void unguard() {
		VoicePhone.allowExit();
	}

	/** A stranger waits in the Arabic channel; the app on an Arabic-locale phone connects as WelcomeActivity does and opens the random room. */
	@Before
	public void enterRandomChannel() throws Exception {
		Robo.server();
		// the microphone: 30 ms of a 440 Hz tone per read, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int sample;

			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					// An interrupted read returns 0 bytes instead of throwing.
					return 0;
				}
				VoicePhone.tone(data, off, size, sample);
				// size bytes hold size/2 16-bit samples, so a 480-byte read moves sample on by 240
				// and the tone stays continuous across reads.
				sample += size / 2;
				return size;
			}
		});
		// Drops packets left by an earlier test so the playback checks count only this test's
		// audio.
		ClientSession.receivedPackets.clear();
		ClientSession.isListening = true;
		phone = new VoicePhone();
		// The phone joins first, so the app finds someone in the channel when it arrives.
		phone.joinRandom(7);
		assertTrue(ClientSession.connect(RuntimeEnvironment.getApplication()));
		screen = Robolectric.buildActivity(VoicingActivity.class, new Intent().putExtra("voiceType", 0)).setup().get();
		// The phone's own join already consumed one 88; this waits for another after the screen
		// opens.
		phone.expect(88);
		assertTrue("wait dialog still up", Robo.settle(() -> !screen.waitDialog.isShowing(), 3000));
	}

	@After
	public void hangUp() throws Exception {
		phone.close();
		ShadowAudioRecord.clearSource();
		ClientSession.disconnect(RuntimeEnvironment.getApplication());
	}

	@Test
	public void joinsTheChannelOfItsLanguageAndMovesWithTheLanguageList() throws Exception {
		assertEquals(screen.getString(R.string.voicing_notalk), VoicingActivity.talkerText.getText().toString());
		try (VoicePhone german = new VoicePhone()) {
			german.joinRandom(9);
			screen.findViewById(R.id.btn_language).performClick();
			// The language list is found by walking the dialog's view tree.
			ListView languages = listIn(screen.languageDialog.getWindow().getDecorView());
			assertNotNull(languages);
			languages.performItemClick(null, 9, 9);
			// The move sends 100 to the phone left behind and 88 to the one in channel 9.
			phone.expect(100);
			german.expect(88);
			assertEquals(screen.languageNames[9], ((Button) screen.findViewById(R.id.btn_language)).getText().toString());
			View talk = screen.findViewById(R.id.btn_talk);
			// Talking now reaches only the phone in the new channel: voice frames on press, 98 on
			// release.
			touch(talk, MotionEvent.ACTION_DOWN);
			german.expect(97);
			touch(talk, MotionEvent.ACTION_UP);
			german.expect(98);
		}
	}

	@Test
	public void holdingTheTalkButtonTakesTheFloorAndSendsTheMicrophone() throws Exception {
		View talk = screen.findViewById(R.id.btn_talk);
		touch(talk, MotionEvent.ACTION_DOWN);
		phone.expect(96);
		assertTrue(Robo.settle(() -> screen.getString(R.string.voicing_iamtalking).equals(VoicingActivity.talkerText.getText().toString()), 2000));
		byte[] voice = phone.expect(97);
		// 485 bytes: a 5-byte header and 480 bytes of codec data, decoded back to samples below.
		assertEquals(485, voice.length);
		float[] heard = new g723().Decode(Arrays.copyOfRange(voice, 5, 485));
		double sum = 0;
		for (float s : heard)
			sum += Math.abs(s);
		// The tone's amplitude is 8000, so a mean absolute sample above 1000 tells a tone from
		// silence.
		assertTrue("the phone hears silence", sum / heard.length > 1000);
		touch(talk, MotionEvent.ACTION_UP);
		phone.expect(98);
		// Releasing the button must end the recorder thread within 2 s.
		assertTrue(Robo.settle(() -> screen.recorderThread.finished, 2000));
		assertEquals(screen.getString(R.string.voicing_notalk), VoicingActivity.talkerText.getText().toString());
	}

	@Test
	public void hearsAnotherPhoneThroughTheCodecAndPlaysIt() throws Exception {
		View talk = screen.findViewById(R.id.btn_talk);
		// The country travels in the talk frame, and the screen shows the matching flag.
		phone.country = "BR";
		assertTrue(phone.talk());
		String talking = screen.getString(R.string.voicing_talking);
		// While another phone holds the floor the talk button is disabled.
		assertTrue(Robo.settle(() -> !talk.isEnabled() && VoicingActivity.talkerText.getText().toString().endsWith(talking), 3000));
		Bitmap flag = ((BitmapDrawable) screen.countryImage.getBackground()).getBitmap();
		assertTrue("not the BR flag", flag.sameAs(BitmapFactory.decodeStream(screen.getAssets().open("country/BR.png"))));
		// 45 frames of 240 samples is 10800 samples, 1.35 s at 8 kHz.
		phone.speak(45);
		Intent[] play = new Intent[1];
		assertTrue("playback not started", Robo.settle(() -> {
			// Started-service intents are consumed in order until the player's appears.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (i != null && WavePlayerService.class.getName().equals(i.getComponent().getClassName()))
				play[0] = i;
			return play[0] != null;
		}, 5000));
		assertEquals(1, play[0].getIntExtra("MSG", 0));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		// Iterates a copy because packets may still be arriving.
		for (Object pcm : new ArrayList<Object>(ClientSession.receivedPackets))
			decoded.write((byte[]) pcm);
		assertTrue("decoded silence", VoicePhone.level(decoded.toByteArray()) > 1000);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Captures everything written to the AudioTrack; synchronized because the player writes
		// from its own thread.
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			// Robolectric does not run started services on its own, so the test starts the player
			// with the captured intent.
			Robolectric.buildService(WavePlayerService.class, play[0]).create().startCommand(0, 1);
			assertTrue(Robo.settle(() -> ClientSession.isListening && ClientSession.receivedPackets.isEmpty(), 3000));
			synchronized (played) {
				// At least 21 packets of 480 bytes must have reached the speaker.
				assertTrue(played.size() >= 21 * 480);
			}
		} finally {
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}

		// The phone's release frame re-enables the talk button and restores the idle text.
		phone.send(VoicePhone.frame(98, 30, ""));
		assertTrue(Robo.settle(() -> talk.isEnabled()
				&& screen.getString(R.string.voicing_notalk).equals(VoicingActivity.talkerText.getText().toString()), 3000));
	}

	@Test
	public void playbackStartedTwicePlaysEachPacketOnceAndARestartWithoutIntentIsIgnored() throws Exception {
		ByteArrayOutputStream queued = new ByteArrayOutputStream();
		// 60 packets of 480 bytes, each filled with its index, so a packet played twice, skipped
		// or reordered breaks the byte comparison.
		for (int n = 0; n < 60; n++) {
			byte[] pcm = new byte[480];
			Arrays.fill(pcm, (byte) n);
			queued.write(pcm);
			ClientSession.receivedPackets.add(pcm);
		}
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
			try {
				// Slows each write so the two start commands overlap while the queue is still
				// being played.
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			ServiceController<WavePlayerService> player = Robolectric.buildService(WavePlayerService.class,
					new Intent().putExtra("MSG", 1)).create().startCommand(0, 1).startCommand(0, 2);
			assertTrue(Robo.settle(() -> ClientSession.isListening && ClientSession.receivedPackets.isEmpty(), 5000));
			// Grace time for any late duplicate write to show up before comparing.
			Thread.sleep(100);
			synchronized (played) {
				assertTrue(Arrays.equals(queued.toByteArray(), played.toByteArray()));
			}
			// A restart with a null intent must be ignored; the test passes as long as this call
			// does not throw.
			player.get().onStartCommand(null, 0, 3);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}

	@Test
	public void aMicrophoneThatFailsEndsTheRecordingWhileTheButtonIsHeld() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					return 0;
				}
				// Every read fails after the 30 ms pacing delay.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		View talk = screen.findViewById(R.id.btn_talk);
		touch(talk, MotionEvent.ACTION_DOWN);
		phone.expect(96);
		// Records whether recording ended while the button was still held; the assert comes after
		// the release so the phone's 98 is consumed first.
		boolean ended = Robo.settle(() -> screen.recorderThread != null && screen.recorderThread.finished, 2000);
		touch(talk, MotionEvent.ACTION_UP);
		phone.expect(98);
		assertTrue("recording went on after the read error", ended);
	}

	@Test
	public void theFloorIsRefusedWhenAnotherPhoneTookItFirst() throws Exception {
		View talk = screen.findViewById(R.id.btn_talk);
		touch(talk, MotionEvent.ACTION_DOWN);
		// The phone is granted the floor, so the app's press ends in the cannot-talk toast, the
		// default flag and no recorder thread.
		assertTrue(phone.talk());
		assertTrue(Robo.settle(() -> screen.getString(R.string.voicing_cannottalk).equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals(R.drawable.default_pirate, shadowOf(screen.countryImage.getBackground()).getCreatedFromResId());
		assertEquals(null, screen.recorderThread);
	}

	/** Frames that reach the app in pieces (a header cut short, a body in several reads) are put back together. */
	@Test
	public void entersAndSeesTheTalkerWhenTheServerFramesComeInPieces() throws Exception {
		ClientSession.disconnect(RuntimeEnvironment.getApplication());
		// Robo.trickle's port delivers the server's frames in pieces; serverPort is restored in
		// finally so later connections use 727.
		ClientSession.serverPort = Robo.trickle();
		try {
			assertTrue(ClientSession.connect(RuntimeEnvironment.getApplication()));
		} finally {
			ClientSession.serverPort = 727;
		}
		// A second screen on the piecewise connection must still join and see the talker.
		VoicingActivity cut = Robolectric.buildActivity(VoicingActivity.class, new Intent().putExtra("voiceType", 0)).setup().get();
		phone.expect(88);
		assertTrue("wait dialog still up", Robo.settle(() -> !cut.waitDialog.isShowing(), 5000));
		assertTrue(phone.talk());
		String talking = cut.getString(R.string.voicing_talking);
		assertTrue(Robo.settle(() -> VoicingActivity.talkerText.getText().toString().endsWith(talking), 3000));
	}

	private static void touch(View v, int action) {
		// One synthetic event at (10,10); down and up are sent separately because the button acts
		// on press and on release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/**
	 * Depth-first search that returns the first ListView found, or null.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
