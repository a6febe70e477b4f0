/*
 * Runs as a Robolectric test with native graphics so the screen can be drawn into a bitmap. The
 * switch is started first and stopped last, so the app can reach it while the launcher screen and
 * its engine come up. The screen's texts are printed by a depth-first walk over its views.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsafen.sip.SipEngine;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import softswitch.Softswitch;

/*
 * The start command (see README): starts the softswitch stand-in, then does what Android does when
 * the launcher icon is tapped: creates the manifest's launcher activity (and the SipEngine service
 * that it starts), prints the texts that the screen shows and saves a picture of it in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Softswitch softswitch = new Softswitch();
		softswitch.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity in this package that matches MAIN and LAUNCHER is taken. With none,
		// get(0) throws.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup runs create, start and resume and makes the window visible, so the views are laid
		// out before they are printed or drawn.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		// Robolectric records startService calls without running them, so the SipEngine start is
		// replayed by hand: create, then onStartCommand with flags 0 and start id 1.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null && service.getComponent().getClassName().equals(SipEngine.class.getName()))
			Robolectric.buildService(SipEngine.class, service).create().startCommand(0, 1);
		// Runs the tasks queued on the main looper, so updates the engine posted reach the views
		// before they are printed.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getSimpleName());
		print(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
		softswitch.stop();
	}

	static void print(View view)
	{
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// Text wins over the hint. An empty field with the hint "Number" prints "[Number]",
			// and a field with neither text nor hint prints nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			if (shown.length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		else if (view.getContentDescription() != null)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
