package com.zenvatro.talk;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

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

		int addresses = 0;
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(intf.getInetAddresses()))
				if (!address.isLoopbackAddress())
					addresses++;
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.LinearLayout04);
		ListView list = (ListView) layout.getChildAt(1);
		assertEquals(addresses, list.getAdapter().getCount());
	}
}
