/*
 * Shows the push-to-talk screen: a portrait layout listing this device's non-loopback IP addresses
 * and one button that switches between talking and listening. The GroupAgent and TalkerState live
 * in static fields, so they are built once per process and reused whenever onCreate runs again.
 * TalkerState holds the talk flag and applies it to the music stream mute, the microphone mute,
 * the button's look and the agent's mode in one step. The exit menu item kills the process.
 */
package com.zenvatro.talk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class Main extends Activity
{

	private WifiManager wm = null;
	private AudioManager am = null;
	/**
	 * Static so that recreating the activity does not open a second socket, recorder, player and
	 * pair of worker threads.
	 */
	private static GroupAgent ga = null;
	private static TalkerState tstate = null;

	private static final int MENU_EXIT_ID = Menu.FIRST + 2;

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
		boolean res = super.onCreateOptionsMenu(aMenu);

		aMenu.add(0, MENU_EXIT_ID, 0, "关闭对讲机");
		return res;
	}

	/*
	 * 各Item被单击后执行的动作
	 */
	public boolean onOptionsItemSelected(MenuItem aMenuItem)
	{
		switch (aMenuItem.getItemId())
		{
		case MENU_EXIT_ID:
			// Ending the process is what stops GroupAgent's worker loops, which have no exit of
			// their own.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(aMenuItem);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// The agent must exist first, because TalkerState's constructor calls updateState, which
		// calls ga.setState.
		if (ga == null)
			ga = new GroupAgent(wm);
		if (tstate == null)
			tstate = new TalkerState();
		// Runs before setContentView, when the button cannot be found yet, so only the mutes and
		// the agent mode are applied here.
		tstate.updateState();
		setContentView(R.layout.main);

		LinearLayout main = this.findViewById(R.id.LinearLayout04);
		main.setBackgroundColor(Color.BLUE);

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1,
				getLocalIpAddress()));
		main.addView(listView);

		final Button btn = this.findViewById(R.id.muteRecButton);
		setButtonPressedState(btn, tstate.isTalkState);
		btn.setOnClickListener(new Button.OnClickListener()
		{

			public void onClick(View button)
			{
				tstate.toggle();
				setButtonPressedState((Button) button, tstate.isTalkState);
			}

		});
		tstate.updateState();
	}

	private void setButtonPressedState(Button btn, boolean istalking)
	{
		btn.setPressed(istalking);

		// Both modes share the shadow and background; only the text colour, red for talking or
		// green for listening, and the label differ.
		if (istalking)
		{
			btn.setShadowLayer(0.3f, 1f, 1f, Color.DKGRAY);
			btn.setBackgroundColor(Color.rgb(238, 238, 238));
			btn.setTextColor(Color.rgb(238, 0, 0));
			btn.setText("正在广播(点击切换)请讲话");
		} else
		{
			btn.setShadowLayer(0.3f, 1f, 1f, Color.DKGRAY);
			btn.setBackgroundColor(Color.rgb(238, 238, 238));
			btn.setTextColor(Color.rgb(0, 136, 0));
			btn.setText("正在收听(点击切换)");
		}
	}

	private class TalkerState
	{

		private boolean isTalkState = false;
		// setStreamMute requests stack up, so a screen rebuilt while talking mutes no more.
		private boolean isMusicMuted = false;

		public TalkerState()
		{
			isTalkState = false;
			updateState();
		}

		public void updateState()
		{
			// Unmuting is sent every time the state is applied while listening; muting is sent
			// only when this object has not already muted the stream.
			if (!isTalkState || !isMusicMuted)
				am.setStreamMute(AudioManager.STREAM_MUSIC, isTalkState);
			isMusicMuted = isTalkState;
			am.setMicrophoneMute(!isTalkState);

			Button btn = Main.this.findViewById(R.id.muteRecButton);
			if (btn != null)
			{
				setButtonPressedState(btn, isTalkState);
			}

			ga.setState(isTalkState);
		}

		public void toggle()
		{
			isTalkState = !isTalkState;
			updateState();
		}
	}

	private ArrayList<String> getLocalIpAddress()
	{
		ArrayList<String> ips = new ArrayList<String>();
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				// Numbering restarts at 0 for each interface, so two interfaces with one address
				// each both yield a row starting with 0.
				int addressIndex = 0;
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						ips.add(addressIndex++ + ". 本机IP("
								+ inetAddress.getHostAddress().toString() + ")");
					}
				}
			}
		} catch (SocketException ex)
		{
			ex.printStackTrace();
		}

		return ips;
	}

}
