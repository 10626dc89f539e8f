/*
 * Plays 16-bit mono PCM audio at 8000 Hz: the constructor builds a streaming AudioTrack and starts
 * it, write pushes raw bytes into it, and free stops it.
 */
package com.zenvatro.talk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer
{

	private AudioTrack atrack = null;
	private int minBufSize = 0;
	
	public AudioPlayer()
	{
		try
		{
			minBufSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// The track buffer is the platform's minimum for this format, so little audio is held
			// back before it is heard.
			atrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufSize,
					AudioTrack.MODE_STREAM);

			atrack.play();
		} catch (Exception e)
		{
			Log.e(AudioPlayer.class.getSimpleName(), e.getMessage(), e);
		}
	}
	
	public void write(byte[] b, int offset, int count) throws InterruptedException
	{
		atrack.write(b, offset, count);
	}
	
	public void free()
	{
		try
		{
			atrack.stop();
		} catch (Exception e)
		{
			Log.e(AudioPlayer.class.getSimpleName(), e.getMessage(), e);
		}
	}
}
