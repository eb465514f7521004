/*
 * Tests the com.fenlaro.fluidsynth Lua module on the host by loading a sound font and checking
 * what it renders into the WAV file named by the fluidsynth.audio.file property. Each test starts
 * a fresh host and quits the synth afterwards. peak measures loudness so that tests can tell sound
 * from silence.
 */
package com.fenlaro.fluidsynth;

import static org.junit.Assert.*;

import com.fenlaro.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FluidSynthTest
{
	/**
	 * A Lua string literal, already quoted for splicing into chunks.
	 */
	private static final String SF = "'/usr/share/sounds/sf2/TimGM6mb.sf2'";
	private final Path wav = Paths.get(System.getProperty("fluidsynth.audio.file"));
	private ExampleHost host;

	@Before
	public void setUp()
	{
		host = ExampleHost.start();
	}

	@After
	public void tearDown()
	{
		// Quits after each test so that the next test's init is not refused as a second init.
		lua("f.fluidQuit()");
	}

	private Object[] lua(String chunk)
	{
		// Each chunk gets f as a local, so values that must outlive one run are kept in globals
		// such as id.
		return host.run("local f = require 'com.fenlaro.fluidsynth' " + chunk);
	}

	// the loudest 16-bit sample of the WAV after its 44-byte header
	private int peak() throws Exception
	{
		byte[] b = Files.readAllBytes(wav);
		int max = 0;
		for (int i = 44; i + 1 < b.length; i += 2)
			max = Math.max(max, Math.abs((short) ((b[i] & 255) | (b[i + 1] << 8))));
		return max;
	}

	@Test
	public void loadsLibraries()
	{
		Object[] r = lua("return f.isAvailable, f.sdCard, f.tryLoadLibs(), type(f.fluidIsDone)");
		assertArrayEquals(new Object[] { true, r[1], true, "function" }, r);
		assertTrue(((String) r[1]).startsWith("/"));
	}

	@Test
	public void initOnceUntilQuitWithPositionalArguments() throws Exception
	{
		// A second init while the synth is running is refused with false.
		assertArrayEquals(new Object[] { true, false }, lua("return f.fluidInit(), f.fluidInit()"));
		// Positional arguments are accepted after a quit, and the first one is the sample rate.
		assertArrayEquals(new Object[] { true }, lua("f.fluidQuit() return f.fluidInit(22050, 512, false, false, 0.5, 64, 4)"));
		lua("f.fluidQuit()");
		byte[] b = Files.readAllBytes(wav);
		// Reads the sample rate from the WAV header at byte 24, little-endian: 22050 is 0x5622,
		// stored as 0x22, 0x56, 0.
		assertEquals(22050, (b[24] & 255) | (b[25] & 255) << 8 | (b[26] & 255) << 16);
	}

	@Test
	public void soundFontLoadListUnload()
	{
		// Loading before init fails with -1.
		assertArrayEquals(new Object[] { -1.0 }, lua("return f.fluidSfLoad(" + SF + ")"));
		Object[] r = lua("f.fluidInit() local id = f.fluidSfLoad(" + SF + ") local p = f.fluidGetListPrograms(id)"
				+ " return id, f.fluidSfLoad('/no/such.sf2'), #p, p[1], #f.fluidGetListPrograms(id + 9),"
				+ " f.fluidSfUnload(id), f.fluidSfUnload(id), #f.fluidGetListPrograms(id)");
		// Font ids are positive, and a missing file gives -1.
		assertTrue((Double) r[0] > 0);
		assertEquals(-1.0, r[1]);
		// A full bank lists at least 128 programs.
		assertTrue((Double) r[2] >= 128);
		// The first program is 0 and an unknown id lists none. The first unload gives 0 and the
		// second gives -1, and an unloaded font lists no programs.
		assertArrayEquals(new Object[] { 0.0, 0.0, 0.0, -1.0, 0.0 }, Arrays.copyOfRange(r, 3, 8));
	}

	@Test
	public void liveNotesSound() throws Exception
	{
		Object[] r = lua("f.fluidInit() f.fluidSfLoad(" + SF + ") return f.fluidProgramChange(0, 0),"
				+ " f.fluidControlChange(0, 7, 127), f.fluidPitchWheelSensitivity(0, 2), f.fluidPitchBend(0, 8192),"
				+ " f.fluidChannelPressure(0, 64), f.fluidNoteOn(0, 60, 127), f.fluidNoteOn(99, 60)");
		// Channel 99 is out of range, so its note is refused.
		assertArrayEquals(new Object[] { true, true, true, true, true, true, false }, r);
		// Gives the audio thread time to render the held note into the file.
		Thread.sleep(500);
		assertArrayEquals(new Object[] { true, true }, lua("return f.fluidNoteOff(0, 60), f.fluidSystemReset()"));
		lua("f.fluidQuit()");
		// Audible output shows up as a sample above 1000.
		assertTrue(peak() > 1000);
		// After quit, calls report false instead of failing.
		assertArrayEquals(new Object[] { false, false }, lua("return f.fluidNoteOn(0, 60), f.fluidSystemReset()"));
	}

	@Test
	public void playsMidiFiles() throws Exception
	{
		Object[] r = lua("f.fluidInit() f.fluidSfLoad(" + SF + ") id = f.fluidPlay('example/data/song.mid')"
				+ " return id, f.fluidIsDone(id), f.fluidPlay('example/data/cover.png'), f.fluidPlay('no.mid')");
		// Player ids start at 1. A new player is not yet done, and a non-MIDI file or a missing
		// file gives -1.
		assertTrue((Double) r[0] >= 1);
		assertArrayEquals(new Object[] { false, -1.0, -1.0 }, Arrays.copyOfRange(r, 1, 4));
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms, for up to 10 seconds, until the song ends.
		while (!(Boolean) lua("return f.fluidIsDone(id)")[0] && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(true, lua("return f.fluidIsDone(id)")[0]);
		// Stopping a playing id succeeds and marks it done, and stopping it again gives false.
		assertArrayEquals(new Object[] { true, true, false },
				lua("id = f.fluidPlay('example/data/song.mid') return f.fluidStop(id), f.fluidIsDone(id), f.fluidStop(id)"));
	}

	// A player freed or made while the audio thread rendered it crashed the JVM.
	@Test
	public void stopWhilePlayingSilencesAndKeepsTheProcessAlive() throws Exception
	{
		// Stops each of 500 players after a busy wait of 0 to 12 ms: i % 7 steps of 2 ms, so i = 6
		// waits 12 ms. The stops therefore land at varying points of the audio thread's work.
		lua("f.fluidInit() f.fluidSfLoad(" + SF + ", 1) for i = 1, 500 do local id = f.fluidPlay('example/data/song.mid')"
				+ " local t = os.clock() + i % 7 * 0.002 while os.clock() < t do end f.fluidStop(id) end"
				+ " id = f.fluidPlay('example/data/song.mid')");
		// The last player runs for about 150 ms before it is stopped.
		Thread.sleep(150);
		assertEquals(true, lua("return f.fluidStop(id)")[0]);
		Thread.sleep(300);
		lua("f.fluidQuit()");
		// The file's loudest sample stays under 1000.
		assertTrue(peak() < 1000);
	}

	@Test
	public void suspendReleasesAndResumeRecreatesTheAudioDevice() throws Exception
	{
		lua("f.fluidInit() f.fluidSfLoad(" + SF + ", 1) f.fluidSuspend()");
		// While the synth is suspended, the file must not grow.
		long size = Files.size(wav);
		Thread.sleep(300);
		assertEquals(size, Files.size(wav));
		assertEquals(true, lua("f.fluidResume() return f.fluidNoteOn(0, 64, 127)")[0]);
		Thread.sleep(500);
		// Suspend and resume after quit must not fail.
		lua("f.fluidQuit() f.fluidSuspend() f.fluidResume()");
		assertTrue(peak() > 1000);
	}
}
