package com.fenlaro.fluidsynth;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * Picks the OpenSL output sample rate and buffer size in frames by API level. The values are fixed
 * once an instance is built.
 */
public abstract class BasicOpenSLParams
{
	/**
	 * Gets the optimal parameters for OpenSL (sample rate and buffer size in
	 * frames) based on the version of the OS on which the app
	 * is running, using the system settings.
	 */
	public static BasicOpenSLParams getParams( Context context )
	{
		// The AudioManager output properties exist only from API 17, so older levels use fixed
		// values.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			return new JellyBeanMR1OpenSLParams( context );
		}
		else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN )
		{
			return new JellyBeanOpenSLParams();
		}
		else
		{
			return new OpenSLParams();
		}
	}

	/**
	 * Gets the optimal sample rate for a given device (may be
	 * obtained from system settings)
	 */
	public abstract int getSampleRate();

	/**
	 * Gets the optimal buffer size for a given device (may be
	 * obtained from system settings)
	 */
	public abstract int getBufferSize();

	// JellyBean MR1 and following - use framesPerBlock and sampleRate reported
	// by the platform
	private static final class JellyBeanMR1OpenSLParams extends
				BasicOpenSLParams
	{
		private int sampleRate;
		private int bufferSize;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public JellyBeanMR1OpenSLParams( Context context )
		{
			AudioManager am = ( AudioManager ) context
						.getSystemService( Context.AUDIO_SERVICE );
			try
			{
				// getProperty returns text that may be null. parseInt throws NumberFormatException
				// on null or non-numeric text, which falls through to the defaults below.
				sampleRate = Integer
							.parseInt( am
										.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ) );
				bufferSize = Integer
							.parseInt( am
										.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ) );
			}
			catch ( NumberFormatException e )
			{
				// The fallback matches the pre-Jelly Bean values, 44100 Hz and 64 frames.
				sampleRate = 44100;
				bufferSize = 64;
			}
		}

		public final int getSampleRate()
		{
			return sampleRate;
		}

		public final int getBufferSize()
		{
			return bufferSize;
		}
	}

	// JellyBean: use hardcoded 44100 as the sample rate; a larger buffer on the Galaxy Nexus, otherwise 64
	private static final class JellyBeanOpenSLParams extends BasicOpenSLParams
	{
		private int sampleRate;
		private int bufferSize;

		private JellyBeanOpenSLParams()
		{
			sampleRate = 44100;
			try
			{
				// The model must match exactly; every other device gets 64 frames.
				boolean propreitaryHeadphoneLib = Build.MODEL.equals( "Galaxy Nexus" );
				bufferSize = propreitaryHeadphoneLib ? 384 : 64;
			}
			catch ( Exception e )
			{
				bufferSize = 64;
			}
		}

		public final int getSampleRate()
		{
			return sampleRate;
		}

		public final int getBufferSize()
		{
			return bufferSize;
		}
	}

	// Pre-JellyBean - use hardcoded 44100 / 64
	private static final class OpenSLParams extends BasicOpenSLParams
	{
		public final int getSampleRate()
		{
			return 44100;
		}

		public final int getBufferSize()
		{
			return 64;
		}
	}
}
