/*
 * Stand-in for the launcher and the user: starts the app in Robolectric as the home screen does,
 * goes through the first-start screens as a user would (Accept, Continue), taps the card of
 * -Dcard=FILE the way the NFC service hands a tag to the open app, and prints what each screen
 * shows (PNGs in target/screens/). -Dwalk=true also presses each of the viewer's buttons and Back;
 * -Dvia=launch delivers the tag as the launch intent (TECH_DISCOVERED through the alias) instead;
 * -Dleave=N takes the tag out of the field after N commands, as if it were pulled away mid-read.
 * Run: mvn -q test -Dtest=Launch -Dcard=stubs/cards/ntag213.card
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfo;
import at.valtedor.android.apps.nfctaginfo.R;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private Phone phone;
	private int shot;

	@Test
	public void run() throws Exception {
		StandInTag card = new StandInTag(Paths.get(System.getProperty("card", "stubs/cards/ntag213.card")));
		if (System.getProperty("leave") != null)
			card.removeAfter(Integer.getInteger("leave"));
		phone = new Phone(true);
		boolean viaLaunch = "launch".equals(System.getProperty("via"));
		if (viaLaunch)
			phone.open(card.intent(NfcAdapter.ACTION_TECH_DISCOVERED)
					.setClassName(phone.app, phone.app.getPackageName() + ".NFCTagInfoTagDetectionAlias"));
		else
			phone.launch();
		show();
		if (phone.press("Accept"))
			show();
		if (phone.press("Continue"))
			show();
		if (System.getProperty("bac") != null && !viaLaunch)
			enterBac(System.getProperty("bac").split(","));
		if (!viaLaunch) {
			// as Phone.tap, showing the reading dialog before the viewer
			shadowOf(phone.top()).callOnActivityResult(10, Activity.RESULT_OK, card.intent(NfcAdapter.ACTION_TECH_DISCOVERED));
			show();
		}
		if (phone.top() instanceof NFCTagInfo) {
			phone.waitForScreenAfter(phone.top());
			show();
		}
		// the "new tag detected" dialog closes by itself
		phone.pass(3000);
		if (Boolean.getBoolean("walk"))
			walk(0);
	}

	/** -Dbac=NUMBER,BIRTH,EXPIRY (dates yyyy-mm-dd): the user enters an ePassport's BAC data in Set keys. */
	private void enterBac(String[] bac) throws Exception {
		phone.pick("Set keys");
		Activity keys = phone.top();
		((EditText) keys.findViewById(R.id.pref_epassport_number)).setText(bac[0]);
		date((DatePicker) keys.findViewById(R.id.pref_epassport_birthdate), bac[1]);
		date((DatePicker) keys.findViewById(R.id.pref_epassport_expirydate), bac[2]);
		show();
		phone.press("Save");
	}

	private static void date(DatePicker picker, String date) {
		String[] ymd = date.split("-");
		picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
	}

	private void walk(int depth) throws Exception {
		List<View> buttons = phone.viewButtons();
		// The walk stops four presses deep: at depth 4 no button is pressed, so screens reached
		// there are shown but not explored, unlike a user who could go on pressing.
		for (int i = 0; i < buttons.size() && depth < 4; i++) {
			View button = phone.viewButtons().get(i);
			System.out.println("press [" + (button instanceof Button ? ((Button) button).getText() : "item") + "]");
			button.performClick();
			phone.follow();
			show();
			walk(depth + 1);
			System.out.println("press Back");
			phone.back();
		}
	}

	private void show() throws Exception {
		System.out.print(phone.screen());
		phone.picture(new File("target/screens", String.format("%02d-%s.png", ++shot, phone.top().getClass().getSimpleName())));
	}
}
