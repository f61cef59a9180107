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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfo;

public final class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Activities the app started, in order (including those it finished at once). */
	public final List<Activity> started = new ArrayList<>();
	/** Intents the app sent to other apps (the system settings, a browser ...), in order; the phone does not open them. */
	public final List<Intent> outside = new ArrayList<>();

	public Phone(boolean nfcOn) {
		java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		setNfc(nfcOn);
		// the image-decoder app is installed (ImageDecoderApp.remove takes it off)
		ImageDecoderApp.install(app);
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
		if (toTask(intent))
			return top();
		Activity top = top();
		// The screen below is paused and stopped before the new one is created, whereas Android
		// stops it only after the new screen is shown.
		if (top != null)
			stack.peek().pause().stop();
		try {
			Class<? extends Activity> cls = Class.forName(target(intent)).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.push(c);
			started.add(c.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		follow();
		return top();
	}

	/** The activity an intent's component names; an activity-alias stands for its target, as in Android. */
	private String target(Intent intent) {
		try {
			String name = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity;
			if (name != null)
				return name;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return intent.getComponent().getClassName();
	}

	/** A singleTask screen already open takes the intent, as in Android: the screens above it close, it gets onNewIntent. */
	private boolean toTask(Intent intent) {
		try {
			if (app.getPackageManager().getActivityInfo(new ComponentName(app, target(intent)), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK)
				return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		ActivityController<? extends Activity> task = null;
		for (ActivityController<? extends Activity> c : stack)
			if (task == null && c.get().getClass().getName().equals(target(intent)) && !c.get().isFinishing())
				task = c;
		if (task == null)
			return false;
		boolean onTop = stack.peek() == task;
		for (boolean first = true; stack.peek() != task; first = false)
			(first ? stack.pop().pause().stop() : stack.pop()).destroy();
		(onTop ? task.pause() : task.restart()).newIntent(intent).resume();
		follow();
		return true;
	}

	/** Lets time pass on the phone: what the app posted for later runs (a dialog closing by itself). */
	public void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		follow();
	}

	/** The items of the top screen's options menu (the menu key), in order. */
	public List<String> menu() {
		List<String> titles = new ArrayList<>();
		Menu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Opens the options menu and picks the item with this title, if any. */
	public boolean pick(String title) {
		Menu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				follow();
				return true;
			}
		return false;
	}

	private Menu optionsMenu() {
		// A fresh menu is built and onCreateOptionsMenu runs again on every menu() or pick() call,
		// whereas Android creates the options menu once and only prepares it again on each
		// opening.
		Menu menu = new RoboMenu(top());
		top().onCreateOptionsMenu(menu);
		top().onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Installs another app with an activity for discovered tags (TECH_DISCOVERED), whose tech filter
	 * (its res/xml meta-data) is this XML text.
	 */
	public void installTagApp(String packageName, String techFilterXml) {
		ComponentName reader = new ComponentName(packageName, packageName + ".TagReader");
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
		info.metaData = new Bundle();
		info.metaData.putInt(NfcAdapter.ACTION_TECH_DISCOVERED, 0x7f010000);
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);
		ShadowPackageManager.resources.put(packageName, new Resources(new AssetManager(), null, null) {
			@Override
			public XmlResourceParser getXml(int id) {
				if (id != 0x7f010000)
					throw new NotFoundException(Integer.toHexString(id));
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new java.io.StringReader(techFilterXml));
					return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
							new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) -> method.getName().equals("close")
									? null : method.invoke(parser, args));
				} catch (XmlPullParserException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs what the app posted, starts what it asked for and closes what it finished. */
	public void follow() {
		// At most 50 rounds run: after 50 finishing screens in a row, any further finishing screen
		// stays on the stack until the next follow.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			// Only an intent that names one of this app's own components is opened; an implicit
			// intent goes to outside even where Android would resolve it to this app, and a
			// chooser always resolves to NFCTagInfo.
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
			if (next != null)
				outside.add(next);
			Activity top = top();
			if (top != null && top.isFinishing()) {
				ActivityController<? extends Activity> c = stack.pop();
				// On Android, the screen below is resumed before the finished one is stopped and
				// destroyed, and the result arrives after its onStart; here the finished screen is
				// torn down first and the result arrives before onRestart.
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
		// Only the screen's own window is searched, so a button in a shown dialog is never pressed
		// here; of several matching views, the first in depth-first order wins.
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
		// The tag is handed over even after setNfc(false) and whether or not the app has enabled
		// foreground dispatch, where a real phone would deliver nothing.
		shadowOf(top()).callOnActivityResult(10, Activity.RESULT_OK, tag.intent(NfcAdapter.ACTION_TECH_DISCOVERED));
		return waitForScreenAfter(top());
	}

	/** Taps the card of stubs/cards with this file name. */
	public Activity tap(String card) throws Exception {
		return tap(new StandInTag(java.nio.file.Paths.get("stubs/cards", card)));
	}

	/** Starts the app (through the first-start screens) and taps the card of stubs/cards with this file name. */
	public Activity scan(String card) throws Exception {
		start();
		return tap(card);
	}

	/** Presses a button, returns what its screen shows, and goes Back. */
	public String show(String button) {
		if (!press(button))
			throw new AssertionError("no button " + button + " in\n" + screen());
		String shown = screen();
		back();
		return shown;
	}

	/** Waits for the app's reader thread until another screen is on top. */
	public Activity waitForScreenAfter(Activity before) {
		// Gives up after 20 seconds of real time and then returns the same screen it was given.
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
		// Only the latest dialog is listed, so a dialog shown earlier and still open is left out.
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
		// Each side is at least 1 pixel because Bitmap.createBitmap throws on a width or height of
		// 0, as a screen that has not been laid out has.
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
