/*
 * One test for each thing the app does, through the app as it joins itself: the activity is
 * launched under Robolectric and the page's prompts go to the WebChromeClient it installed.
 */
package cn.ixralio.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The address the activity loads and the origin passed with every prompt; once the WebView has
	 * loaded another address, the bridge answers "!error" instead.
	 */
	static final String PAGE = "file:///android_asset/index.html";
	/**
	 * JUnit makes a new test instance for each method, so every test gets its own fully set-up
	 * MainActivity; run is kept so tests can pause, resume and change window focus.
	 */
	ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity a = run.get();

	/**
	 * Sends q as the message and v as the default value to the installed WebChromeClient, as a
	 * prompt call from the page would, and asserts the client handled it. The listener does
	 * nothing, so r only carries back the string the handler confirmed.
	 */
	String prompt(String q, String v) {
		JsPromptResult r = new JsPromptResult(x -> {});
		assertTrue(shadowOf(a.web).getWebChromeClient().onJsPrompt(a.web, PAGE, q, v, r));
		return r.getStringResult();
	}

	/**
	 * Only the latest evaluated script is visible, so each check right after an event sees just
	 * the callback that event produced.
	 */
	String js() {
		return shadowOf(a.web).getLastEvaluatedJavascript();
	}

	/**
	 * Expected callbacks carry text as UTF-8 Base64 on one line, so non-ASCII text such as
	 * recognized speech fits inside a quoted JavaScript argument.
	 */
	static String b64(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Tests that start the microphone call this first; without it they take the permission-request
	 * path tested separately.
	 */
	void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Takes the next activity started for a result and checks its request code: 42 opens a file,
	 * 43 saves one, 62 asks the system recognizer. Its intent must be handed to receiveResult to
	 * route the reply back.
	 */
	ShadowActivity.IntentForResult started(int request) {
		ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(request, f.requestCode);
		return f;
	}

	@Test
	public void launchLoadsPageAndPublishesShortcuts() throws Exception {
		assertEquals(PAGE, shadowOf(a.web).getLastLoadedUrl());
		List<ShortcutInfo> l = a.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// Exactly two dynamic shortcuts; each action is the package prefix plus the shortcut id,
		// and each targets QuickActivity.
		assertEquals(2, l.size());
		for (ShortcutInfo s : l) {
			assertEquals("cn.ixralio.pocket." + s.getId(), s.getIntent().getAction());
			assertEquals(QuickActivity.class.getName(), s.getIntent().getComponent().getClassName());
		}
		// The page defines every callback that the Java evaluates.
		String page = new Scanner(a.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
		// The sources are read relative to the working directory, so the test must run from the
		// module root.
		String java = new String(Files.readAllBytes(Paths.get("src/main/java/cn/ixralio/pocket/MainActivity.java")), StandardCharsets.UTF_8)
			+ new String(Files.readAllBytes(Paths.get("src/main/java/cn/ixralio/pocket/Chrome.java")), StandardCharsets.UTF_8);
		// Matches both evaluateJavascript("name( and the guarded
		// evaluateJavascript("window.name&&name(, capturing the function name; for
		// "window.wave36&&wave36(2.5)" the group is wave36.
		Matcher m = Pattern.compile("evaluateJavascript\\(\"(?:window\\.\\w+&&)?(\\w+)\\(").matcher(java);
		int n = 0;
		for (; m.find(); n++) {
			assertTrue(m.group(1), page.contains("function " + m.group(1) + "("));
		}
		// Without this count the loop would pass vacuously if the call style changed and nothing
		// matched.
		assertTrue(n > 30);
	}

	/**
	 * The result of get() is returned as MainActivity, so QuickActivity must extend it and expose
	 * the same web field.
	 */
	MainActivity quick(String action) {
		Intent i = new Intent(action).setClass(RuntimeEnvironment.getApplication(), QuickActivity.class);
		return Robolectric.buildActivity(QuickActivity.class, i).setup().get();
	}

	@Test
	public void shortcutLaunchOpensFragmentWithoutPublishing() {
		// Clears what launching a published, so the last check proves shortcut launches publish
		// nothing.
		a.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
		MainActivity t = quick("cn.ixralio.pocket.TEXT");
		// The action picks the page fragment: TEXT loads #text and VOICE loads #voice.
		assertEquals(PAGE + "#text", shadowOf(t.web).getLastLoadedUrl());
		assertTrue(t.web.isFocusableInTouchMode());
		assertEquals(PAGE + "#voice", shadowOf(quick("cn.ixralio.pocket.VOICE").web).getLastLoadedUrl());
		assertTrue(t.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
	}

	@Test
	public void bridgeServesOnlyTheBundledPage() {
		// A key never written reads as the empty string from the bundled page.
		assertEquals("", prompt("qj:read", "x"));
		a.web.loadUrl("https://elsewhere.example/");
		// After navigating elsewhere the same read fails, and exit is refused too, so the activity
		// keeps running.
		assertEquals("!error", prompt("qj:read", "x"));
		assertEquals("!error", prompt("qj:exit", null));
		assertFalse(a.isFinishing());
		// Returning true means the WebView does not load the outside address itself.
		assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "https://elsewhere.example/"));
	}

	@Test
	public void ledgerWritesInRevisionedBatches() {
		// A batch is a JSON array whose first element is the revision the caller expects, followed
		// by key/value pairs. Here "" matches the empty starting revision, so rev becomes 1,
		// entries [1] and gone x.
		assertEquals("ok", prompt("qj:write", "[\"\",\"rev\",\"1\",\"entries\",\"[1]\",\"gone\",\"x\"]"));
		assertEquals("[1]", prompt("qj:read", "entries"));
		// Still expecting "" after rev became 1 is a conflict, and nothing is written.
		assertEquals("!conflict", prompt("qj:write", "[\"\",\"rev\",\"1\",\"entries\",\"[2]\"]"));
		// An odd-length batch writes nothing at all.
		assertEquals("!error", prompt("qj:write", "[\"1\",\"rev\",\"2\",\"entries\"]"));
		// The odd-length batch left rev at 1.
		assertEquals("1", prompt("qj:read", "rev"));
		assertEquals("ok", prompt("qj:write", "[\"1\",\"rev\",\"2\",\"gone\",\"\"]"));
		// Writing "" makes a key read the same as one never written.
		assertEquals("", prompt("qj:read", "gone"));
		// Page count times page size must equal the database file's length on disk.
		long size = Long.parseLong(prompt("qj:pages", null)) * Long.parseLong(prompt("qj:size", null));
		assertEquals(a.getDatabasePath("ixralio17.db").length(), size);
		// After closing, the read still returns 2, so the batch outlived the close and the ledger
		// reopens on the next request.
		a.closeLedger();
		assertEquals("2", prompt("qj:read", "rev"));
	}

	@Test
	public void backupExportsAndImports() {
		Uri u = Uri.parse("content://docs/backup.json");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(a.getContentResolver()).registerOutputStream(u, out);
		// Saving only stores the text and asks for a target document; nothing is written until the
		// result arrives.
		assertEquals("ok", prompt("qj:save", "{\"entries\":[]}"));
		Intent it = started(43).intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.getAction());
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().setData(u));
		assertEquals("{\"entries\":[]}", out.toString());
		assertEquals("qjSaved()", js());

		prompt("qj:open", null);
		it = started(42).intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.getAction());
		shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("{\"entries\":[\"\u8bb0\"]}".getBytes(StandardCharsets.UTF_8)));
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().setData(u));
		// Opened file contents go to the page Base64-encoded, so the non-ASCII character survives.
		assertEquals("qjLoad('" + b64("{\"entries\":[\"\u8bb0\"]}") + "')", js());

		// Index 0 tracks the input stream and index 1 the output stream; both must be closed even
		// when the transfer fails.
		boolean[] closed = new boolean[2];
		prompt("qj:open", null);
		// An empty file counts as a failed open.
		shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		shadowOf(a).receiveResult(started(42).intent, Activity.RESULT_OK, new Intent().setData(u));
		assertEquals("qjFailed()", js());
		assertTrue(closed[0]);

		prompt("qj:save", "x");
		shadowOf(a.getContentResolver()).registerOutputStream(u, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("full");
			}

			@Override
			public void close() {
				closed[1] = true;
			}
		});
		shadowOf(a).receiveResult(started(43).intent, Activity.RESULT_OK, new Intent().setData(u));
		assertEquals("qjFailed()", js());
		assertTrue(closed[1]);

		prompt("qj:save", "x");
		shadowOf(a).receiveResult(started(43).intent, Activity.RESULT_CANCELED, null);
		assertEquals("qjCancelled()", js());
		// Cancelling also drops the stored save text.
		assertEquals(null, a.pending);
	}

	@Test
	public void voiceReportsEachRecognizerEvent() {
		grant();
		assertEquals("ok", prompt("qj:voice", ""));
		SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Recognition is requested in zh-CN.
		assertEquals("zh-CN", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		shadowOf(r).triggerOnReadyForSpeech(new Bundle());
		assertEquals("qjReady()", js());
		shadowOf(r).triggerOnRmsChanged(2.5f);
		// The sound level goes through the guarded form, so a page without wave36 ignores it.
		assertEquals("window.wave36&&wave36(2.5)", js());
		shadowOf(r).triggerOnEndOfSpeech();
		assertEquals("qjEnding()", js());
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("午饭 25")));
		shadowOf(r).triggerOnResults(b);
		assertEquals("qjSpoken('" + b64("午饭 25") + "')", js());
		// Results with no recognition list are reported as a speech error.
		shadowOf(r).triggerOnResults(new Bundle());
		assertEquals("qjSpeechError()", js());
		// Timeout maps to qjSilent, insufficient permissions to qjEngineDenied, and other errors
		// such as network to qjSpeechError.
		shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		assertEquals("qjSilent()", js());
		shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		assertEquals("qjEngineDenied()", js());
		shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals("qjSpeechError()", js());
		prompt("qj:stopMic", null);
		// A value in package/class form picks that recognizer and destroys the one in use.
		prompt("qj:voice", "com.engine/.Svc");
		assertTrue(shadowOf(r).isDestroyed());
		SpeechRecognizer chosen = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		prompt("qj:releaseMic", null);
		assertTrue(shadowOf(chosen).isDestroyed());
		// Releasing destroys the chosen recognizer and clears engine.
		assertEquals(null, a.engine);
		// A value not in package/class form cannot name a recognizer and reports a speech error.
		prompt("qj:voice", "no component");
		assertEquals("qjSpeechError()", js());
	}

	@Test
	public void microphonePermissionIsRequestedThenReported() {
		for (String q : new String[]{"qj:voice", "qj:device34", "qj:capture34"}) {
			// A fresh activity per action, so each permission request is seen on its own.
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			prompt(q, "");
			assertEquals("qjPermissionPending()", js());
			ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
			assertEquals(61, p.requestCode);
			assertEquals(Manifest.permission.RECORD_AUDIO, p.requestedPermissions[0]);
		}
		// Empty results, as when the request is interrupted, count as denied.
		a.onRequestPermissionsResult(61, new String[0], new int[0]);
		assertEquals("qjDenied()", js());
		grant();
		// Grant result 0 is PERMISSION_GRANTED.
		a.onRequestPermissionsResult(61, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
		assertEquals("qjGranted()", js());
	}

	@Test
	public void enginesListInstalledRecognitionServices() {
		ComponentName c = new ComponentName("com.engine", "com.engine.Svc");
		shadowOf(a.getPackageManager()).addServiceIfNotPresent(c);
		shadowOf(a.getPackageManager()).addIntentFilterForService(c, new IntentFilter("android.speech.RecognitionService"));
		// For the one registered service the list holds its flattened name, with the slash escaped
		// by the JSON encoder, then its class name.
		assertEquals("[\"com.engine\\/com.engine.Svc\",\"com.engine.Svc\"]", prompt("qj:engines38", null));
	}

	@Test
	public void onDeviceRecognitionNeedsAnOnDeviceEngine() {
		grant();
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
		// With no on-device recognition the page gets qjOfflineError and no engine is kept.
		prompt("qj:device34", null);
		assertEquals("qjOfflineError()", js());
		assertEquals(null, a.engine);
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
		prompt("qj:device34", null);
		assertEquals(a.engine, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals("zh-CN", shadowOf(a.engine).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
	}

	@Test
	public void systemRecognizerHandsBackTheTopMatch() {
		prompt("qj:systemVoice", null);
		Intent it = started(62).intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, it.getAction());
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("车费 8", "x")));
		// Only the first match, "车费 8", is sent; "x" is dropped.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, data);
		assertEquals("qjSystemSpoken('" + b64("车费 8") + "')", js());
		prompt("qj:systemVoice", null);
		// A result with no matches list gives qjSystemEmpty.
		shadowOf(a).receiveResult(started(62).intent, Activity.RESULT_OK, new Intent());
		assertEquals("qjSystemEmpty()", js());
		prompt("qj:systemVoice", null);
		shadowOf(a).receiveResult(started(62).intent, Activity.RESULT_CANCELED, null);
		assertEquals("qjSystemCancelled()", js());
	}

	@Test
	public void captureIsPolledUntilPause() {
		grant();
		// Every read returns the two bytes 1 and 2.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				b[off] = 1;
				b[off + 1] = 2;
				return 2;
			}
		});
		// "!" means no capture is running.
		assertEquals("!", prompt("qj:chunk34", null));
		prompt("qj:capture34", null);
		assertEquals("qjCaptureReady()", js());
		// Bytes 01 02 form the bits 000000 010000 0010, padded, which Base64 writes as "AQI=".
		assertEquals("AQI=", prompt("qj:chunk34", null));
		// Pausing the activity stops capture, so the next poll gets "!" again.
		run.pause();
		assertEquals("!", prompt("qj:chunk34", null));
	}

	@Test
	public void settingsPagesOpen() {
		prompt("qj:service38", "com.engine");
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
		assertEquals("package:com.engine", it.getDataString());
		// With no package given, the page is told the service is missing.
		prompt("qj:service38", null);
		assertEquals("qjServiceMissing38()", js());
		prompt("qj:tts38", null);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		prompt("qj:micSettings", null);
		assertEquals("package:cn.ixralio.pocket", shadowOf(a).getNextStartedActivity().getDataString());
		prompt("qj:site44", null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		// Robolectric now refuses activities nothing can resolve, so the second site44 call fails
		// and reports missing44().
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		prompt("qj:site44", null);
		assertEquals("missing44()", js());
	}

	@Test
	public void touchKeysAndLifecycleReachThePage() {
		prompt("qj:tap36", null);
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(a.web).lastHapticFeedbackPerformed());
		prompt("qj:hold36", null);
		assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(a.web).lastHapticFeedbackPerformed());
		// The window needs focus before the soft keyboard can be shown.
		run.windowFocusChanged(true);
		prompt("qj:keyboard35", null);
		assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		// Back is handed to the page rather than closing the activity.
		a.onBackPressed();
		assertEquals("qjBack()", js());
		assertFalse(a.isFinishing());
		// Resuming refreshes the page through the guarded call.
		run.pause().resume();
		assertEquals("window.qjRefresh&&qjRefresh()", js());
		prompt("qj:exit", null);
		assertTrue(a.isFinishing());
	}
}
