/*
 * Press-and-hold button that records a voice note. On touch down it checks permissions and the
 * listener, shows a guide dialog, prepares the AudioRecorder with itself as info listener, and
 * starts recording. A background thread reads the amplitude every 100 ms and signals a main-looper
 * handler, which updates the volume images and the elapsed mm:ss time. Sliding left past a
 * threshold marks the take as cancelled. Lifting the finger, a cancelled gesture or the recorder's
 * max-duration event calls stopRecording, which discards cancelled or under-one-second takes and
 * otherwise passes the file path to the RecordListener. The state field is shared between the UI
 * thread and the poll thread.
 */
package es.fenralio.schoolmates.audio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.base.PermissionActivity;

public class RecordButton extends ImageButton implements MediaRecorder.OnInfoListener
{
	/**
	 * Bound to the main looper so the poll thread can trigger view updates through messages,
	 * without touching views itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler volumeHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			// Maps the last polled amplitude to one of six volume images. Exactly 600, 1000, 2500,
			// 5000 or 8500 falls in the band that starts at that value.
			if (amplitude < 600)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_0);
				volumeRight.setImageResource(R.drawable.volume_right_0);
			}
			else if (amplitude >= 600 && amplitude < 1000)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_1);
				volumeRight.setImageResource(R.drawable.volume_right_1);
			}
			else if (amplitude >= 1000 && amplitude < 2500)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_2);
				volumeRight.setImageResource(R.drawable.volume_right_2);
			}
			else if (amplitude >= 2500 && amplitude < 5000)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_3);
				volumeRight.setImageResource(R.drawable.volume_right_3);
			}
			else if (amplitude >= 5000 && amplitude < 8500)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_4);
				volumeRight.setImageResource(R.drawable.volume_right_4);
			}
			else if (amplitude >= 8500)
			{
				volumeLeft.setImageResource(R.drawable.volume_left_5);
				volumeRight.setImageResource(R.drawable.volume_right_5);
			}

			// Actualizar tiempo grabado
			long time = System.currentTimeMillis() - startTime;
			long fullMinuteSeconds = 0;
			long seconds = ((time / 1000) % 60);
			fullMinuteSeconds = ((time / 1000) - seconds);
			long minutes = fullMinuteSeconds / 60;

			// Asegurarse que SIEMPRE sean 2 digitos
			String secondsStr = String.valueOf(seconds);
			if (seconds < 10)
			{
				secondsStr = "0" + secondsStr;
			}
			String minutesStr = String.valueOf(minutes);
			if (minutes < 10)
			{
				minutesStr = "0" + minutesStr;
			}
			timeText.setText(minutesStr + ":" + secondsStr);
		}
	};

	private Context context;

	private AudioRecorder audioRecord;

	private Thread recordThread;

	/** Listener para el resultado de una grabacion de audio **/
	private RecordListener recordListener;

	/** 0 - free, 1 - recording **/
	private int state = 0;

	/** Momento en el que inicia la grabacion de audio **/
	private long startTime = 0;

	/** Dialogo de grabacion **/
	private Dialog dialog;

	private double amplitude = 0;

	private ImageView volumeLeft;
	private ImageView volumeRight;
	private TextView guideText;
	private TextView timeText;

	/** Coordenadas X e Y donde se produce el onTouch down **/
	private float downX;
	private float downY;

	/** Indica que no se envie la nota de audio **/
	private boolean cancelled = false;

	public interface RecordListener
	{
		/**
		 * Llamado cuando se entrega el archivo de audio del mensaje
		 *
		 * @param inputPath
		 */
		public void onRecorded(String inputPath);

		/**
		 * Llamado antes de inicializar la grabacion de audio
		 *
		 * @return True para proceder con intento de grabacion de audio
		 */
		public boolean canRecord();
	}

	public void setAudioRecord(AudioRecorder audioRecord)
	{
		this.audioRecord = audioRecord;
	}

	public void setRecordListener(RecordListener listener)
	{
		recordListener = listener;
	}

	public boolean isRecording()
	{
		return state == 1;
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.context = context;
	}

	public RecordButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
	}

	public RecordButton(Context context)
	{
		super(context);

		this.context = context;
	}

	/**
	 * Loops while state is 1. stopRecording sets state to 0 and interrupts the sleep, and the loop
	 * then ends on its next check.
	 */
	private Runnable amplitudePoller = new Runnable()
	{
		@Override
		public void run()
		{
			while (state == 1)
			{
				try
				{
					Thread.sleep(100);
					amplitude = audioRecord.getMaxAmplitude();
					volumeHandler.sendEmptyMessage(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds the dialog and its views once, on first use. Code 0 resets the volume images and then
	 * falls through to show the slide hint of code 2. Code 1 shows the lift-finger hint.
	 */
	private void showGuide(int code)
	{
		if (dialog == null)
		{
			View v = LayoutInflater.from(context).inflate(R.layout.dialog_record, null, false);
			volumeLeft = (ImageView) v.findViewById(R.id.imgVolumeLeft);
			volumeRight = (ImageView) v.findViewById(R.id.imgVolumeRight);
			guideText = (TextView) v.findViewById(R.id.txtGuide);
			timeText = (TextView) v.findViewById(R.id.txtTime);

			dialog = new AlertDialog.Builder(context).setView(v).setCancelable(false).create();
		}

		switch (code)
		{
			case 0:
			{
				volumeLeft.setImageResource(R.drawable.volume_left_0);
				volumeRight.setImageResource(R.drawable.volume_right_0);
			}
			case 2:
				guideText.setText(R.string.audio_discard_slide);
				break;
			case 1:
				guideText.setText(R.string.audio_discard_lift_finger);
				break;
		}

		dialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// If the permissions are missing or the listener refuses, nothing starts, but the
				// event is still consumed by the return true below.
				if (!PermissionActivity.ensurePermissions(getContext()) ||
						recordListener == null || !recordListener.canRecord())
					// Permiso de grabacion obligatorio
					break;

				if (state != 1)
				{
					downY = event.getY();
					downX = event.getX();

					// Iniciar la grabacion de audio
					if (audioRecord != null)
					{
						showGuide(0);

						// Must run before start(): it creates and configures the recorder and the
						// output file for this take.
						audioRecord.setInfoListener(this);
						// Set before the poll thread starts, so its while loop runs.
						state = 1;
						audioRecord.start();

						startTime = System.currentTimeMillis();

						recordThread = new Thread(amplitudePoller);
						recordThread.start();
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				stopRecording(false);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (state == 1)
				{
					event.getY();
					float moveX = event.getX();
					// The gap between 100 and 120 px keeps the previous choice. For example, a
					// drift of 110 px leaves cancelled as it was.
					if (downX - moveX > 120)
					{
						cancelled = true;
						showGuide(1);
					}

					if (downX - moveX < 100)
					{
						cancelled = false;
						showGuide(2);
					}
				}
				break;
			}
		}

		return true;
	}

	/**
	 * timedout is true when the max duration is reached. In that case the take is kept even if the
	 * slide-to-cancel flag is set.
	 */
	private void stopRecording(boolean timedout)
	{
		if (state != 1)
			// No esta grabando audio
			return;

		state = 0;
		if (dialog.isShowing())
			dialog.dismiss();

		audioRecord.stop();
		// Wakes the poller from its sleep so it sees state 0 and exits.
		recordThread.interrupt();

		amplitude = 0;

		if (cancelled && !timedout)
		{
			audioRecord.release();
		}
		else if (System.currentTimeMillis() - startTime < 1000)
		{
			AppUtils.showToast(context, R.string.audio_record_too_short);
			audioRecord.release();
		}
		else if (recordListener != null)
		{
			recordListener.onRecorded(audioRecord.getOutputPath());
		}

		cancelled = false;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		// Only the max-duration event is handled; it stops the recording as a timeout.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
			stopRecording(true);
	}
}
