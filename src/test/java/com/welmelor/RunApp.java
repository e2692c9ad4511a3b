/*
 * Runs the app as a launcher would, against the test server. It resolves and starts the launcher
 * activity, clicks its start button, starts the main tab activity and then the current tab's
 * content. It prints the visible texts of the content and the tab bar, then draws both into one
 * PNG, with the content above the bar's top edge and the bar below it.
 */
package com.welmelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command: starts the app from its launcher activity against the server
 * stand-in, follows it to the main tabs, prints the texts on screen and writes
 * target/main-screen.png. Run with: mvn -q test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity that answers the launcher intent for this package; the test
		// fails here if there is none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity screen = start(launch);
		settle();
		System.out.println("== " + screen.getClass().getSimpleName());
		screen.findViewById(com.welmelor.v3.R.id.startBtn).performClick();
		Activity main = start(shadowOf(screen).getNextStartedActivity());
		// Robolectric's TabHost keeps the tab specs without starting their activities: the current
		// tab's activity is started here and drawn above the tab bar.
		Intent tab = shadowOf(shadowOf(((TabActivity) main).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Activity content = start(tab);
		// setParent makes the content behave as a child of the tab activity, as a real tab's
		// content does.
		shadowOf(content).setParent(main);
		settle();
		System.out.println("== " + main.getClass().getSimpleName() + " / " + content.getClass().getSimpleName());
		View root = main.getWindow().getDecorView();
		View bar = main.findViewById(com.welmelor.v3.R.id.main_tab);
		print(content.getWindow().getDecorView());
		print(bar);
		// The bitmap is the size of the whole tab window.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		View page = content.getWindow().getDecorView();
		// The content is measured and laid out to the full width and to the height above the bar,
		// so it fills exactly the space the bar leaves.
		page.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(bar.getTop(), View.MeasureSpec.EXACTLY));
		page.layout(0, 0, root.getWidth(), bar.getTop());
		page.draw(canvas);
		// Moving the canvas down by the bar's top draws the bar where it sits on screen.
		canvas.translate(0, bar.getTop());
		bar.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The class named in the intent must be an Activity, or asSubclass throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children; texts print in tree order,
		// parents before children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
