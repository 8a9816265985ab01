package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lorrolor.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity on the stand-in, lets its work finish, prints what the screen
 * shows and writes target/screen.png. -Dqualifiers=mcc001 (or mcc002) starts another owner's
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.isEmpty())
			RuntimeEnvironment.setQualifiers("+" + qualifiers);
		Harness.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.settle(5000);
		ActionBar bar = main.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
		System.out.println("Tabs:" + tabs);
		System.out.println("Title: " + bar.getTitle());
		View root = main.getWindow().getDecorView();
		AbsListView list = visibleList(root);
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)).trim());
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	private static AbsListView visibleList(View v) {
		if (v instanceof AbsListView && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect()))
			return (AbsListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView found = visibleList(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static String texts(View v) {
		if (v instanceof TextView && v.isShown())
			return " | " + ((TextView) v).getText();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
