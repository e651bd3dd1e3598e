/*
 * Bridges the bundled page to MainActivity through JavaScript prompt() calls. The prompt text
 * names a command, the default value carries its argument, and the confirmed string is the reply.
 * Only a page whose URL starts with the bundled index.html is served; any other page gets
 * "!error". Queries reply with data, while every other command replies "ok" at once, then runs and
 * reports later through page callbacks.
 */
package cn.ixralio.pocket;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Chrome extends WebChromeClient {
	/**
	 * Must be set before the page can prompt; every command is forwarded to it.
	 */
	public MainActivity host;
	@Override
	public boolean onJsPrompt(WebView web, String url, String q, String val, JsPromptResult res) {
		String out = "!error";
		MainActivity a = host;
		String own = web.getUrl();
		if (own != null && own.startsWith("file:///android_asset/index.html")) {
			if ("qj:engines38".equals(q)) {
				out = a.engines38();
			} else if ("qj:chunk34".equals(q)) {
				out = a.chunk34();
			} else {
				// Ledger commands share one entry point, with val carrying the key or the write
				// batch.
				if (("qj:read".equals(q) || "qj:write".equals(q) || "qj:pages".equals(q) || "qj:size".equals(q))) {
					out = a.ledgerIO(q, val);
				} else {
					// commands are answered before they run
					res.confirm("ok");
					if ("qj:voice".equals(q)) {
						a.voice(val);
					} else if ("qj:service38".equals(q)) {
						a.service38(val);
					} else if ("qj:exit".equals(q)) {
						a.finish();
					} else if ("qj:tap36".equals(q)) {
						a.tap36();
					} else if ("qj:hold36".equals(q)) {
						a.hold36();
					} else if ("qj:keyboard35".equals(q)) {
						a.keyboard35();
					} else if ("qj:capture34".equals(q)) {
						a.capture34();
					} else if ("qj:device34".equals(q)) {
						a.device34();
					} else if ("qj:tts38".equals(q)) {
						a.tts38();
					} else if ("qj:site44".equals(q)) {
						a.site44();
					} else if ("qj:stopMic".equals(q)) {
						a.stopMic();
					} else if ("qj:releaseMic".equals(q)) {
						a.releaseMic();
					} else if ("qj:systemVoice".equals(q)) {
						a.systemVoice();
					} else if ("qj:micSettings".equals(q)) {
						a.micSettings();
					} else if ("qj:open".equals(q) || "qj:save".equals(q)) {
						// Request 42 marks an import and 43 an export; onActivityResult tells them
						// apart, and pending holds the export text until then.
						int req = 42;
						Intent it;
						if ("qj:save".equals(q)) {
							a.pending = val;
							req = 43;
							it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
							it.putExtra(Intent.EXTRA_TITLE, "Ixralio-backup.json");
							it.setType("application/json");
						} else {
							// No MIME filter on backup import: providers report JSON under different types.
							it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							it.setType("*/*");
						}
						it.addCategory(Intent.CATEGORY_OPENABLE);
						try {
							a.startActivityForResult(it, req);
						} catch (Throwable e) {
							a.pending = null;
							a.web.evaluateJavascript("qjFailed()", null);
						}
					}
					// Unknown commands also end here, confirmed "ok" with no action.
					return true;
				}
			}
		}
		res.confirm(out);
		return true;
	}
}
