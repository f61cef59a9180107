package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

/** What the tests do on the app's screens beyond Phone: typing, file rows, dialog buttons, what is stored. */
public final class Screens {
	/**
	 * Static helpers only; never instantiated.
	 */
	private Screens() {
	}

	/** Types the text into the field key by key, as the keyboard does (each key passes the field's filters). */
	static String type(Activity screen, int field, String text) {
		EditText input = screen.findViewById(field);
		// The field is cleared first so that the result holds only the typed text. Appending to
		// the Editable one character at a time runs the field's InputFilters on each one, and the
		// returned string shows what they let through.
		input.setText("");
		for (char c : text.toCharArray())
			input.getText().append(c);
		return input.getText().toString();
	}

	/** Taps the file picker's row with this name. */
	static void row(Phone phone, String name) {
		ViewGroup list = phone.top().findViewById(R.id.file_list);
		// Only rows that are already child views of the list are searched; each row's filename
		// TextView is compared by content.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText())) {
				list.getChildAt(i).performClick();
				phone.follow();
				return;
			}
		// The failure message includes the rendered screen, to show which rows were there.
		throw new AssertionError("no row " + name + " in\n" + phone.screen());
	}

	/** Taps the clickable area of the top screen that shows this text. */
	public static void tap(Phone phone, String text) {
		// The first TextView with exactly this text, in depth-first order, is taken. The loop then
		// climbs to the nearest clickable ancestor, which may be a container around the text.
		View view = find(phone.top().getWindow().getDecorView(), text);
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		phone.follow();
	}

	private static View find(View view, String text) {
		// Depth-first search with an exact text match; the loop stops at the first child subtree
		// that yields a match, and a leaf without a match returns null.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog on screen. */
	static void dialog(Phone phone, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The button of the most recently created dialog is clicked, so the caller must make sure
		// the wanted dialog was the last one opened.
		phone.follow();
	}

	/**
	 * Returns the raw string under the key, or null when it is absent; the tests use null to prove
	 * that a key was removed.
	 */
	static String stored(Phone phone, String key) {
		return phone.app.getSharedPreferences("application.settings", Context.MODE_PRIVATE).getString(key, null);
	}

	static String read(File file) throws IOException {
		// Reads the whole file as UTF-8 text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
