package com.zenvatro.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Process;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;

/**
 * Main keeps one GroupAgent per process, so every test shares it: each starts and ends listening.
 * Needs the multicast route of the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.ShadowStackedMute.class)
public class MainTest
{
	private static final String LISTENING = "正在收听(点击切换)";
	private static final String TALKING = "正在广播(点击切换)请讲话";

	/**
	 * Holds every buffer handed to any AudioTrack, appended by the audio listener off the test
	 * thread; being copy-on-write, waitForPlayed can iterate it while new buffers arrive without a
	 * ConcurrentModificationException.
	 */
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	/**
	 * Counts how many upcoming microphone reads fail; a test thread sets it and the recording
	 * thread counts it down, hence volatile.
	 */
	private volatile int failingReads = 0;
	private ActivityController<Main> controller;
	private Main main;
	private Button button;

	@Before
	public void launch()
	{
		// A microphone at its real pace whose stream counts up: byte i is i % 251.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// Position in the counting stream; it advances only on successful reads, so failed
			// reads skip no values.
			private int next = 0;

			public int readInByteArray(byte[] b, int offset, int count, boolean isBlocking)
			{
				// Sleeping count/16 ms paces reads like 16-bit audio at 8000 samples a second: a
				// 320-byte read takes 20 ms.
				pause(count / 16);
				if (failingReads > 0)
				{
					failingReads--;
					// Returns before any byte is written, so both the buffer and next stay as they
					// were.
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
				for (int i = 0; i < count; i++)
					b[offset + i] = (byte) (next++ % 251);
				return count;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// setup runs the activity through create, start and resume, so the app is already
		// listening when each test body starts.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		button = main.findViewById(R.id.muteRecButton);
	}

	@After
	public void listen()
	{
		// Clicks only when the screen is talking, so a test that ends listening is not toggled
		// into talking.
		if (TALKING.equals(button.getText().toString()))
			button.performClick();
	}

	@Test
	public void launchShowsListeningButtonAndARowForEachAddress() throws Exception
	{
		assertEquals(LISTENING, button.getText().toString());

		// The rows of each interface are numbered from 0.
		List<String> expected = new ArrayList<String>();
		// Expected rows come from the same interfaces the app sees, skipping loopback; an
		// interface with one IPv6 and one IPv4 address gives rows 0 and 1.
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			int row = 0;
			for (InetAddress address : Collections.list(intf.getInetAddresses()))
				if (!address.isLoopbackAddress())
					expected.add(row++ + ". 本机IP(" + address.getHostAddress() + ")");
		}
		LinearLayout layout = main.findViewById(R.id.LinearLayout04);
		// The address list must be the second child of LinearLayout04, or this cast fails.
		ListView list = (ListView) layout.getChildAt(1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		assertEquals(expected, rows);
	}

	@Test
	public void clickTogglesBetweenTalkingAndListening() throws Exception
	{
		// Fetched before clicking so the mute state is read from the AudioManager the shared
		// talker state mutes through, not from this screen's.
		AudioManager am = talkerAudioManager();
		button.performClick();
		assertEquals(TALKING, button.getText().toString());
		// Talking shows red text, mutes music playback and opens the microphone; the second click
		// restores green text, playback and the microphone mute.
		assertEquals(Color.rgb(238, 0, 0), button.getCurrentTextColor());
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(am.isMicrophoneMute());

		button.performClick();
		assertEquals(LISTENING, button.getText().toString());
		assertEquals(Color.rgb(0, 136, 0), button.getCurrentTextColor());
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(am.isMicrophoneMute());
	}

	@Test
	public void aScreenRebuiltWhileTalkingStillUnmutesOnTheToggleBack() throws Exception
	{
		button.performClick();
		// recreate destroys and rebuilds the activity; the text still reads TALKING because the
		// talking state outlives the Main instance.
		main = controller.recreate().get();
		button = main.findViewById(R.id.muteRecButton);
		assertEquals(TALKING, button.getText().toString());

		button.performClick();
		// With stacked mutes, a second mute request from the rebuilt screen would leave the
		// counter above zero after one unmute, so false shows mutes and unmutes stayed balanced.
		assertFalse(talkerAudioManager().isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void talkingSendsTheMicrophoneToTheGroupInOrder() throws IOException
	{
		try (MulticastSocket group = joinGroup())
		{
			button.performClick();
			// The first datagram can start anywhere in the stream, so only its last byte seeds the
			// check: if it ends with 250, the next must start with 0.
			byte[] datagram = receive(group);
			int next = datagram[datagram.length - 1] & 0xff;
			for (int i = 0; i < 10; i++)
			{
				datagram = receive(group);
				// Each datagram must carry between 1 and 256 bytes.
				assertTrue(datagram.length > 0 && datagram.length <= 256);
				for (byte b : datagram)
					assertEquals((byte) (next = (next + 1) % 251), b);
			}
		}
	}

	@Test
	public void microphoneFailuresDoNotStopTheSending() throws IOException
	{
		// Set before the click so the first three reads after talking starts fail.
		failingReads = 3;
		try (MulticastSocket group = joinGroup())
		{
			button.performClick();
			// The first datagram holds the first successful read.
			assertEquals(0, receive(group)[0]);
			// Zero here shows all three failed reads were consumed and the sending went on to a
			// datagram after them.
			assertEquals(0, failingReads);
		}
	}

	@Test
	public void listeningPlaysWhatTheGroupSendsAndTalkingDoesNot() throws IOException
	{
		// A random 300-byte payload cannot be confused with anything else in played.
		byte[] sound = send(300);
		assertTrue(waitForPlayed(sound));

		button.performClick();
		// Gives the receiving side time to switch to talking before played is cleared.
		pause(100);
		played.clear();
		send(300);
		// Nothing may be played within half a second of a send made while talking.
		pause(500);
		assertTrue(played.isEmpty());
	}

	@Test
	public void datagramsLongerThan5KBArePlayedCut() throws IOException
	{
		byte[] sound = send(6000);
		// Sends 6000 bytes and expects a played buffer equal to the first 5 * 1024 = 5120 bytes.
		assertTrue(waitForPlayed(Arrays.copyOf(sound, 5 * 1024)));
	}

	@Test
	public void exitKillsTheProcess()
	{
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if ("关闭对讲机".equals(menu.getItem(i).getTitle().toString()))
				main.onOptionsItemSelected(menu.getItem(i));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * The shared TalkerState mutes through the AudioManager of the Main that created it, and
	 * Robolectric keeps a stream's mute in each AudioManager apart.
	 */
	private static AudioManager talkerAudioManager() throws Exception
	{
		Field state = Main.class.getDeclaredField("tstate");
		// this$0 holds the Main that the TalkerState instance in tstate belongs to.
		Field outer = state.getType().getDeclaredField("this$0");
		Field am = Main.class.getDeclaredField("am");
		state.setAccessible(true);
		outer.setAccessible(true);
		am.setAccessible(true);
		// Reads Main's static tstate, then the Main that TalkerState belongs to, then that Main's
		// am.
		return (AudioManager) am.get(outer.get(state.get(null)));
	}

	/** Mute requests of a stream stack up, as setStreamMute had them before Android 6.0. */
	@Implements(AudioManager.class)
	public static class ShadowStackedMute extends ShadowAudioManager
	{
		/**
		 * One counter per shadow, and so per AudioManager, shared by all stream types: mute, mute,
		 * unmute leaves 1 and the stream still muted.
		 */
		private int muteRequests = 0;

		@Implementation
		protected void setStreamMute(int streamType, boolean state)
		{
			// An unmute at zero stays at zero rather than going negative.
			muteRequests = state ? muteRequests + 1 : Math.max(0, muteRequests - 1);
		}

		@Implementation
		protected boolean isStreamMute(int streamType)
		{
			return muteRequests > 0;
		}
	}

	private static MulticastSocket joinGroup() throws IOException
	{
		MulticastSocket socket = new MulticastSocket(5858);
		socket.joinGroup(InetAddress.getByName("230.255.8.0"));
		// A receive with no datagram within 3000 ms throws SocketTimeoutException instead of
		// hanging the test.
		socket.setSoTimeout(3000);
		return socket;
	}

	private static byte[] receive(MulticastSocket socket) throws IOException
	{
		// 8192 bytes exceed the largest send here (6000), so datagrams are not cut on receipt;
		// copyOf trims to the real length.
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	/** Sends n random bytes to the group and returns them. */
	private static byte[] send(int n) throws IOException
	{
		byte[] b = new byte[n];
		new java.util.Random().nextBytes(b);
		try (MulticastSocket socket = new MulticastSocket())
		{
			// A TTL of 1 keeps the datagram on the local network segment.
			socket.setTimeToLive(1);
			socket.send(new DatagramPacket(b, n, InetAddress.getByName("230.255.8.0"), 5858));
		}
		return b;
	}

	private boolean waitForPlayed(byte[] sound)
	{
		// Checks up to 100 times, 20 ms apart, about 2 s in all; only an exact byte match counts.
		for (int i = 0; i < 100; i++, pause(20))
			for (byte[] buffer : played)
				if (Arrays.equals(sound, buffer))
					return true;
		return false;
	}

	private static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
