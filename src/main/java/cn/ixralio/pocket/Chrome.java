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
		String own = web.getUrl();
		if (own != null && own.startsWith("file:///android_asset/index.html")) {
			if ("qj:engines38".equals(q)) {
				out = host.engines38();
			} else if ("qj:chunk34".equals(q)) {
				out = host.chunk34();
			} else {
				// Ledger commands share one entry point, with val carrying the key or the write
				// batch.
				if ("qj:read".equals(q) || "qj:write".equals(q) || "qj:pages".equals(q) || "qj:size".equals(q)) {
					out = host.ledgerIO(q, val);
				} else {
					// commands are answered before they run
					res.confirm("ok");
					if ("qj:voice".equals(q)) {
						host.voice(val);
					} else if ("qj:service38".equals(q)) {
						host.service38(val);
					} else if ("qj:exit".equals(q)) {
						host.finish();
					} else if ("qj:tap36".equals(q)) {
						host.tap36();
					} else if ("qj:hold36".equals(q)) {
						host.hold36();
					} else if ("qj:keyboard35".equals(q)) {
						host.keyboard35();
					} else if ("qj:capture34".equals(q)) {
						host.capture34();
					} else if ("qj:device34".equals(q)) {
						host.device34();
					} else if ("qj:tts38".equals(q)) {
						host.tts38();
					} else if ("qj:site44".equals(q)) {
						host.site44();
					} else if ("qj:stopMic".equals(q)) {
						host.stopMic();
					} else if ("qj:releaseMic".equals(q)) {
						host.releaseMic();
					} else if ("qj:systemVoice".equals(q)) {
						host.systemVoice();
					} else if ("qj:micSettings".equals(q)) {
						host.micSettings();
					} else if ("qj:open".equals(q) || "qj:save".equals(q)) {
						// Request 42 marks an import and 43 an export; onActivityResult tells them
						// apart, and pending holds the export text until then.
						int req = 42;
						Intent it;
						if ("qj:save".equals(q)) {
							host.pending = val;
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
							host.startActivityForResult(it, req);
						} catch (Throwable e) {
							host.pending = null;
							host.web.evaluateJavascript("qjFailed()", null);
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
