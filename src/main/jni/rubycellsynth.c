/* rubycellsynth: the natives of com.fenlaro.midisynth.MidiSynthPlayer over libfluidsynth */
#include <jni.h>
#include <fluidsynth.h>

#define FN(name) Java_com_fenlaro_midisynth_MidiSynthPlayer_##name
#define MAX_PLAYERS 64

static fluid_settings_t *settings;
static fluid_synth_t *synth;
static fluid_audio_driver_t *adriver;
static fluid_player_t *players[MAX_PLAYERS]; /* player id = index + 1 */

/* A player runs on the audio driver's thread, so none is made or freed while the driver renders:
   the driver is deleted first and made again after, unless suspended. Gives whether it was running. */
static int pause_audio(void)
{
	if (!adriver)
		return 0;
	delete_fluid_audio_driver(adriver);
	adriver = NULL;
	return 1;
}

static void restart_audio(int paused)
{
	if (paused)
		adriver = new_fluid_audio_driver(settings, synth);
}

JNIEXPORT void JNICALL FN(fluidQuit)(JNIEnv *env, jclass cls)
{
	int i;
	pause_audio();
	for (i = 0; i < MAX_PLAYERS; i++)
		if (players[i])
			delete_fluid_player(players[i]);
	if (synth)
		delete_fluid_synth(synth);
	if (settings)
		delete_fluid_settings(settings);
	for (i = 0; i < MAX_PLAYERS; i++)
		players[i] = NULL;
	synth = NULL;
	settings = NULL;
}

JNIEXPORT jboolean JNICALL FN(fluidInit)(JNIEnv *env, jclass cls, jobject context, jint sampleRate,
	jint bufferSize, jboolean reverb, jboolean chorus, jfloat gain, jint polyphony, jint interp)
{
	jclass sys;
	jstring key, file;
	const char *name;

	if (synth)
		return JNI_FALSE;
	settings = new_fluid_settings();
	if (!settings)
		return JNI_FALSE;
	fluid_settings_setnum(settings, "synth.sample-rate", sampleRate);
	fluid_settings_setint(settings, "audio.period-size", bufferSize);
	fluid_settings_setint(settings, "synth.reverb.active", reverb);
	fluid_settings_setint(settings, "synth.chorus.active", chorus);
	fluid_settings_setnum(settings, "synth.gain", gain);
	fluid_settings_setint(settings, "synth.polyphony", polyphony);
	fluid_settings_setstr(settings, "audio.driver", "file");

	sys = (*env)->FindClass(env, "java/lang/System");
	key = (*env)->NewStringUTF(env, "fluidsynth.audio.file");
	file = (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;"), key);
	name = file ? (*env)->GetStringUTFChars(env, file, NULL) : "fluidsynth.wav";
	fluid_settings_setstr(settings, "audio.file.name", name);
	if (file)
		(*env)->ReleaseStringUTFChars(env, file, name);

	synth = new_fluid_synth(settings);
	if (synth)
	{
		fluid_synth_set_interp_method(synth, -1, interp);
		adriver = new_fluid_audio_driver(settings, synth);
	}
	if (!adriver)
	{
		FN(fluidQuit)(env, cls);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(fluidSfLoad)(JNIEnv *env, jclass cls, jstring path, jint resetPresets)
{
	const char *p;
	int id;

	if (!synth || !path)
		return -1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	id = fluid_synth_sfload(synth, p, resetPresets);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return id;
}

JNIEXPORT jint JNICALL FN(fluidSfUnload)(JNIEnv *env, jclass cls, jint sfId, jint resetPresets)
{
	return synth ? fluid_synth_sfunload(synth, sfId, resetPresets) : FLUID_FAILED;
}

JNIEXPORT jintArray JNICALL FN(fluidGetListPrograms)(JNIEnv *env, jclass cls, jint sfId)
{
	fluid_sfont_t *sf = synth ? fluid_synth_get_sfont_by_id(synth, sfId) : NULL;
	fluid_preset_t *preset;
	jintArray list;
	jint i = 0, num;

	if (!sf)
		return NULL;
	fluid_sfont_iteration_start(sf);
	while (fluid_sfont_iteration_next(sf))
		i++;
	list = (*env)->NewIntArray(env, i);
	fluid_sfont_iteration_start(sf);
	for (i = 0; (preset = fluid_sfont_iteration_next(sf)); i++)
	{
		num = fluid_preset_get_num(preset);
		(*env)->SetIntArrayRegion(env, list, i, 1, &num);
	}
	return list;
}

#define OK(call) (synth && (call) == FLUID_OK)

JNIEXPORT jboolean JNICALL FN(fluidSystemReset)(JNIEnv *env, jclass cls)
{
	return OK(fluid_synth_system_reset(synth));
}

JNIEXPORT jboolean JNICALL FN(fluidNoteOn)(JNIEnv *env, jclass cls, jint chan, jint key, jint vel)
{
	return OK(fluid_synth_noteon(synth, chan, key, vel));
}

JNIEXPORT jboolean JNICALL FN(fluidNoteOff)(JNIEnv *env, jclass cls, jint chan, jint key)
{
	return OK(fluid_synth_noteoff(synth, chan, key));
}

JNIEXPORT jboolean JNICALL FN(fluidControlChange)(JNIEnv *env, jclass cls, jint chan, jint num, jint val)
{
	return OK(fluid_synth_cc(synth, chan, num, val));
}

JNIEXPORT jboolean JNICALL FN(fluidPitchBend)(JNIEnv *env, jclass cls, jint chan, jint val)
{
	return OK(fluid_synth_pitch_bend(synth, chan, val));
}

JNIEXPORT jboolean JNICALL FN(fluidPitchWheelSensitivity)(JNIEnv *env, jclass cls, jint chan, jint val)
{
	return OK(fluid_synth_pitch_wheel_sens(synth, chan, val));
}

JNIEXPORT jboolean JNICALL FN(fluidProgramChange)(JNIEnv *env, jclass cls, jint chan, jint prog)
{
	return OK(fluid_synth_program_change(synth, chan, prog));
}

JNIEXPORT jboolean JNICALL FN(fluidChannelPressure)(JNIEnv *env, jclass cls, jint chan, jint val)
{
	return OK(fluid_synth_channel_pressure(synth, chan, val));
}

JNIEXPORT jint JNICALL FN(fluidPlay)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p;
	int i, ok, paused;

	if (!synth || !path)
		return -1;
	/* a free slot, or one whose player has finished */
	for (i = 0; i < MAX_PLAYERS && players[i] && fluid_player_get_status(players[i]) != FLUID_PLAYER_DONE; i++)
		;
	if (i == MAX_PLAYERS)
		return -1;
	paused = pause_audio();
	if (players[i])
		delete_fluid_player(players[i]);
	players[i] = new_fluid_player(synth);
	p = (*env)->GetStringUTFChars(env, path, NULL);
	ok = players[i] && fluid_is_midifile(p) && fluid_player_add(players[i], p) == FLUID_OK
		&& fluid_player_play(players[i]) == FLUID_OK;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!ok)
	{
		if (players[i])
			delete_fluid_player(players[i]);
		players[i] = NULL;
	}
	restart_audio(paused);
	return ok ? i + 1 : -1;
}

static fluid_player_t *player(jint id)
{
	return id >= 1 && id <= MAX_PLAYERS ? players[id - 1] : NULL;
}

JNIEXPORT jboolean JNICALL FN(fluidIsDone)(JNIEnv *env, jclass cls, jint id)
{
	return !player(id) || fluid_player_get_status(player(id)) == FLUID_PLAYER_DONE;
}

JNIEXPORT jboolean JNICALL FN(fluidStop)(JNIEnv *env, jclass cls, jint id)
{
	int paused;

	if (!player(id))
		return JNI_FALSE;
	paused = pause_audio();
	delete_fluid_player(player(id));
	players[id - 1] = NULL;
	fluid_synth_all_sounds_off(synth, -1);
	restart_audio(paused);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(fluidSuspend)(JNIEnv *env, jclass cls)
{
	pause_audio();
}

JNIEXPORT void JNICALL FN(fluidResume)(JNIEnv *env, jclass cls)
{
	restart_audio(synth && !adriver);
}
