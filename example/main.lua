-- The example app: calls every Lua function of the four plug-ins on real input and prints what
-- each return value or listener gives, with one harmless mistake per group of calls.
local permissions = require "com.fenlaro.factory"
local robotium = require "com.fenlaro.factory.robotium"
local fluid = require "com.fenlaro.fluidsynth"
local firebase = require "plugin.firebase"

local function show( v, event )
	if type( v ) ~= "table" then return tostring( v ) end
	local keys, parts = {}, {}
	for k in pairs( v ) do keys[#keys + 1] = k end
	table.sort( keys, function( a, b ) return tostring( a ) < tostring( b ) end )
	for _, k in ipairs( keys ) do
		if not ( event and k == "name" ) then parts[#parts + 1] = tostring( k ) .. "=" .. show( v[k] ) end
	end
	return "{" .. table.concat( parts, ", " ) .. "}"
end

local function say( what, value )
	print( what .. ": " .. show( value, true ) )
end

-- Listener results arrive later: each step starts the next one from its listener.
local steps = {}
local function step( f ) steps[#steps + 1] = f end
local function nextStep()
	local f = table.remove( steps, 1 )
	if f then f() end
end
-- A listener that prints its event, then goes on.
local function report( what, keep )
	return function( event )
		say( what, event )
		if keep then keep( event ) end
		nextStep()
	end
end

-- Permissions and robotium
local CAMERA = "android.permission.CAMERA"
step( function()
	say( "isPermissionGranted CAMERA", permissions.isPermissionGranted( CAMERA ) )
	say( "isPermissionGranted(true), not a string", permissions.isPermissionGranted( true ) )
	say( "shouldShowRequestPermissionRationale CAMERA", permissions.shouldShowRequestPermissionRationale( CAMERA ) )
	say( "shouldShowRequestPermissionRationale(), no permission", permissions.shouldShowRequestPermissionRationale() )
	permissions.requestPermission( CAMERA, report( "requestPermission CAMERA", function()
		say( "isPermissionGranted CAMERA once granted", permissions.isPermissionGranted( CAMERA ) )
	end ) )
end )
step( function()
	permissions.requestPermission( { "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION" },
		report( "requestPermission of two" ) )
end )
step( function()
	permissions.requestPermission( true, report( "requestPermission(true), neither string nor table" ) )
end )
step( function()
	say( "robotium module", robotium )
	say( "robotium.start, no such function", robotium.start )
	nextStep()
end )

-- FluidSynth
step( function()
	say( "isAvailable", fluid.isAvailable )
	say( "sdCard", fluid.sdCard )
	say( "tryLoadLibs", fluid.tryLoadLibs() )
	say( "fluidSfLoad before fluidInit", fluid.fluidSfLoad( "/usr/share/sounds/sf2/TimGM6mb.sf2" ) )

	say( "fluidInit()", fluid.fluidInit() )
	say( "fluidInit() again before fluidQuit", fluid.fluidInit() )
	fluid.fluidQuit()
	say( "fluidInit(44100, 512, true, false, 0.8, 64, 4) after fluidQuit", fluid.fluidInit( 44100, 512, true, false, 0.8, 64, 4 ) )

	local sf = fluid.fluidSfLoad( "/usr/share/sounds/sf2/TimGM6mb.sf2" )
	say( "fluidSfLoad TimGM6mb.sf2", sf )
	say( "fluidSfLoad of a missing file", fluid.fluidSfLoad( "example/data/missing.sf2" ) )
	local programs = fluid.fluidGetListPrograms( sf )
	say( "fluidGetListPrograms count", #programs )
	say( "fluidGetListPrograms first", programs[1] )
	say( "fluidGetListPrograms(-1), no such font", fluid.fluidGetListPrograms( -1 ) )

	say( "fluidProgramChange(0, 0)", fluid.fluidProgramChange( 0, 0 ) )
	say( "fluidNoteOn(0, 60, 100)", fluid.fluidNoteOn( 0, 60, 100 ) )
	say( "fluidControlChange(0, 7, 100)", fluid.fluidControlChange( 0, 7, 100 ) )
	say( "fluidPitchWheelSensitivity(0, 2)", fluid.fluidPitchWheelSensitivity( 0, 2 ) )
	say( "fluidPitchBend(0, 9000)", fluid.fluidPitchBend( 0, 9000 ) )
	say( "fluidChannelPressure(0, 80)", fluid.fluidChannelPressure( 0, 80 ) )
	local deadline = os.time() + 1
	while os.time() < deadline do end
	say( "fluidNoteOff(0, 60)", fluid.fluidNoteOff( 0, 60 ) )
	say( "fluidNoteOn(99, 60), no such channel", fluid.fluidNoteOn( 99, 60 ) )
	say( "fluidSystemReset", fluid.fluidSystemReset() )

	local song = fluid.fluidPlay( "example/data/song.mid" )
	say( "fluidPlay song.mid", song )
	say( "fluidIsDone at once", fluid.fluidIsDone( song ) )
	deadline = os.time() + 10
	while not fluid.fluidIsDone( song ) and os.time() < deadline do end
	say( "fluidIsDone once it has ended", fluid.fluidIsDone( song ) )
	local again = fluid.fluidPlay( "example/data/song.mid" )
	say( "fluidStop of a playing one", fluid.fluidStop( again ) )
	say( "fluidPlay of a Lua file, not MIDI", fluid.fluidPlay( "example/main.lua" ) )

	fluid.fluidSuspend()
	fluid.fluidResume()
	say( "fluidNoteOn after fluidSuspend and fluidResume", fluid.fluidNoteOn( 0, 64, 90 ) )
	say( "fluidStop(0), no player", fluid.fluidStop( 0 ) )
	say( "fluidSfUnload", fluid.fluidSfUnload( sf ) )
	fluid.fluidQuit()
	say( "fluidNoteOn after fluidQuit", fluid.fluidNoteOn( 0, 60 ) )
	nextStep()
end )

-- Firebase analytics
step( function()
	firebase.init()
	firebase.logEvent( "song_start" )
	firebase.logEvent( "song_end", "songs", "finish", "canon", 3 )
	firebase.logEventSelectContent( "song", "canon" )
	firebase.logEventSelectContent( "song" )
	firebase.logEventSpendMoney( "furelise", "ruby", 50 )
	firebase.logEventSpendMoney( "furelise", "ruby" )
	firebase.logEventTutorialBegin()
	firebase.logEventTutorialComplete()
	firebase.setUserProperty( "instrument", "piano" )
	firebase.setUserProperty( "instrument" )
	print( "analytics logged above; the three calls missing an argument logged nothing" )
	nextStep()
end )

-- Sign-in
local anonymousUid, googleUid, facebookUid
step( function()
	firebase.authFirebaseAnonymously( report( "authFirebaseAnonymously", function( e ) anonymousUid = e.firebaseId end ) )
end )
step( function()
	firebase.getUserInfoById( anonymousUid, report( "the anonymous user's record" ) )
end )
step( function()
	firebase.loginGoogle( { linkWithAnonymous = true }, report( "loginGoogle linkWithAnonymous", function( e )
		googleUid = e.result.firebaseId
		say( "the anonymous uid stays", googleUid == anonymousUid )
	end ) )
end )
step( function()
	firebase.logoutGoogle()
	firebase.logoutFirebase()
	firebase.loginGoogle( {}, report( "loginGoogle after logout" ) )
end )
step( function()
	firebase.authFirebaseWithFacebook( { token = "fb-token-cara", facebookId = "fb3003" },
		report( "authFirebaseWithFacebook", function( e ) facebookUid = e.firebaseId end ) )
end )
step( function()
	firebase.authFirebaseWithFacebook( { token = "fb-token-cara", facebookId = "fb3003" },
		report( "authFirebaseWithFacebook with the same token", function( e )
			say( "same uid", e.firebaseId == facebookUid )
		end ) )
end )
step( function()
	firebase.authFirebaseWithFacebook( "fb-token-cara", report( "never called" ) )
	print( "authFirebaseWithFacebook with a string, not a table: refused, no event" )
	firebase.logoutFirebase()
	firebase.loginGoogle( { linkWithFacebook = { token = "fb-token-cara", facebookId = "fb3003" } },
		report( "loginGoogle linkWithFacebook of an id another user holds" ) )
end )
step( function()
	firebase.logoutGoogle()
	firebase.logoutFirebase()
	firebase.authFirebaseAnonymously( function()
		firebase.linkAnonymousWithFacebook( { token = "fb-token-dan", facebookId = "fb4004" },
			report( "linkAnonymousWithFacebook" ) )
	end )
end )
step( function()
	firebase.logoutFirebase()
	firebase.authFirebaseAnonymously( function()
		firebase.linkAnonymousWithFacebook( { token = "fb-token-cara", facebookId = "fb3003" },
			report( "linkAnonymousWithFacebook of an id another user holds" ) )
	end )
end )
step( function()
	firebase.logoutFirebase()
	firebase.linkGoogleWithFacebook( { token = "fb-token-eve", facebookId = "fb5005" }, report( "linkGoogleWithFacebook" ) )
end )
step( function()
	firebase.linkGoogleWithFacebook( "fb-token-eve", report( "never called" ) )
	print( "linkGoogleWithFacebook with a string, not a table: refused, no event" )
	firebase.logoutGoogle()
	firebase.logoutFirebase()
	firebase.logoutFirebase()
	firebase.authFirebaseAnonymously( report( "anonymous sign-in after logoutGoogle and logoutFirebase", function( e )
		say( "a new uid", e.firebaseId ~= anonymousUid )
	end ) )
end )

-- Database and storage
step( function()
	firebase.updateScore( { uid = googleUid, songId = "canon", difficult = 1, score = 9500 }, report( "updateScore 9500" ) )
end )
step( function()
	firebase.updateScore( { uid = googleUid, songId = "canon", difficult = 1, score = 9000 }, report( "updateScore 9000, lower" ) )
end )
step( function()
	firebase.updateScore( "canon", report( "never called" ) )
	print( "updateScore with a string, not a table: refused, no event" )
	firebase.getSongRecords( { songId = "canon", difficult = 1 }, report( "getSongRecords canon easy" ) )
end )
step( function()
	firebase.getUserInfoById( googleUid, report( "getUserInfoById" ) )
end )
step( function()
	firebase.getUserInfoById( "no-such-user", report( "getUserInfoById of a missing user" ) )
end )
step( function()
	firebase.getFriendInfo( { id = "fb1001" }, report( "getFriendInfo fb1001" ) )
end )
step( function()
	firebase.getFriendInfo( { id = "nobody" }, report( "getFriendInfo of an unknown id" ) )
end )
step( function()
	firebase.uploadToFirebase( { path = "example/data/song.mid", songId = "my_song", title = "My Song", artist = "Me",
		coverPath = "example/data/cover.png" }, report( "uploadToFirebase" ) )
end )
step( function()
	firebase.uploadToFirebase( { path = "example/data/missing.mid", songId = "lost_song", title = "Lost" },
		report( "uploadToFirebase of a missing file" ) )
end )
step( function()
	firebase.getFileURLByPath( "Songs/my_song/my_song", report( "getFileURLByPath" ) )
end )
step( function()
	firebase.getFileURLByPath( "Songs/nothing/here", report( "getFileURLByPath of an unknown path" ) )
end )
step( function()
	firebase.getFileURLBySongId( { songId = "my_song", instrument = "coverPath" }, report( "getFileURLBySongId cover" ) )
end )
step( function()
	firebase.getFileURLBySongId( { songId = "no_song", instrument = "filePath" }, report( "getFileURLBySongId of an unknown song" ) )
end )
step( function()
	firebase.getAllSongPath( report( "getAllSongPath" ) )
end )
step( function()
	firebase.getSongList( report( "getSongList" ) )
end )
step( function()
	firebase.getLinkSoundFont( report( "getLinkSoundFont" ) )
end )
step( function()
	firebase.updateExp( { uid = googleUid, amount = 120 }, report( "updateExp +120" ) )
end )
step( function()
	firebase.updateExp( { uid = "no-such-user", amount = 5 }, report( "updateExp of a missing user" ) )
end )
step( function()
	firebase.updateRuby( { uid = googleUid, amount = -30 }, report( "updateRuby -30" ) )
end )
step( function()
	firebase.updateRuby( { uid = googleUid, amount = -100000 }, report( "updateRuby -100000, below 0 so not stored" ) )
end )
step( function()
	firebase.updateRuby( { uid = googleUid, amount = 0 }, report( "updateRuby 0, the stored total" ) )
end )
step( function()
	firebase.addSongToUser( { uid = googleUid, songId = "furelise" }, report( "addSongToUser furelise" ) )
end )
step( function()
	firebase.addSongToUser( "furelise", report( "never called" ) )
	print( "addSongToUser with a string, not a table: refused, no event" )
	firebase.getCategoryList( report( "getCategoryList" ) )
end )
step( function()
	firebase.getTopHitSonglist( report( "getTopHitSonglist" ) )
end )
step( function()
	firebase.putDeviceId( { deviceId = "device-42", uid = googleUid } )
	firebase.getLastUserForDevice( "device-42", report( "getLastUserForDevice after putDeviceId" ) )
end )
step( function()
	firebase.getLastUserForDevice( "device-unknown", report( "getLastUserForDevice of an unknown device" ) )
end )

nextStep()
