/*
 * Runs the same host as MainActivity for shortcut launches but publishes no shortcuts itself.
 */
package cn.ixralio.pocket;

public class QuickActivity extends MainActivity {
	@Override
	public void shortcuts() {
	}
}
