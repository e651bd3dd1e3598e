/*
 * Starts the app here, with Robolectric as its host: launches MainActivity as the launcher does,
 * then QuickActivity with each shortcut action, and prints what each one shows.
 * Run with: mvn -q test -Dtest=Start
 */
package cn.ixralio.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		show(Robolectric.buildActivity(MainActivity.class, main).setup().get());
		for (String action : new String[]{"cn.ixralio.pocket.TEXT", "cn.ixralio.pocket.VOICE"}) {
			Intent i = new Intent(action).setClass(RuntimeEnvironment.getApplication(), QuickActivity.class);
			show(Robolectric.buildActivity(QuickActivity.class, i).setup().get());
		}
		for (ShortcutInfo s : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
			System.out.println("shortcut " + s.getId() + " \"" + s.getShortLabel() + "\" -> " + s.getIntent().getComponent().getShortClassName() + " " + s.getIntent().getAction());
		}
	}

	static void show(MainActivity a) {
		System.out.println(a.getClass().getSimpleName() + " " + a.getIntent().getAction() + " shows " + shadowOf(a.web).getLastLoadedUrl());
	}
}
