package com.zenvatro.talk;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GroupAgent
{

	private InetAddress group = null;
	private int port = 5858;
	private MulticastSocket mSock = null;

	private ThreadPoolExecutor tpe = null;
	private ArrayBlockingQueue<byte[]> qRecv = null;

	private AudioPlayer audioPlayWorker = null;
	private AudioRecorder audioRecordWorker = null;
	private volatile boolean isTalking = false;

	public GroupAgent(WifiManager wm)
	{
		try
		{
			tpe = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(10));

			qRecv = new ArrayBlockingQueue<byte[]>(0x10);
			group = InetAddress.getByName("230.255.8.0");
			mSock = new MulticastSocket(port);

			mSock.setReuseAddress(true);
			mSock.setBroadcast(true);
			mSock.setLoopbackMode(false);
			// A TTL of 1 keeps datagrams on the local subnet, since routers do not forward them.
			mSock.setTimeToLive(1);
			mSock.joinGroup(group);

			// Android's Wi-Fi stack drops incoming multicast unless a multicast lock is held.
			WifiManager.MulticastLock lock = wm.createMulticastLock(GroupAgent.class
					.getSimpleName());
			lock.setReferenceCounted(true);
			lock.acquire();

			audioRecordWorker = new AudioRecorder();
			audioPlayWorker = new AudioPlayer();

			tpe.execute(new SinglePlexWorker());
			tpe.execute(new DataReceiver());

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void sendData(byte[] b) throws IOException
	{
		DatagramPacket packet = new DatagramPacket(b, b.length, group, port);
		mSock.send(packet);
	}

	public void setState(boolean isTalkState)
	{
		isTalking = isTalkState;
	}

	private class DataReceiver implements Runnable
	{
		@Override
		public void run()
		{
			byte[] data = new byte[5*1024];
			while (true)
			{
				try
				{
					DatagramPacket packet = new DatagramPacket(data, data.length, group, port);
					mSock.receive(packet);
					int n = packet.getLength();
					byte[] b = new byte[n];
					System.arraycopy(data, 0, b, 0, n);

					// drop the backlog when the queue is full
					if (!qRecv.offer(b))
					{
						// The datagram that failed to fit is discarded as well, so playback
						// restarts from the next one with an empty queue.
						qRecv.clear();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}

	}

	private class SinglePlexWorker implements Runnable
	{
		@Override
		public void run()
		{
			// 256 bytes is 128 16-bit samples, or 16 ms of audio at 8000 Hz, per datagram sent.
			byte[] b = new byte[256];
			
			while (true)
			{
				try
				{
					if (isTalking)
					{
						int n = audioRecordWorker.read(b, 0, b.length);
						byte[] bout = new byte[n];
						System.arraycopy(b, 0, bout, 0, n);
						sendData(bout);
					} else
					{
						// The 10 ms timeout lets a switch to talking take effect quickly even when
						// no audio arrives.
						byte[] bin = qRecv.poll(10, TimeUnit.MILLISECONDS);
						if (bin != null)
						{
							audioPlayWorker.write(bin, 0, bin.length);
						}
					}

				} catch (Exception ex)
				{
					ex.printStackTrace();
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
