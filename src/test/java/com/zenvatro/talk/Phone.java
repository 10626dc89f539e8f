/*
 * Runs the app for manual use instead of asserting anything. The microphone reads at real-time
 * pace from the file named by mic, or gives silence. Every played buffer is appended to the file
 * named by speaker. It prints the button text and address rows, clicks into talking if talk is
 * true, and waits seconds seconds (10 by default). Then it selects the exit item and prints
 * whether the process was marked killed.
 */
package com.zenvatro.talk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app: the real Main on Robolectric, which is the phone here, with -Dmic=FILE as the
 * phone's microphone and -Dspeaker=FILE as its speaker (see the README). Surefire's default
 * includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
	/**
	 * Set once exit has killed the process; the recording thread reads it, hence volatile.
	 */
	private volatile boolean killed = false;

	@Test
	public void run() throws Exception
	{
		String mic = System.getProperty("mic");
		// Opened once for the whole run, so the file plays through once and then gives silence.
		final InputStream in = mic == null ? null : new FileInputStream(mic);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInByteArray(byte[] b, int offset, int count, boolean isBlocking)
			{
				int n = -1;
				try
				{
					n = in == null ? -1 : in.read(b, offset, count);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				// A read of zero or -1, or a failed one, becomes a full buffer of zeros, so the
				// app always gets count bytes.
				if (n <= 0)
				{
					// No file, or it has ended: silence.
					Arrays.fill(b, offset, offset + count, (byte) 0);
					n = count;
				}
				// 8000 samples of 2 bytes a second: n bytes take n/16 ms, as from a microphone. The
				// microphone of a killed process answers no more.
				try
				{
					Thread.sleep(n / 16);
					while (killed)
						Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
		String speaker = System.getProperty("speaker");
		if (speaker != null)
		{
			final OutputStream out = new FileOutputStream(speaker);
			// Each buffer is flushed at once, so the speaker file can be read while the app runs.
			ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
				try
				{
					out.write(data);
					out.flush();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			});
		}

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button button = main.findViewById(R.id.muteRecButton);
		System.out.println(button.getText());
		ListView list = (ListView) ((LinearLayout) main.findViewById(R.id.LinearLayout04)).getChildAt(1);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(list.getAdapter().getItem(i));

		// Boolean.getBoolean is true only for -Dtalk=true.
		if (Boolean.getBoolean("talk"))
		{
			button.performClick();
			System.out.println(button.getText());
		}
		// Integer.getInteger falls back to 10 when seconds is unset or not a number.
		Thread.sleep(Integer.getInteger("seconds", 10) * 1000L);

		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if ("关闭对讲机".equals(menu.getItem(i).getTitle().toString()))
				main.onOptionsItemSelected(menu.getItem(i));
		// Once this is true, the recording thread stays in the sleep loop on its next read.
		killed = ShadowProcess.wasKilled(Process.myPid());
		System.out.println(killed ? "killed" : "not killed");
	}
}
