package com.zenvatro.talk;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void launchShowsListeningButtonAndARowForEachAddress() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		Button button = (Button) main.findViewById(R.id.muteRecButton);
		assertEquals("正在收听(点击切换)", button.getText().toString());

		// The rows of each interface are numbered from 0.
		List<String> expected = new ArrayList<String>();
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			int row = 0;
			for (InetAddress address : Collections.list(intf.getInetAddresses()))
				if (!address.isLoopbackAddress())
					expected.add(row++ + ". 本机IP(" + address.getHostAddress() + ")");
		}
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.LinearLayout04);
		ListView list = (ListView) layout.getChildAt(1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		assertEquals(expected, rows);
	}
}
