package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralia.sprinkles.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device: starts the app's launcher activity under Robolectric, with the Rails
 * and Instagram stand-ins running, and prints what each screen shows and which screen it opens.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		RailsServer rails = RailsServer.start();
		InstagramServer gram = InstagramServer.start(new File("stubs/media"));
		gram.addUser("1001", "chef", "picture.jpg");
		try {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.lanralia.sprinkles");
			Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			Intent next = show(main);
			// Follows only the first activity the launcher screen starts, and taps nothing, unlike
			// a person using a device.
			if (next != null) {
				Activity opened = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				show(opened);
			}
		} finally {
			rails.stop();
			gram.stop();
		}
	}

	private static Intent show(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ==");
		ActionBar bar = activity.getActionBar();
		for (int i = 0; bar != null && i < bar.getTabCount(); i++) {
			boolean selected = bar.getSelectedNavigationIndex() == i;
			System.out.println("  tab " + (selected ? "[" + bar.getTabAt(i).getText() + "]" : bar.getTabAt(i).getText()));
		}
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
			System.out.println("  opens " + next.getComponent().getShortClassName());
		return next;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText)
			System.out.println(indent + "field: " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
		else if (view instanceof Button)
			System.out.println(indent + "button: " + ((Button) view).getText());
		else if (view instanceof TextView)
			System.out.println(indent + "text: " + ((TextView) view).getText());
		else if (view instanceof ImageView)
			System.out.println(indent + "picture");
		else if (view instanceof WebView)
			System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Pages beside the one shown (a pager's) lie outside the group's width
				View child = group.getChildAt(i);
				if (child.getWidth() == 0 || child.getRight() > group.getScrollX() && child.getLeft() < group.getScrollX() + group.getWidth())
					print(child, indent + "  ");
			}
		}
	}
}
