/*
 * Runs the app interactively under Robolectric. main runs the single test through JUnitCore. The
 * test opens the login screen on a tall screen, then reads commands from standard input; step
 * turns each command into a Host call, and the screen that results is printed. A step that throws
 * a RuntimeException prints "??" and the loop goes on. The loop ends on "quit", at the end of
 * input, or when no activity is left.
 */
package com.ixlelio.mailboxuser.activity;

import android.content.Intent;

import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MainActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MessagesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: the launcher activity is created, started and
 * resumed and the texts of its screen printed. Then each line on standard input is one thing a
 * user does, and the screen in front is printed again:
 * type ID TEXT | tap ID | text TEXT (tap what shows it) | item ID N | swipe ID N (open row N's
 * menu) | menu ID TEXT (tap what shows it in list ID: a menu item) | pull ID (pull the list down)
 * | back | wait SECONDS | notification (tap a push notification) | push TOKEN (push registration
 * arrives) | swipeaway (app swiped off) | quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] args) {
		// Failures are printed as stack traces, and the exit code is 0 either way; System.exit
		// ends the JVM even while threads the app started are still running.
		for (Failure failure : new JUnitCore().run(AppHost.class).getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		// a tall screen, so that whole lists show
		RuntimeEnvironment.setQualifiers("w400dp-h1600dp");
		Host host = new Host().launch(new Intent(RuntimeEnvironment.getApplication(),
				LoginActivity.class));
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			// The limit of 3 keeps the rest of the line whole: "type note a b c" gives "type",
			// "note" and "a b c".
			String[] words = line.trim().split(" ", 3);
			try {
				step(host, words);
				// top() is null once every activity on the stack has finished, for example after
				// back on the first screen.
				if (host.top() == null) {
					System.out.println("(the app has left)");
					break;
				}
				System.out.print(host.screen());
			} catch (RuntimeException e) {
				System.out.println("?? " + e);
			}
		}
	}

	private static void step(Host host, String[] w) {
		switch (w[0]) {
		case "type":
			host.type(w[1], w.length > 2 ? w[2] : "");
			break;
		case "tap":
			host.tap(w[1]);
			break;
		case "text":
			// The split cut the text after its first word, so this joins it again: "text Sign in
			// now" becomes "Sign in now".
			host.tapText(w.length > 2 ? w[1] + " " + w[2] : w[1]);
			break;
		case "menu":
			host.tapText(w[1], w[2]);
			break;
		case "item":
			host.item(w[1], Integer.parseInt(w[2]));
			break;
		case "swipe":
			host.swipeRow(w[1], Integer.parseInt(w[2]));
			break;
		case "pull":
			// Drags from (100, 5), near the list's top, down by 600 pixels.
			host.drag(w[1], 100, 5, 0, 600);
			break;
		case "back":
			host.back();
			break;
		case "wait":
			host.waitFor(Integer.parseInt(w[1]));
			break;
		case "notification":
			// A notification tap is treated as launching MessagesActivity on top of the current
			// stack.
			host.launch(new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class));
			break;
		case "push":
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
					"com.ixlelio.mailboxuser.activity.activity.ON_REGISTERED")
					.putExtra(MainActivity.PROPERTY_REG_ID, w[1]));
			// settle runs the work the broadcast posted, so the printed screen shows its effect.
			host.settle();
			break;
		case "swipeaway":
			host.swipeAway();
			break;
		default:
			System.out.println("?? unknown step " + w[0]);
		}
	}
}
