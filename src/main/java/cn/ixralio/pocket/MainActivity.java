/*
 * Hosts the bundled page in a WebView and carries out the commands Chrome forwards from it,
 * answering asynchronously by evaluating named JavaScript callbacks. State shared across calls is
 * the WebView, one SpeechRecognizer (engine), one raw AudioRecord (rec34), the lazily opened
 * ledger database, and the pending export text. Speech runs either in-app through engine, with
 * this activity as listener, or through the system recognizer activity (request 62). Raw capture
 * is started by capture34 and then polled through chunk34. Request codes are 42 import, 43 export,
 * 61 microphone permission and 62 system recognizer.
 */
package cn.ixralio.pocket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;

public class MainActivity extends Activity implements DatabaseErrorHandler, RecognitionListener {
	public WebView web;
	public SpeechRecognizer engine;
	public AudioRecord rec34;
	public SQLiteDatabase ledger;
	@Override
	public void onCorruption(SQLiteDatabase db) {
	}
	/**
	 * Export text held from a qj:save prompt until request 43 returns; cleared on success, cancel,
	 * failure, or when the picker cannot start.
	 */
	public String pending;
	/**
	 * Publishes two dynamic shortcuts aimed at QuickActivity, whose actions onCreate maps to the
	 * #text and #voice page fragments; the flags start a fresh task kept out of recents.
	 */
	public void shortcuts() {
		ShortcutManager sm = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
		ArrayList<ShortcutInfo> l = new ArrayList<>();
		ShortcutInfo.Builder text = new ShortcutInfo.Builder(this, "TEXT");
		text.setShortLabel("\u667a\u80fd\u8bb0\u8d26");
		text.setIcon(Icon.createWithResource(this, R.drawable.ic_smart));
		Intent t = new Intent("cn.ixralio.pocket.TEXT");
		t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		t.setClassName(this, "cn.ixralio.pocket.QuickActivity");
		text.setIntent(t);
		l.add(text.build());
		ShortcutInfo.Builder voice = new ShortcutInfo.Builder(this, "VOICE");
		voice.setShortLabel("\u8bed\u97f3\u8bb0\u8d26");
		voice.setIcon(Icon.createWithResource(this, R.drawable.ic_voice));
		Intent v = new Intent("cn.ixralio.pocket.VOICE");
		v.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		v.setClassName(this, "cn.ixralio.pocket.QuickActivity");
		voice.setIntent(v);
		l.add(voice.build());
		sm.setDynamicShortcuts(l);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Must run before setContentView, otherwise the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		web = new WebView(this);
		WebSettings s = web.getSettings();
		web.setBackgroundColor(Color.TRANSPARENT);
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setBlockNetworkLoads(true); // bundled page only, no network loads
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setAllowFileAccessFromFileURLs(false);
		s.setAllowUniversalAccessFromFileURLs(false);
		// The bridge's host is set before loadUrl so the first prompt from the page already has an
		// activity to call.
		Chrome c = new Chrome();
		c.host = this;
		web.setWebChromeClient(c);
		web.setWebViewClient(new Nav()); // all link navigation is blocked
		setContentView(web);
		String action = getIntent().getAction();
		String target = "file:///android_asset/index.html";
		// A TEXT launch also gives the WebView focus in touch mode so text entry can start without
		// a tap.
		if ("cn.ixralio.pocket.TEXT".equals(action)) {
			target += "#text";
			web.setFocusableInTouchMode(true);
			web.requestFocus();
		} else if ("cn.ixralio.pocket.VOICE".equals(action)) {
			target += "#voice";
		}
		web.loadUrl(target);
		// Shortcut publishing is best effort; any failure is ignored and the page still loads.
		try {
			shortcuts();
		} catch (Throwable ignored) {}
	}
	@Override
	public void onResume() {
		super.onResume();
		web.evaluateJavascript("window.qjRefresh&&qjRefresh()", null); // only if the page defines the hook
	}
	public void site44() { // opens the project site in the browser
		try {
			Intent p = new Intent(Intent.ACTION_VIEW);
			p.setData(Uri.parse("https://ledger-site.example/"));
			startActivity(p);
		} catch (Throwable e) {
			web.evaluateJavascript("missing44()", null);
		}
	}
	public String engines38() { // flat list of component id and label pairs
		try {
			JSONArray out = new JSONArray();
			PackageManager pm = getPackageManager();
			// Each recognition service adds two entries, e.g. ["pkg/.Svc","Label"]; the id is the
			// flattened form voice() accepts. Any failure yields an empty list.
			List<ResolveInfo> items = pm.queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
			for (ResolveInfo r : items) {
				PackageItemInfo s = r.serviceInfo;
				if (s != null) {
					String id = new ComponentName(s.packageName, s.name).flattenToString();
					String name = String.valueOf(r.loadLabel(pm));
					out.put(id);
					out.put(name);
				}
			}
			return out.toString();
		} catch (Throwable e) {
			return "[]";
		}
	}
	/**
	 * Without microphone permission it only requests it (request 61), so the page has to call
	 * again after qjGranted. Otherwise it tears down any earlier recognizer or capture, uses the
	 * default recognizer for a null or empty component, and starts free-form zh-CN listening;
	 * results arrive through the listener methods below.
	 */
	public void voice(String component) {
		try {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				web.evaluateJavascript("qjPermissionPending()", null);
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 61);
			} else {
				releaseMic();
				if (component == null || component.isEmpty()) {
					engine = SpeechRecognizer.createSpeechRecognizer(this);
				} else {
					ComponentName target = ComponentName.unflattenFromString(component);
					// A string that is not a flattened component name yields null and is reported
					// as a speech error.
					if (target == null) {
						web.evaluateJavascript("qjSpeechError()", null);
						return;
					}
					engine = SpeechRecognizer.createSpeechRecognizer(this, target);
				}
				engine.setRecognitionListener(this);
				Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
				engine.startListening(i);
			}
		} catch (Throwable e) {
			web.evaluateJavascript("qjSpeechError()", null);
		}
	}
	public void tts38() { // opens the system TTS settings
		try {
			startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
		} catch (Throwable e) {
			web.evaluateJavascript("qjServiceMissing38()", null);
		}
	}
	public void service38(String pkg) {
		try {
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// pkg comes straight from the page; a null pkg makes concat throw, which is reported
			// as qjServiceMissing38.
			i.setData(Uri.parse("package:".concat(pkg)));
			startActivity(i);
		} catch (Throwable e) {
			web.evaluateJavascript("qjServiceMissing38()", null);
		}
	}
	/**
	 * stopListening asks the recognizer to finish what it heard so far, so onResults or onError
	 * still follow; releaseMic instead destroys it.
	 */
	public void stopMic() {
		try {
			if (engine != null) {
				engine.stopListening();
			}
		} catch (Throwable e) {
			web.evaluateJavascript("window.qjFailed&&qjFailed()", null);
		}
	}
	public void releaseMic() { // drops both raw capture and the recognizer
		try {
			free34();
			// engine is cleared before destroy so no caller can reach a recognizer that is being
			// torn down.
			SpeechRecognizer old = engine;
			if (old != null) {
				engine = null;
				old.destroy();
			}
		} catch (Throwable ignored) {}
	}
	public void systemVoice() { // system recognizer activity; result arrives with request 62
		try {
			// Releasing first leaves neither the in-app recognizer nor raw capture running while
			// the system activity listens.
			releaseMic();
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "\u8bf7\u8bf4\u51fa\u8bb0\u8d26\u5185\u5bb9");
			startActivityForResult(i, 62);
		} catch (Throwable e) {
			web.evaluateJavascript("qjSystemUnavailable()", null);
		}
	}
	/**
	 * Takes the top match and sends it as Base64 of its UTF-8 bytes with no line breaks, so quotes
	 * or newlines in the text cannot end the JavaScript string literal early. A missing or empty
	 * result list throws and becomes qjSystemEmpty.
	 */
	public void systemWords(Intent i) {
		try {
			ArrayList<String> matches = i.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			byte[] value = matches.get(0).getBytes("UTF-8");
			String recognized = "qjSystemSpoken('" + Base64.encodeToString(value, Base64.NO_WRAP) + "')";
			web.evaluateJavascript(recognized, null);
		} catch (Throwable e) {
			web.evaluateJavascript("qjSystemEmpty()", null);
		}
	}
	public void keyboard35() {
		try {
			// Without window focus the keyboard request is skipped silently.
			if (web != null && web.hasWindowFocus()) {
				web.requestFocus();
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(web, 0);
			}
		} catch (Throwable ignored) {}
	}
	public void tap36() { // standard signal only; no vibrator/custom pattern
		try {
			if (web != null) web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		} catch (Throwable ignored) {}
	}
	public void hold36() {
		try {
			if (web != null) web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		} catch (Throwable ignored) {}
	}
	/**
	 * Same permission flow as voice, but it reports qjOfflineError both when no on-device
	 * recognizer exists and on any failure.
	 */
	public void device34() { // on-device recognizer only
		try {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				web.evaluateJavascript("qjPermissionPending()", null);
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 61);
			} else {
				releaseMic();
				if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
					web.evaluateJavascript("qjOfflineError()", null);
				} else {
					engine = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
					engine.setRecognitionListener(this);
					Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
					engine.startListening(i);
				}
			}
		} catch (Throwable e) {
			web.evaluateJavascript("qjOfflineError()", null);
		}
	}
	public void micSettings() { // this app's details page in system settings
		try {
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.parse("package:cn.ixralio.pocket"));
			startActivity(i);
		} catch (Throwable e) {
			web.evaluateJavascript("qjSettingsUnavailable()", null);
		}
	}
	public void capture34() { // raw 16 kHz mono 16-bit PCM from the mic
		try {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				web.evaluateJavascript("qjPermissionPending()", null);
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 61);
			} else {
				releaseMic();
				AudioFormat format = new AudioFormat.Builder()
					.setSampleRate(16000)
					.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.build();
				// 32768 bytes hold about one second of audio (16000 samples × 2 bytes = 32000 per
				// second); each chunk34 poll drains at most 8192 bytes, about 256 ms.
				rec34 = new AudioRecord.Builder()
					.setAudioFormat(format)
					.setAudioSource(MediaRecorder.AudioSource.MIC)
					.setBufferSizeInBytes(32768)
					.build();
				rec34.startRecording();
				// Tells the page it may start polling qj:chunk34.
				web.evaluateJavascript("qjCaptureReady()", null);
			}
		} catch (Throwable e) {
			web.evaluateJavascript("qjCaptureFail()", null);
		}
	}
	/**
	 * Returns whatever is already buffered without waiting, as Base64 text that is empty when
	 * nothing is buffered; "!" means no capture is running or an exception occurred.
	 */
	public String chunk34() {
		try {
			AudioRecord a = rec34;
			if (a != null) {
				byte[] b = new byte[8192];
				int n = a.read(b, 0, b.length, AudioRecord.READ_NON_BLOCKING);
				return Base64.encodeToString(b, 0, n, Base64.NO_WRAP);
			}
		} catch (Throwable ignored) {}
		return "!";
	}
	/**
	 * Clears the field first so later chunk34 calls return "!".
	 */
	public void free34() {
		try {
			AudioRecord a = rec34;
			if (a != null) {
				rec34 = null;
				a.release();
			}
		} catch (Throwable ignored) {}
	}
	/**
	 * The next ledgerIO call reopens the database, so closing only costs a reopen.
	 */
	public void closeLedger() {
		try {
			SQLiteDatabase db = ledger;
			if (db != null) {
				ledger = null;
				db.close();
			}
		} catch (Throwable ignored) {}
	}
	/**
	 * qj:read returns the value stored under key val, or an empty string when absent. qj:pages and
	 * qj:size return the page count and page size, whose product is the database size, e.g. 12 ×
	 * 4096 = 49152 bytes. qj:write applies a batch in one transaction.
	 */
	public String ledgerIO(String q, String val) {
		try {
			SQLiteDatabase db = ledger;
			if (db == null) {
				// Passing this as the error handler routes corruption reports to onCorruption.
				db = openOrCreateDatabase("ixralio17.db", MODE_PRIVATE, null, this);
				ledger = db;
				db.execSQL("CREATE TABLE IF NOT EXISTS qj(k TEXT PRIMARY KEY NOT NULL,v TEXT NOT NULL)");
			}
			if ("qj:write".equals(q)) {
				// payload: [expected rev, k1, v1, k2, v2, ...]; an empty value deletes the key
				JSONArray p = new JSONArray(val);
				int last = p.length();
				int i = 0;
				String result = "ok";
				db.beginTransaction();
				try {
					// The batch applies only if the expected rev equals the stored value of key
					// rev, '' when absent, and that value changes only when the batch itself
					// contains a rev pair. Example: on an empty table ["","rev","1","a","x"]
					// returns ok, and sending it again returns !conflict because rev is now 1.
					String rev = p.getString(i++);
					String head = DatabaseUtils.stringForQuery(db, "SELECT COALESCE((SELECT v FROM qj WHERE k=?),'')", new String[]{"rev"});
					if (!rev.equals(head)) {
						result = "!conflict";
					} else {
						// Pairs are consumed two at a time; an odd-length payload makes getString
						// throw, the finally rolls back, and the outer catch returns !error after
						// closing the connection.
						while (i != last) {
							String k = p.getString(i++);
							String v = p.getString(i++);
							if (v.isEmpty()) {
								db.execSQL("DELETE FROM qj WHERE k=?", new String[]{k});
							} else {
								db.execSQL("INSERT OR REPLACE INTO qj(k,v) VALUES(?,?)", new String[]{k, v});
							}
							// Every write is read back, and a deleted key reads back as '' to
							// match its empty value. A mismatch stops the loop and skips
							// setTransactionSuccessful, so endTransaction rolls back the whole
							// batch.
							String back = DatabaseUtils.stringForQuery(db, "SELECT COALESCE((SELECT v FROM qj WHERE k=?),'')", new String[]{k});
							if (!v.equals(back)) {
								result = "!error";
								break;
							}
						}
						if ("ok".equals(result)) {
							db.setTransactionSuccessful();
						}
					}
				} finally {
					db.endTransaction();
				}
				// Conflicts and mismatches return without closing the connection; only exceptions
				// reach closeLedger.
				return result;
			}
			if ("qj:pages".equals(q)) {
				return DatabaseUtils.stringForQuery(db, "PRAGMA page_count", null);
			}
			if ("qj:size".equals(q)) {
				return DatabaseUtils.stringForQuery(db, "PRAGMA page_size", null);
			}
			return DatabaseUtils.stringForQuery(db, "SELECT COALESCE((SELECT v FROM qj WHERE k=?),'')", new String[]{val});
		} catch (Throwable e) {}
		closeLedger(); // drop the connection on any failure
		return "!error";
	}
	@Override
	public void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		if (request == 62) {
			if (result == RESULT_OK && i != null) {
				systemWords(i);
			} else {
				web.evaluateJavascript("qjSystemCancelled()", null);
			}
			return;
		}
		if (result == RESULT_OK && i != null) {
			try {
				ContentResolver r = getContentResolver();
				Uri u = i.getData();
				if (request != 43) {
					InputStream in = r.openInputStream(u);
					Scanner sc = new Scanner(in, "UTF-8");
					// The \A delimiter makes next() return the whole stream as one token; an empty
					// file throws NoSuchElementException and ends in qjFailed.
					sc.useDelimiter("\\A");
					String s;
					try {
						s = sc.next();
					} finally {
						sc.close();
					}
					byte[] b = s.getBytes("UTF-8");
					// Base64 keeps quotes and newlines in the file from breaking the JavaScript string
					// literal.
					String encoded = "qjLoad('" + Base64.encodeToString(b, Base64.NO_WRAP) + "')";
					web.evaluateJavascript(encoded, null);
					return;
				}
				if (pending != null) {
					byte[] b = pending.getBytes("UTF-8");
					OutputStream out = r.openOutputStream(u);
					try {
						out.write(b);
					} finally {
						out.close();
					}
					pending = null;
					web.evaluateJavascript("qjSaved()", null);
					return;
				}
			} catch (Throwable ignored) {}
		} else {
			pending = null;
			web.evaluateJavascript("qjCancelled()", null);
			return;
		}
		// Reached after an exception, or when request 43 returns with no pending text.
		pending = null;
		web.evaluateJavascript("qjFailed()", null);
	}
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
		super.onRequestPermissionsResult(request, permissions, grants);
		if (request == 61) {
			// Checks the current permission state instead of the grant array, so an empty array
			// reports qjDenied unless access is actually held.
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				web.evaluateJavascript("qjDenied()", null);
			} else {
				web.evaluateJavascript("qjGranted()", null);
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Back never finishes the activity here; the page decides and can send qj:exit.
		web.evaluateJavascript("qjBack()", null);
	}
	@Override
	public void onPause() {
		// Raw capture stops on pause, while the recognizer survives until onStop.
		free34();
		super.onPause();
	}
	@Override
	public void onStop() { // release mic and database while this host is not visible
		releaseMic();
		closeLedger();
		super.onStop();
	}
	@Override
	public void onResults(Bundle r) {
		try {
			// A null or empty match list throws and is reported as qjSpeechError.
			ArrayList<String> matches = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			byte[] value = matches.get(0).getBytes("UTF-8");
			String recognized = "qjSpoken('" + Base64.encodeToString(value, Base64.NO_WRAP) + "')";
			web.evaluateJavascript(recognized, null);
		} catch (Throwable e) {
			web.evaluateJavascript("qjSpeechError()", null);
		}
	}
	@Override
	public void onDestroy() {
		closeLedger();
		releaseMic();
		if (web != null) web.destroy();
		super.onDestroy();
	}
	@Override
	public void onReadyForSpeech(Bundle p) {
		// qjReady is sent both here and when speech begins, so the page's handler has to accept
		// repeats.
		web.evaluateJavascript("qjReady()", null);
	}
	@Override
	public void onRmsChanged(float rms) {
		try {
			// The level goes out only if the page defines wave36, so a page without it never gets
			// an error from these calls.
			if (web != null) web.evaluateJavascript("window.wave36&&wave36(" + Float.toString(rms) + ")", null);
		} catch (Throwable ignored) {}
	}
	@Override
	public void onBeginningOfSpeech() {
		web.evaluateJavascript("qjReady()", null);
	}
	@Override
	public void onEndOfSpeech() {
		web.evaluateJavascript("qjEnding()", null);
	}
	@Override
	public void onError(int e) {
		// A permission error is split by whether this app lacks RECORD_AUDIO (qjDenied) or holds
		// it while the recognition service still refused (qjEngineDenied).
		if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				web.evaluateJavascript("qjDenied()", null);
			} else {
				web.evaluateJavascript("qjEngineDenied()", null);
			}
		} else if (e == SpeechRecognizer.ERROR_NO_MATCH) {
			web.evaluateJavascript("qjSilent()", null);
		} else if (e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
			web.evaluateJavascript("qjSilent()", null);
		} else {
			web.evaluateJavascript("qjSpeechError()", null);
		}
	}
	@Override
	public void onBufferReceived(byte[] b) {
	}
	@Override
	public void onEvent(int e, Bundle p) {
	}
	@Override
	public void onPartialResults(Bundle p) {
	}
}
