/*
 * Exposes a Lua library that forwards calls from a Corona app to a FirebaseController. When Lua
 * calls require(), invoke creates the controller, initialises analytics and registers a table of
 * named functions. Each wrapper reads its arguments from the Lua stack and calls the controller.
 * Asynchronous wrappers first store the Lua listener function as a registry reference. When the
 * controller answers through a FirebaseCallbackManager override, createTask queues a runtime task;
 * that task builds an event table named after the Lua function, fills it (mostly through Listener
 * helpers), dispatches it to the stored listener once and then deletes the reference.
 */
package plugin.firebase;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.firebase.database.DataSnapshot;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

/**
 * Implements the Lua interface for the Firebase Plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Log tag shared by every log call in this class, including the nested wrappers.
	 */
	private static final String TAG = "Firebase";
    private static final String EVENT_NAME = "pluginlibraryevent";
    /**
     * Registry reference released by onExiting; -1 marks that no reference is held.
     */
    private int fListener = -1;
    /**
     * Static, so it is shared by all instances, and each require() call replaces it with a
     * dispatcher bound to the calling Lua state.
     */
    static CoronaRuntimeTaskDispatcher fDispatcher;

    /**
     * Set in invoke before the wrappers are registered, so no wrapper can run while it is still
     * null. The wrappers read this field each time they are called, so they always use the latest
     * controller.
     */
    FirebaseController mFirebaseController;
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Bound to the Lua state that require() was called from.
		fDispatcher = new CoronaRuntimeTaskDispatcher( L );
        // A fresh controller is made on every require(), and it replaces any earlier one for all
        // registered wrappers.
        mFirebaseController = new FirebaseController();
		// Get the currently running CoronaActivity.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Analytics init below needs a live activity, so the check comes first; the thrown
		// exception leaves require() without registering any library functions.
		if(null == activity)
		{
			throw new IllegalArgumentException("Activity cannot be null.");
		}

		// Init analytic
		mFirebaseController.analyticsInit(activity);

		// Declare the Lua library's functions in a table.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new LogEventWrapper(),
				new LoginGoogleWrapper(),
				new GetInfoWrapper(),
				new AuthFirebaseWithFacebookWrapper(),
				new AuthFirebaseAnonymouslyWrapper(),
				new LinkAnonymousWithFacebookWrapper(),
				new SignOutGoogleWrapper(),
				new SignOutFirebaseWrapper(),
				new UploadMidiFileWrapper(),
				new UpdateScoreWrapper(),
				new GetURLByPathWrapper(),
				new GetURLBySongIdWrapper(),
				new GetAllSongPathWrapper(),
				new UpdateExpWrapper(),
				new UpdateRubyWrapper(),
				new GetLinkSoundfontWrapper(),
				new GetFriendInfoWrapper(),
				new GetSongListWrapper(),
				new AddSongToUserWrapper(),
				new GetSongRecordsWrapper(),
				new LinkGoogleWithFacebookWrapper(),
				new GetCategoryListWrapper(),
				new GetTopHitListWrapper(),
				new PutDeviceIdWrapper(),
				new GetLastUserForDeviceWrapper(),
				new LogEventSelectContentWrapper(),
				new LogEventSpendMoneyWrapper(),
				new LogEventTutorialBeginWrapper(),
				new LogEventTutorialCompleteWrapper(),
				new SetUserPropertyWrapper()
		};

		// Register this plugin into Lua with the following library name.
		String libName = L.toString( 1 );
		// require() passes the module name as argument 1. register creates a table of that name
		// that holds each wrapper under its getName() string and leaves the table on the stack,
		// which is the single value the return below hands back.
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * This callback and the next three do no work; the plugin only acts when the runtime exits.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{

	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{

	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{

	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{

	}

	/**
	 * Runs as the Lua state shuts down, so the reference held in fListener is released while that
	 * state is still reachable.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Reset so the field again reads as holding no reference.
		fListener = -1;

	}

	/**
	 * Log in google.
	 */
	@SuppressWarnings("unused")
	private class LoginGoogleWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			// Lua scripts call this as <libName>.loginGoogle(options, listener).
			return "loginGoogle";
		}

		/**
		 * This method is called when the Lua function is called.
		 * @param L Reference to the Lua state that the Lua function was called from.
		 * @return Returns an integer value indicating the number of values that the Lua function
		 *         returned back to the caller.
		 */
		@Override
		public int invoke(final LuaState L) {
			// Unlike most wrappers here, the argument types are not checked first: argument 1 is
			// read as a table and argument 2 as the listener.
			Log.i(TAG, "invoke: loginGoogle");
			// The Lua table is converted to a Java Hashtable now, on the Lua thread, because the
			// Lua stack must not be read later from the UI thread.
			final Hashtable p = CoronaLua.toHashtable(L,1);
			// newRef pops the listener into the Lua registry so it outlives this call. The integer
			// key is the only handle to it, and the task below uses the key to call and then
			// delete the listener.
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
			CoronaActivity activity= CoronaEnvironment.getCoronaActivity();
			// The controller's Google login is started on the Android UI thread. This call returns
			// to Lua at once, and the result arrives later through the listener.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The activity is looked up again here, on the UI thread, at the moment the
					// login actually starts.
					mFirebaseController.loginGoogle(p, CoronaEnvironment.getCoronaActivity(), new FirebaseCallbackManager() {
						@Override
						public void loginCallback(final boolean successSignIn, final boolean successAuthFirebase, final DataSnapshot userSnapshot) {
							// The controller may answer on any thread, so the result is handed to
							// createTask, which runs the Lua work on the Corona runtime thread.
							createTask(L, new TaskCallback() {
								@Override
								public void callback(CoronaRuntime runtime) {
									// The runtime's own Lua state is used inside the task rather
									// than the L captured in invoke, because the task runs later
									// on the runtime thread.
									final LuaState L = runtime.getLuaState();
									try {
										// newEvent pushes an event table whose name field is the
										// Lua function name, so one listener can tell apart
										// results from different calls.
										CoronaLua.newEvent(L, "loginGoogle");
										// The first flag is the negation of successSignIn. For
										// example, a failed Google sign-in (false) is pushed as
										// true, while the Firebase result is pushed unchanged.
										Listener.pushSignInInfoToLua(L, !successSignIn, successAuthFirebase, userSnapshot);
										Log.d(TAG, "loginGoogle: dispatch event to lua " + luaFunctionReferenceKey);
										// Calls the registered listener with the event table as
										// its only argument; 0 means no return values are kept.
										CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
										// Each listener is called once, then its registry slot is
										// freed.
										CoronaLua.deleteRef(L, luaFunctionReferenceKey);
									} catch (Exception e) {
										Log.d(TAG, "loginGoogle: catch an exception");
										e.printStackTrace();
									}
								}
							});

						}
					});
				}
			});
			// No values are returned synchronously; the result is delivered only through the
			// listener.
			return 0;
		}
	}

	/**
	 * Lets Lua run analytics init again with the current activity; any arguments passed are
	 * ignored.
	 */
	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke( LuaState L )
		{
			// The same initialisation that require() performs, repeated against whatever activity
			// is current at call time.
			mFirebaseController.analyticsInit(CoronaEnvironment.getCoronaActivity());

			return 0;
		}
	}


	/**
	 * Forwards a custom analytics event built from positional Lua arguments, with a default used
	 * for each optional field that is missing.
	 */
	@SuppressWarnings("unused")
	private class LogEventWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "logEvent";
		}

		/**
		 * This method is called when the Lua function is called.
		 * @param L Reference to the Lua state that the Lua function was called from.
		 * @return Returns an integer value indicating the number of values that the Lua function
		 *         returned back to the caller.
		 */
		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: logEvent");
			// Argument 1 is the event name and is not type-checked.
			String event_name = L.toString(1);
			String event_category = "default_category";
			String event_action = "default_action";
			String event_label = "default_label";
			Double event_value = 1.0;
			// Each optional argument replaces its default only when Lua reports the matching type.
			// For example, logEvent("tap", nil, "open") sends category "default_category", action
			// "open", label "default_label" and value 1.0.
			if(L.isString(2)) event_category = L.toString(2);
			// Lua's isString is also true for numbers, so a numeric action such as 3 is accepted
			// and sent as its string form.
			if(L.isString(3)) event_action = L.toString(3);
			if(L.isString(4)) event_label = L.toString(4);
			// isNumber is also true for numeric strings, so "5" is taken as 5.0; any other value
			// keeps the default 1.0.
			if(L.isNumber(5)) event_value = L.toNumber(5);

			// Synchronous: there is no listener, and nothing is returned to Lua.
			mFirebaseController.analyticsLogEvent(event_name, event_category, event_action, event_label, event_value);

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetInfoWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getUserInfoById(id, listener), where the id is a string.
			return "getUserInfoById";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getUserInfoById");

			// Work happens only for the (string, function) form. On any other form
			// checkStringArgType logs an error and the call returns silently, so no listener ever
			// fires.
			if(checkStringArgType(L)){
				String p = L.toString(1);
				// The listener reference is taken only after validation, so invalid calls leave no
				// registry entry behind.
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
				// Unlike loginGoogle, this request is started directly on the calling Lua thread;
				// only the reply is moved back through createTask.
				mFirebaseController.getUserInfoById(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object userInfo) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "getUserInfoById");
									// The Listener helper adds the user data to the event table
									// sitting on top of the stack.
									Listener.pushAllUserInfoToLua(L, userInfo);
									Log.d(TAG, "getInfo: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class AuthFirebaseWithFacebookWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as authFirebaseWithFacebook(optionsTable, listener).
			return "authFirebaseWithFacebook";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: authFirebaseWithFacebook");
			// checkTableArgType requires a table at 1 and a function at 2; otherwise the call does
			// nothing and returns no values.
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.authFirebaseWithFacebook(CoronaEnvironment.getCoronaActivity(), p, new FirebaseCallbackManager() {
					@Override
					public void authFirebaseCallback(final boolean isSuccess, final DataSnapshot userSnapshot) {

						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "authFirebaseWithFacebook");
									// isSuccess is pushed as-is, unlike the negated flag in the
									// login wrappers.
									Listener.pushAuthFirebaseInfoToLua(L, isSuccess, userSnapshot);
									Log.d(TAG, "authFirebaseWithFacebook: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "authFirebaseWithFacebook: catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class AuthFirebaseAnonymouslyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as authFirebaseAnonymously(listener); it takes no options table.
			return "authFirebaseAnonymously";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: authFirebaseAnonymously");
			// Argument 1 is the listener itself and is not type-checked.
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			CoronaActivity activity= CoronaEnvironment.getCoronaActivity();
			// Like loginGoogle, the controller call is made on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFirebaseController.authFirebaseAnonymously(CoronaEnvironment.getCoronaActivity(), new FirebaseCallbackManager() {
						@Override
						public void authFirebaseCallback(final boolean successAuthFirebase) {
							createTask(L, new TaskCallback() {
								@Override
								public void callback(CoronaRuntime runtime) {
									final LuaState L = runtime.getLuaState();
									try {
										CoronaLua.newEvent(L, "authFirebaseAnonymously");
										// No user snapshot is available from this callback, so
										// null is passed in its place.
										Listener.pushAuthFirebaseInfoToLua(L, successAuthFirebase, null);
										CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
										CoronaLua.deleteRef(L,luaFunctionReferenceKey);
									} catch (Exception e) {
										Log.d(TAG, "authFirebaseAnonymously: catch an exception");
										e.printStackTrace();
									}
								}
							});

						}
					});
				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LinkAnonymousWithFacebookWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as linkAnonymousWithFacebook(optionsTable, listener), following the same
			// table-then-function rule as authFirebaseWithFacebook.
			return "linkAnonymousWithFacebook";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: linkAnonymousWithFacebook");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				// Unlike authFirebaseWithFacebook, the options come before the activity in this
				// call.
				mFirebaseController.linkAnonymousWithFacebook(p, CoronaEnvironment.getCoronaActivity(), new FirebaseCallbackManager() {
					@Override
					public void authFirebaseCallback(boolean isSuccess, DataSnapshot userSnapshot) {

						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "linkAnonymousWithFacebook");
									// The event carries the same fields as
									// authFirebaseWithFacebook, so Lua can handle both results
									// with the same code.
									Listener.pushAuthFirebaseInfoToLua(L, isSuccess, userSnapshot);
									Log.d(TAG, "linkAnonymousWithFacebook: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "linkAnonymousWithFacebook: catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LinkGoogleWithFacebookWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as linkGoogleWithFacebook(optionsTable, listener).
			return "linkGoogleWithFacebook";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: linkGoogleWithFacebook");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				// The callback reports the Google login and the Firebase auth separately, in the
				// same shape as loginGoogle.
				mFirebaseController.linkGoogleWithFacebook(CoronaEnvironment.getCoronaActivity(), p, new FirebaseCallbackManager() {
					@Override
					public void loginCallback(final boolean loginGoogleSuccess, final boolean authFirebaseSuccess, final DataSnapshot userSnapshot) {

						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "linkGoogleWithFacebook");
									// As in loginGoogle, the first flag is negated. Null is pushed
									// in place of the snapshot, so the user data this callback
									// receives is not forwarded to Lua.
									Listener.pushSignInInfoToLua(L, !loginGoogleSuccess, authFirebaseSuccess, null);
									Log.d(TAG, "linkGoogleWithFacebook: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "linkGoogleWithFacebook: catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SignOutGoogleWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// The Lua name (logoutGoogle) differs from the class name; scripts must use this
			// string.
			return "logoutGoogle";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: logoutGoogle");

			// Fire-and-forget: no listener, no result, and any arguments are ignored.
			mFirebaseController.signOutGoogle();

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SignOutFirebaseWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Lua-facing name for signing out of Firebase; like logoutGoogle, it takes no
			// listener.
			return "logoutFirebase";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: logoutFirebase");

			// Synchronous call with no result passed back to Lua.
			mFirebaseController.signOutFirebase();

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class UploadMidiFileWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as uploadToFirebase(table, listener), with no type check on either argument.
			return "uploadToFirebase";
		}

		@Override
		public int invoke(final LuaState L) {

			// The table is converted up front, so later changes to the Lua table do not affect the
			// upload request.
			final Hashtable p = CoronaLua.toHashtable(L,1);
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

			mFirebaseController.uploadToFirebase(p, new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final Object isSuccess) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "uploadToFirebase");
								// The Object result is cast to Boolean. A non-Boolean value throws
								// inside the try, and the catch below then logs it, so the
								// listener is not called.
								L.pushBoolean((Boolean) isSuccess);
								// setField stores the boolean just pushed into the event table,
								// which now sits at -2, under the key isSuccess, and pops the
								// boolean.
								L.setField(-2, "isSuccess");

								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);

							} catch (Exception e) {
								Log.d(TAG, "uploadToFirebase: catch an exception");
								e.printStackTrace();
							}
						}
					});
				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetURLByPathWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getFileURLByPath(pathString, listener).
			return "getFileURLByPath";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getFileURLByPath");
			// checkType matches the exact Lua type, so a number passed as the path fails here even
			// though L.toString could convert it.
			if(checkStringArgType(L)){
				String p = L.toString(1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
				mFirebaseController.getFileURLByPath(p, new FirebaseCallbackManager() {
					@Override
					public void stringCallback(final String url) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "getFileURLByPath");
									// The URL string from the controller goes into the event
									// through the same helper used by the other URL-returning
									// wrappers.
									Listener.pushFileURLToLua(L, url);

									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);

								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetURLBySongIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getFileURLBySongId(table, listener); the whole table is passed to the
			// controller, which decides which entries it reads.
			return "getFileURLBySongId";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getFileURLBySongId");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.getFileURLBySongId(p, new FirebaseCallbackManager() {
					@Override
					public void stringCallback(final String url) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "getFileURLBySongId");
									// Logs the URL before it is pushed, which helps match a
									// Lua-side result to the controller's reply.
									Log.d(TAG, "call back getFileURLBySongId " + url);

									Listener.pushFileURLToLua(L, url);
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);

								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetAllSongPathWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getAllSongPath(listener); argument 1 is the listener and is not
			// type-checked.
			return "getAllSongPath";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getAllSongPath");
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			mFirebaseController.getAllSongPath(new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final DataSnapshot songKeySnapshot) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getAllSongPath");
								Log.d(TAG, "getAllSongPath: callback to lua");
								// The snapshot is turned into Lua values by the Listener helper,
								// inside the runtime task, where Lua access is allowed.
								Listener.pushAllSongPathToLua(L, songKeySnapshot);

								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);

							} catch (Exception e) {
								Log.d(TAG, "catch an exception");
								e.printStackTrace();
							}
						}
					});


				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class UpdateExpWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as updateExp(table, listener); the event reports the value the controller
			// passes back as lastExp.
			return "updateExp";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: updateExp");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.updateExp(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object lastExp) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "updateExp");
									// The Object from the controller goes to
									// Listener.pushLastExpToLua unchanged; that helper decides how
									// it appears in the event.
									Listener.pushLastExpToLua(L, lastExp);
									Log.d(TAG, "updateExp: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);

								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class UpdateRubyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Same shape as updateExp, for the ruby value.
			return "updateRuby";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: updateRuby");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.updateRuby(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object lastRuby) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "updateRuby");
									// The Object result goes straight to the Listener helper,
									// which adds it to the event.
									Listener.pushLastRubyToLua(L, lastRuby);
									Log.d(TAG, "updateRuby: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);

								} catch (Exception e) {
									Log.d(TAG, "updateRuby: catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class UpdateScoreWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as updateScore(table, listener); the event reports only whether a new record
			// was set.
			return "updateScore";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: updateScore");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.updateScore(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object isNewRecord) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "updateScore");
									Log.d(TAG, "updateScore: dispatch event to lua");
									// Cast as in uploadToFirebase; a non-Boolean result is caught
									// below and the listener is skipped.
									L.pushBoolean((Boolean) isNewRecord);
									// Stored on the event table under isNewRecord.
									L.setField(-2, "isNewRecord");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);

								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});

					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetLinkSoundfontWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getLinkSoundFont(listener), with no arguments before the listener.
			return "getLinkSoundFont";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getLinkSoundFont");
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			// Note the different capitalisation: the Lua name uses SoundFont, while the controller
			// method uses Soundfont.
			mFirebaseController.getLinkSoundfont(new FirebaseCallbackManager() {
				@Override
				public void stringCallback(final String url) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getLinkSoundFont");
								// Delivered in the same way as the file URL results, so Lua reads
								// it from the same event field.
								Listener.pushFileURLToLua(L, url);

								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);

							} catch (Exception e) {
								Log.d(TAG, "catch an exception");
								e.printStackTrace();
							}
						}
					});


				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetFriendInfoWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getFriendInfo({id = ...}, listener).
			return "getFriendInfo";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getFriendInfo");
			if(checkTableArgType(L)){
				Hashtable p = CoronaLua.toHashtable(L,1);
				// Only the id entry is forwarded, as its toString() value. A table without id
				// makes get return null, and toString() then throws before the listener is
				// registered.
				String uid = p.get("id").toString();
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.getFriendInfo(uid, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object snapshot) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "getFriendInfo");
									// Uses the same helper as getUserInfoById, so a friend's event
									// has the same fields as the user's own info.
									Listener.pushAllUserInfoToLua(L, snapshot);
									Log.d(TAG, "getFriendInfo: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetSongListWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getSongList(listener).
			return "getSongList";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getSongList");
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			mFirebaseController.getSongList(new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final DataSnapshot songListSnapshot) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getSongList");
								// The whole song list snapshot is converted into the event by the
								// Listener helper.
								Listener.pushSongListDataToLua(L, songListSnapshot);
								Log.d(TAG, "getSongList: dispatch event to lua");
								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);
							} catch (Exception e) {
								Log.d(TAG, "getSongList: catch an exception");
								e.printStackTrace();
							}
						}
					});

				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class AddSongToUserWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as addSongToUser(table, listener).
			return "addSongToUser";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: addSongToUser");
			if(checkTableArgType(L)){
				Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.addSongToUser(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object isNewAdded) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "addSongToUser");
									// The Boolean from the controller is exposed to Lua under the
									// key success; a non-Boolean value is caught below and no
									// event is sent.
									L.pushBoolean((Boolean) isNewAdded);
									L.setField(-2, "success");
									Log.d(TAG, "addSongToUser: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "addSongToUser: catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetSongRecordsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getSongRecords(table, listener).
			return "getSongRecords";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getSongRecords");
			if(checkTableArgType(L)){
				final Hashtable p = CoronaLua.toHashtable(L,1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);

				mFirebaseController.getSongRecords(p, new FirebaseCallbackManager() {
					@Override
					public void queryCallback(final Object dataSnapshot) {
						createTask(L, new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
								final LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, "getSongRecords");
									// The Object result is passed untyped to the Listener helper,
									// which decides how it appears in the event.
									Listener.pushSongRecordsToLua(L, dataSnapshot);
									Log.d(TAG, "getSongRecords: dispatch event to lua");
									CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
									CoronaLua.deleteRef(L,luaFunctionReferenceKey);
								} catch (Exception e) {
									Log.d(TAG, "getSongRecords: catch an exception");
									e.printStackTrace();
								}
							}
						});


					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetCategoryListWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getCategoryList(listener).
			return "getCategoryList";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getCategoryList");
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			mFirebaseController.getCategoryList(new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final DataSnapshot dataSnapshot) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getCategoryList");
								// The category snapshot is converted into the event table by the
								// Listener helper.
								Listener.pushCategoryListToLua(L, dataSnapshot);
								Log.d(TAG, "getCategoryList: dispatch event to lua");
								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);
							} catch (Exception e) {
								Log.d(TAG, "getCategoryList: catch an exception");
								e.printStackTrace();
							}
						}
					});

				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class GetTopHitListWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getTopHitSonglist(listener).
			return "getTopHitSonglist";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getTopHitSonglist");
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
			mFirebaseController.getTopHitSonglist(new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final Object dataSnapshot) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getTopHitSonglist");
								// Unlike getSongList, this callback hands over a plain Object,
								// which is passed unchanged to its own Listener helper.
								Listener.pushTopHitSonglistToLua(L, dataSnapshot);
								Log.d(TAG, "getTopHitSonglist: dispatch event to lua");
								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);
							} catch (Exception e) {
								Log.d(TAG, "getTopHitSonglist: catch an exception");
								e.printStackTrace();
							}
						}
					});

				}
			});
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class PutDeviceIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as putDeviceId(table). There is no listener, and nothing is reported back to
			// Lua.
			return "putDeviceId";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: putDeviceId");
			// Argument 1 is converted without a type check.
			Hashtable p = CoronaLua.toHashtable(L,1);
			mFirebaseController.putDeviceId(p);

			return 0;
		}
	}

	private class GetLastUserForDeviceWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as getLastUserForDevice(deviceId, listener), with no type checks.
			return "getLastUserForDevice";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "invoke: getLastUserForDevice");
			// The device id is read as a string and handed to the controller, which does the
			// lookup.
			String deviceId = L.toString(1);
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
			mFirebaseController.getLastUserForDevice(deviceId, new FirebaseCallbackManager() {
				@Override
				public void queryCallback(final DataSnapshot snapshot) {
					createTask(L, new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, "getLastUserForDevice");
								// The snapshot is pushed in its generic object form rather than
								// through a user-specific helper.
								Listener.pushSnapshotObjectToLua(L, snapshot);
								Log.d(TAG, "getLastUserForDevice: dispatch event to lua");
								CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(L,luaFunctionReferenceKey);
							} catch (Exception e) {
								Log.d(TAG, "getLastUserForDevice: catch an exception");
								e.printStackTrace();
							}
						}
					});

				}
			});
			return 0;
		}
	}

	//Firebase event
	@SuppressWarnings("unused")
	private class LogEventSelectContentWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as logEventSelectContent(contentType, itemId).
			return "logEventSelectContent";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "logEventSelectContent");
			String contentType = null;
			String itemId = null;
			if(L.isString(1)) contentType = L.toString(1);
			if(L.isString(2)) itemId = L.toString(2);
			// Both strings are required; if either is missing or of another type, the event is
			// silently not logged.
			if(contentType != null && itemId != null) {
				mFirebaseController.logEventSelectContent(contentType, itemId);
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LogEventSpendMoneyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as logEventSpendMoney(itemName, currency, price).
			return "logEventSpendMoney";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "logEventSpendMoney");
			String itemName = null;
			String currency = null;
			// -1 is the marker for a missing price, so an explicit price of -1 is treated the same
			// as no price.
			double price = -1;
			if(L.isString(1)) itemName = L.toString(1);
			if(L.isString(2)) currency = L.toString(2);
			if(L.isNumber(3)) price = L.toNumber(3);
			// All three values must be present. For example, ("gem", "USD", 50) is logged, but
			// ("gem", "USD") is skipped without any error.
			if(itemName != null && currency != null && price != -1) {
				mFirebaseController.logEventSpendMoney(itemName, currency, price);
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LogEventTutorialBeginWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Takes no arguments and returns nothing.
			return "logEventTutorialBegin";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "logEventTutorialBegin");
			mFirebaseController.logEventTutorialBegin();
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LogEventTutorialCompleteWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Takes no arguments and returns nothing.
			return "logEventTutorialComplete";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "logEventTutorialComplete");
			mFirebaseController.logEventTutorialComplete();
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class SetUserPropertyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// Called as setUserProperty(key, value).
			return "setUserProperty";
		}

		@Override
		public int invoke(final LuaState L) {
			Log.i(TAG, "setUserProperty");
			String key = null;
			String value = null;
			if(L.isString(1)) key = L.toString(1);
			if(L.isString(2)) value = L.toString(2);
			// The property is set only when both key and value are strings (or numbers, since
			// isString accepts them); otherwise the call is silently ignored.
			if(key != null && value != null) {
				mFirebaseController.setUserProperty(key, value);
			}
			return 0;
		}
	}

	/**
	 * Work that must run on the Corona runtime thread. It receives the runtime so it can reach
	 * that thread's Lua state.
	 */
	private interface TaskCallback{
		/**
		 * Called by createTask's runtime task with the runtime that is executing it.
		 */
		void callback(CoronaRuntime runtime);
	}
	/**
	 * Validates the (table, function) calling form used by most asynchronous wrappers.
	 */
	private boolean checkTableArgType(LuaState L){
		boolean success = true;
		try{
			// checkType throws on a mismatch; the catch turns that into false, so the wrapper
			// skips its work instead of raising a Lua error.
			L.checkType(1, LuaType.TABLE);
			L.checkType(2, LuaType.FUNCTION);
		} catch (Exception e) {
			success = false;
			// For example, updateExp({}, "x") fails the second check, logs this message and
			// returns false.
			Log.e(TAG, "check type arg: 1st arg must is table, 2nd must is function");
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Checks the (string, function) calling form, with the same silent failure as checkTableArgType.
	 */
	private boolean checkStringArgType(LuaState L){
		boolean success = true;
		try{
			// The string form is checked in the same order as the table form: argument 1 first,
			// then the listener at argument 2.
			L.checkType(1, LuaType.STRING);
			L.checkType(2, LuaType.FUNCTION);
		} catch (Exception e) {
			success = false;
			Log.e(TAG, "check type arg: 1st arg must is string, 2nd must is function");
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Moves the Lua side of a controller result onto the Corona runtime thread, where Lua state
	 * may be touched.
	 */
	private void createTask( final LuaState L, final TaskCallback mTask ) {
		// The task's only job is to call the callback with whatever runtime executes it.
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			@Override
			public void executeUsing( CoronaRuntime runtime ) {
				mTask.callback(runtime);
			}
		};

		// The dispatcher is fetched from the current activity at send time, and send queues the
		// task to run later on the runtime thread rather than running it inline.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( task );
	}
}
