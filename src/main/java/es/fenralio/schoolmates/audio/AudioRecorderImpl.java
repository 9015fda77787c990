package es.fenralio.schoolmates.audio;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Implementacion de la interfaz que permite la grabacion de audio en el dispositivo
 * mediante el uso de la clase {@code android.media.MediaRecorder}
 *
 *
 */
public final class AudioRecorderImpl implements AudioRecorder
{
	/** Grabador de audio **/
	private MediaRecorder recorder;

	/** Ruta absoluta del archivo de audio **/
	private String filePath;

	/** Indica si la grabacion de audio esta activa **/
	private boolean recording = false;

	@Override
	public void setInfoListener(MediaRecorder.OnInfoListener listener)
	{
		// Each call picks a new file and builds a fresh MediaRecorder, so it must run before every
		// start().
		filePath = AudioUtils.createAudioFilePath();
		File outputFile = new File(filePath);

		if (!outputFile.exists())
		{
			try
			{
				outputFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		recorder = new MediaRecorder();
		recorder.setOutputFile(filePath);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioEncodingBitRate(64000);
		// setMaxDuration takes milliseconds; reaching the limit fires the info listener.
		recorder.setMaxDuration(AudioUtils.maxDuration * 1000);
		if (listener != null)
			recorder.setOnInfoListener(listener);
	}

	@Override
	public void start()
	{
		// Repeated start calls while recording are ignored.
		if (recording == true)
			return;


		try
		{
			recorder.prepare();
			recorder.start();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}

		recording = true;
	}

	@Override
	public void stop()
	{
		if (recording == false)
		{
			return;
		}

		try
		{
			// MediaRecorder.stop throws if no valid audio was captured, such as after a very short
			// take. That exception is ignored.
			recorder.stop();
		}
		catch (Exception e)
		{
			// Do nothing
		}
		// Each take builds its own recorder in setInfoListener, so this one is freed here.
		recorder.release();

		recording = false;
	}

	@Override
	public void release()
	{
		File file = new File(filePath);
		if (file.exists())
		{
			// The discarded take is removed at once.
			file.delete();
		}
	}

	@Override
	public double getMaxAmplitude()
	{
		try
		{
			// Reports 0 when idle or when the recorder throws.
			if (recording == true && recorder != null)
			{
				return recorder.getMaxAmplitude();
			}
		}
		catch (RuntimeException e) {
			// Do nothing
		}

		return 0;
	}

	@Override
	public String getOutputPath()
	{
		return filePath;
	}
}
