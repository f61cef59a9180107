/*
 * Stand-in for the phone around the app (the launcher, the activity manager's start/finish of
 * screens, the NFC service's delivery of a tag), in Robolectric. Used by the launcher (Launch) and
 * by the tests; it does the phone's part and no more.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfo;

public final class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Activities the app started, in order (including those it finished at once). */
	public final List<Activity> started = new ArrayList<>();

	public Phone(boolean nfcOn) {
		java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		setNfc(nfcOn);
	}

	public void setNfc(boolean on) {
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
	}

	/** Opens the app as the home screen does. */
	public Activity launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, NFCTagInfo.class.getName()));
	}

	/** Starts an activity as the system does for the given intent, then follows the app. */
	public Activity open(Intent intent) {
		Activity top = top();
		if (top != null)
			stack.peek().pause().stop();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.push(c);
			started.add(c.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		follow();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs what the app posted, starts what it asked for and closes what it finished. */
	public void follow() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next);
				return;
			}
			if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
				// the user picks this app in the system chooser
				Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT);
				open(new Intent(chosen).setClassName(app, NFCTagInfo.class.getName()));
				return;
			}
			Activity top = top();
			if (top != null && top.isFinishing()) {
				ActivityController<? extends Activity> c = stack.pop();
				c.pause().stop().destroy();
				if (!stack.isEmpty()) {
					deliverResult(c.get(), top());
					stack.peek().restart().resume();
				}
				continue;
			}
			return;
		}
	}

	private static void deliverResult(Activity done, Activity under) {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(under).getNextStartedActivityForResult();
		if (asked != null && asked.intent.getComponent() != null
				&& asked.intent.getComponent().getClassName().equals(done.getClass().getName()))
			shadowOf(under).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Starts the app from the home screen and, on a first start, presses Accept and Continue as a user. */
	public Activity start() {
		launch();
		press("Accept");
		press("Continue");
		return top();
	}

	/** Presses the visible button (or clickable text) of the top screen that shows this text, if any. */
	public boolean press(String text) {
		View view = find(top().getWindow().getDecorView(), text);
		if (view == null)
			return false;
		view.performClick();
		follow();
		return true;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		follow();
	}

	/** The NFC service hands a tag to the open app, through its foreground dispatch. */
	public Activity tap(StandInTag tag) {
		shadowOf(top()).callOnActivityResult(10, Activity.RESULT_OK, tag.intent(NfcAdapter.ACTION_TECH_DISCOVERED));
		return waitForScreenAfter(top());
	}

	/** Waits for the app's reader thread until another screen is on top. */
	public Activity waitForScreenAfter(Activity before) {
		long end = System.currentTimeMillis() + 20000;
		while (top() == before && System.currentTimeMillis() < end) {
			follow();
			if (top() == before)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
		}
		return top();
	}

	/** What the top screen shows: title, then each text and button in order, then a shown dialog. */
	public String screen() {
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + ": " + top().getTitle() + "\n");
		dump(top().getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog\n");
			dump(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button && !(view instanceof CompoundButton))
			out.append("[").append(((Button) view).getText()).append("]\n");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view instanceof CompoundButton || view instanceof android.widget.Checkable
					? (((android.widget.Checkable) view).isChecked() ? "(x) " : "( ) ") : "")
					.append(((TextView) view).getText()).append("\n");
		else if (view instanceof android.webkit.WebView)
			out.append("<web ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl()).append(">\n");
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& ((ImageView) view).getDrawable().getIntrinsicWidth() > 72)
			out.append("<image ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append("x")
					.append(((ImageView) view).getDrawable().getIntrinsicHeight()).append(">\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), out);
	}

	/** Writes a picture of the top screen (needs GraphicsMode NATIVE). */
	public void picture(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Every view of the top screen that viewButton_Clicked would open (those tagged with a tree node). */
	public List<View> viewButtons() {
		List<View> buttons = new ArrayList<>();
		collect(top().getWindow().getDecorView(), buttons);
		return buttons;
	}

	private static void collect(View view, List<View> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.isClickable() && view.getTag() instanceof at.valtedor.android.taginfo.TreeNode
				&& view.getId() != at.valtedor.android.apps.nfctaginfo.R.id.back_button)
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
