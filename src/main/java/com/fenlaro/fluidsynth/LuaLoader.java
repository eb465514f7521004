/*
 * Binds a native synthesizer, reached through MidiSynthPlayer, to Lua as a module of MIDI and
 * playback functions. invoke loads the two native libraries, registers the wrappers and adds the
 * sdCard and isAvailable fields to the module table. Most wrappers read optional stack arguments,
 * put defaults in place of missing ones and pass the native result straight back. The isInit flag
 * links fluidInit, fluidSfLoad and fluidQuit: init succeeds once until quit clears the flag, and
 * sound fonts load only while it is set. The internal helpers either call native code directly or,
 * when USING_UI_THREAD is set, post the call to the activity handler and report a fixed success
 * value.
 */
package com.fenlaro.fluidsynth;

import android.content.Context;
import android.os.Environment;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeProvider;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.fenlaro.midisynth.MidiSynthPlayer;

public class LuaLoader implements JavaFunction
{

	/**
	 * When true, init, sound-font loading and playback run later on the activity's handler and
	 * their native results are discarded; as set here it is false, so those calls run on the
	 * caller's thread.
	 */
	private static boolean USING_UI_THREAD = false;

	private Context mContext;
	private CoronaRuntime mRuntime;
	/**
	 * Set only by a successful fluidInit, and cleared by fluidQuit and by each call of invoke.
	 */
	private boolean isInit = false;

	/**
	 * Catches Error because a missing or unlinkable library raises UnsatisfiedLinkError, not an
	 * Exception. If fluidsynth fails to load, rubycellsynth is not attempted and false is
	 * returned. Repeated calls are harmless, so tryLoadLibs can retry.
	 */
	private final boolean internalLoadLibs()
	{
		boolean isAvailable = false;
		try
		{
			System.loadLibrary( "fluidsynth" );
			System.loadLibrary( "rubycellsynth" );
			isAvailable = true;
		}
		catch ( Error ex )
		{
			ex.printStackTrace();
		}
		return isAvailable;
	}

	@Override
	public int invoke( LuaState L )
	{
		// Reloading the module forgets any earlier initialization, so fluidInit must be called
		// again.
		isInit = false;
		boolean isAvailable = internalLoadLibs();
		mRuntime = CoronaRuntimeProvider.getRuntimeByLuaState( L );
		mContext = CoronaEnvironment.getApplicationContext( );
		// Register the Lua interface

		NamedJavaFunction[] funs = {
					new TryLoadLibsWrapper(),
					new InitWrapper(),
					new PlayWrapper(),
					new LoadSoundFontWrapper(),
					new UnloadSoundFontWrapper(),
					new StopWrapper(),
					new IsDoneWrapper(),
					new NoteOnWrapper(),
					new NoteOffWrapper(),
					new ControlChangeWrapper(),
					new ChannelPressureWrapper(),
					new PitchBendWrapper(),
					new PitchWheelSensitivityWrapper(),
					new ProgramChangeWrapper(),
					new SystemResetWrapper(),
					new SuspendWrapper(),
					new ResumeWrapper(),
					new QuitWrapper(),
					new GetListProgramsWrapper() };
		L.register( L.toString( 1 ), funs );

		// The fields go onto the module table that register left on top; restoring top afterward
		// leaves that table as the single returned value.
		int top = L.getTop( );

		// set constants
		L.pushString( Environment.getExternalStorageDirectory( ).getAbsolutePath( ) );
		L.setField( -2, "sdCard" );

		// isAvailable records whether both native libraries loaded at require time; tryLoadLibs
		// checks again later.
		L.pushBoolean( isAvailable );
		L.setField( -2, "isAvailable" );

		L.setTop( top );

		return 1;
	}

	private boolean internalInit( final int sampleRate,
								final int bufferSize,
								final boolean enableReverb,
								final boolean enableChorus,
								final float synthGain,
								final int polyNum,
								final int interp )
	{
		boolean result = false;
		// On the posted path, true only means the init was queued, and the native result is
		// discarded.
		if ( USING_UI_THREAD )
		{
			CoronaEnvironment.getCoronaActivity( ).getHandler( ).post( new Runnable()
			{
				public void run()
				{
					MidiSynthPlayer.fluidInit( mContext, sampleRate, bufferSize, enableReverb, enableChorus, synthGain, polyNum, interp );
				}
			} );
			result = true;
		}
		else
		{
			result = MidiSynthPlayer.fluidInit( mContext, sampleRate, bufferSize, enableReverb, enableChorus, synthGain, polyNum, interp );
		}
		return result;
	}

	private int internalLoadSoundFont( final String soundFontPath,
								final int resetPresets )
	{
		int result = -1;
		if ( USING_UI_THREAD )
		{
			CoronaEnvironment.getCoronaActivity( ).getHandler( ).post( new Runnable()
			{
				public void run()
				{
					MidiSynthPlayer.fluidSfLoad( soundFontPath, resetPresets );
				}
			} );
			// A queued load reports 1 instead of a sound-font id.
			result = 1;
		}
		else
		{
			result = MidiSynthPlayer.fluidSfLoad( soundFontPath, resetPresets );
		}
		return result;
	}

	private int internalPlayFile( final String filePath )
	{
		int result = -1;
		if ( USING_UI_THREAD )
		{
			CoronaEnvironment.getCoronaActivity( ).getHandler( ).post( new Runnable()
			{
				public void run()
				{
					MidiSynthPlayer.fluidPlay( filePath );
				}
			} );
			// Queued playback reports 1 instead of a player id.
			result = 1;
		}
		else
		{
			result = MidiSynthPlayer.fluidPlay( filePath );
		}
		return result;
	}

	private class ChannelPressureWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidChannelPressure";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Missing or non-numeric arguments stay -1 and are passed to the native call as they
			// are.
			int channel = -1;
			int val = -1;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				val = luaState.toInteger( 2 );
			}
			boolean result = MidiSynthPlayer.fluidChannelPressure( channel, val );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class ControlChangeWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidControlChange";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Arguments are positional (channel, controller number, value), and any that are
			// missing or non-numeric stay -1.
			int channel = -1;
			int num = -1;
			int val = -1;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				num = luaState.toInteger( 2 );
			}
			if ( luaState.isNumber( 3 ) )
			{
				val = luaState.toInteger( 3 );
			}
			boolean result = MidiSynthPlayer.fluidControlChange( channel, num, val );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class GetListProgramsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidGetListPrograms";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int sfontId = -1;
			if ( luaState.isNumber( 1 ) )
			{
				sfontId = luaState.toInteger( 1 );
			}
			// The table is pushed before any check, so a non-positive id or a null list returns an
			// empty table; otherwise a list [0, 5] becomes {0, 5} at Lua indices 1 and 2.
			luaState.newTable( );
			if ( sfontId > 0 )
			{
				int[] list = MidiSynthPlayer.fluidGetListPrograms( sfontId );
				if ( list != null )
				{
					for ( int i = 0; i < list.length; i++ )
					{
						luaState.pushInteger( list[i] );
						luaState.rawSet( -2, i + 1 );
					}
				}
				return 1;
			}
			return 1;
		}
	}

	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidInit";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// A second fluidInit without fluidQuit returns false and leaves the running
			// synthesizer as it was.
			if ( isInit )
			{
				luaState.pushBoolean( false );
			}
			else
			{
				// Defaults come from the device's OpenSL settings and can be overridden by the
				// optional Lua arguments below.
				BasicOpenSLParams slp = BasicOpenSLParams.getParams( CoronaEnvironment.getApplicationContext( ) );
				int sampleRate = slp.getSampleRate( );
				int bufferSize = slp.getBufferSize( );
				boolean enableReverb = true;
				boolean enableChorus = true;
				float synthGain = 1.0f;
				int polyNum = 128;
				int interp = 1;

				// idx moves only past arguments of the expected type, so leading values may be
				// left out. fluidInit(48000, true) sets sampleRate 48000 and reverb true.
				// fluidInit(true, false) keeps the device rate and buffer and sets reverb true and
				// chorus false. bufferSize is read only right after a sample rate.
				int idx = 1;
				if ( luaState.isNumber( idx ) )
				{
					sampleRate = luaState.toInteger( idx++ );
					if ( luaState.isNumber( idx ) )
					{
						bufferSize = luaState.toInteger( idx++ );
					}
				}
				if ( luaState.isBoolean( idx ) )
				{
					enableReverb = luaState.toBoolean( idx++ );
				}
				if ( luaState.isBoolean( idx ) )
				{
					enableChorus = luaState.toBoolean( idx++ );
				}
				// After the booleans, numbers fill gain, polyphony and interpolation in that
				// order, so a lone trailing number is taken as the gain.
				if ( luaState.isNumber( idx ) )
				{
					synthGain = ( float ) luaState.toNumber( idx++ );
				}
				if ( luaState.isNumber( idx ) )
				{
					polyNum = luaState.toInteger( idx++ );
				}
				if ( luaState.isNumber( idx ) )
				{
					interp = luaState.toInteger( idx++ );
				}
				// isInit takes the init result, so a failed init can be retried.
				isInit = internalInit( sampleRate, bufferSize, enableReverb, enableChorus, synthGain, polyNum, interp );
				luaState.pushBoolean( isInit );
			}
			return 1;

		}
	}

	private class IsDoneWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidIsDone";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int playerId = -1;
			if ( luaState.isNumber( 1 ) )
			{
				playerId = luaState.toInteger( 1 );
			}
			// A player id of 0 is answered false without calling native code, and a missing id is
			// passed as -1.
			if ( playerId != 0 )
			{
				boolean result = MidiSynthPlayer.fluidIsDone( playerId );
				luaState.pushBoolean( result );
			}
			else
			{
				luaState.pushBoolean( false );
			}
			return 1;
		}
	}

	private class LoadSoundFontWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidSfLoad";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Loading returns -1 until fluidInit has succeeded, and a non-string path is passed on
			// as null.
			if ( isInit )
			{
				String soundFontsPath = null;
				if ( luaState.isString( 1 ) )
				{
					soundFontsPath = luaState.toString( 1 );
				}
				int resetPresets = 0;
				if ( luaState.isNumber( 2 ) )
				{
					resetPresets = luaState.toInteger( 2 );
				}
				int ret = internalLoadSoundFont( soundFontsPath, resetPresets );
				luaState.pushInteger( ret );
			}
			else
			{
				luaState.pushInteger( -1 );
			}
			return 1;
		}
	}

	private class NoteOffWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidNoteOff";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// A missing channel or key defaults to 0 here, unlike the -1 defaults of the
			// controller wrappers.
			int channel = 0;
			int key = 0;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				key = luaState.toInteger( 2 );
			}
			boolean result = MidiSynthPlayer.fluidNoteOff( channel, key );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class NoteOnWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidNoteOn";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int channel = 0;
			int key = 0;
			int velocity = 64;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				key = luaState.toInteger( 2 );
			}
			if ( luaState.isNumber( 3 ) )
			{
				velocity = luaState.toInteger( 3 );
			}
			boolean result = MidiSynthPlayer.fluidNoteOn( channel, key, velocity );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class PitchBendWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidPitchBend";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int channel = -1;
			int val = -1;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				val = luaState.toInteger( 2 );
			}
			boolean result = MidiSynthPlayer.fluidPitchBend( channel, val );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class PitchWheelSensitivityWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidPitchWheelSensitivity";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int channel = -1;
			int val = -1;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				val = luaState.toInteger( 2 );
			}
			boolean result = MidiSynthPlayer.fluidPitchWheelSensitivity( channel, val );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class PlayWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidPlay";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Playback does not check isInit, and a non-string path returns -1 without calling
			// native code.
			if ( luaState.isString( 1 ) )
			{
				String filePath = luaState.toString( 1 );
				int playerId = internalPlayFile( filePath );
				luaState.pushInteger( playerId );
			}
			else
			{
				luaState.pushInteger( -1 );
			}
			return 1;
		}
	}

	private class ProgramChangeWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidProgramChange";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// A missing channel or program number stays -1, and the native result is returned as a
			// boolean.
			int channel = -1;
			int pro = -1;

			if ( luaState.isNumber( 1 ) )
			{
				channel = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				pro = luaState.toInteger( 2 );
			}
			boolean result = MidiSynthPlayer.fluidProgramChange( channel, pro );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class QuitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidQuit";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Clearing isInit lets the next fluidInit run again.
			MidiSynthPlayer.fluidQuit( );
			isInit = false;
			return 0;
		}
	}

	private class ResumeWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidResume";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			MidiSynthPlayer.fluidResume( );
			return 0;
		}
	}

	private class StopWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidStop";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			int playerId = -1;
			if ( luaState.isNumber( 1 ) )
			{
				playerId = luaState.toInteger( 1 );
			}
			// As with fluidIsDone, id 0 gives false without a native call.
			if ( playerId != 0 )
			{
				boolean result = MidiSynthPlayer.fluidStop( playerId );
				luaState.pushBoolean( result );
			}
			else
			{
				luaState.pushBoolean( false );
			}
			return 1;
		}
	}

	private class SuspendWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidSuspend";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Suspend and resume call native code directly even when USING_UI_THREAD is set, and
			// return nothing to Lua.
			MidiSynthPlayer.fluidSuspend( );
			return 0;
		}
	}

	private class SystemResetWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidSystemReset";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			boolean result = MidiSynthPlayer.fluidSystemReset( );
			luaState.pushBoolean( result );
			return 1;
		}
	}

	private class TryLoadLibsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "tryLoadLibs";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Retries loading both libraries so Lua can check again after a failed require-time
			// load; the module's isAvailable field is not updated.
			boolean isAvailable = internalLoadLibs();
			luaState.pushBoolean( isAvailable );
			return 1;
		}
	}

	private class UnloadSoundFontWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fluidSfUnload";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			// Unlike fluidSfLoad, unloading does not check isInit; a missing id is passed as -1
			// and resetPresets defaults to 0.
			int sfontsId = -1;
			int resetPresets = 0;
			if ( luaState.isNumber( 1 ) )
			{
				sfontsId = luaState.toInteger( 1 );
			}
			if ( luaState.isNumber( 2 ) )
			{
				resetPresets = luaState.toInteger( 2 );
			}
			int result = MidiSynthPlayer.fluidSfUnload( sfontsId, resetPresets );
			luaState.pushInteger( result );
			return 1;
		}
	}

}
