/*
 * Cancels every in-page link navigation by returning true for each URL.
 */
package cn.ixralio.pocket;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Nav extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView w, String u) {
		return true;
	}
}
