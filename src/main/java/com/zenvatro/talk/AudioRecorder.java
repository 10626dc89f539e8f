/*
 * Captures 16-bit mono PCM audio at 8000 Hz from the microphone: the constructor builds an
 * AudioRecord and starts it, read pulls raw bytes from it, getMinReadBuffer returns a new array of
 * the minimum buffer size, and free stops capture.
 */
package com.zenvatro.talk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorder
{

	private AudioRecord audiorec = null;
	private int minBufSize = 0;

	public AudioRecorder()
	{
		try
		{
			minBufSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			audiorec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					minBufSize);

			audiorec.startRecording();
		} catch (Exception e)
		{
			Log.e(AudioRecorder.class.getSimpleName(), e.getMessage(), e);
		}
	}

	public int read(byte[] b, int offset, int count) throws InterruptedException
	{
		// Returns the count of bytes copied into b, or a negative AudioRecord error code.
		return audiorec.read(b, offset, count);
	} 

	public byte[] getMinReadBuffer()
	{
		return new byte[minBufSize];
	}

	public void free()
	{
		try
		{
			audiorec.stop();
		} catch (Exception e)
		{
			Log.e(AudioRecorder.class.getSimpleName(), e.getMessage(), e);
		}
	}
}
