/*
 * Drives the app's activities and services under Robolectric the way the system would. launch and
 * follow build each started activity and keep it on a stack of Screen records; the activity below
 * is paused, and when an activity finishes it is destroyed, its result goes to its caller and the
 * next one resumes. Started services are built and kept in services. settle runs the main looper
 * until the app has been quiet for 300 ms, which is why every user action ends with it. window,
 * find and withText search the front window, trying a showing dialog or popup before the top
 * activity, and screen prints that window as text.
 */
package com.ixlelio.mailboxuser.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.util.NetImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric as the app's host: it starts the activities and services that the app starts,
 * keeps them in a back stack, hands results back, runs what the app posts, and does what a user
 * does on the screen in front (type, tap, swipe, pull, back). Used by AppHost and the tests.
 */
public class Host {

	/**
	 * One activity on the stack, together with the activity that started it and the request code,
	 * so that a result can be returned when it finishes.
	 */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		/**
		 * -1 when started by launch; follow returns a result only for a code of 0 or more.
		 */
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	/**
	 * The services the app started, in order; swipeAway calls onTaskRemoved on each.
	 */
	public final List<Service> services = new ArrayList<Service>();
	/** Intents the app sent outside itself (choosers, settings screens). */
	public final List<Intent> external = new ArrayList<Intent>();
	/**
	 * How many toasts newToast has already reported.
	 */
	private int toastsSeen;

	public Host launch(Intent intent) {
		// No caller and code -1, so a launched screen returns no result.
		push(intent, null, -1);
		return settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs what the app posted, waiting for its background work, until all is quiet. */
	public Host settle() {
		// quietSince moves forward whenever work is seen, so the loop ends after 300 ms without
		// work, or after 30 s in all.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Measured before idle(), so work already queued counts, as do AsyncTask threads and
			// image loads in flight.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0
					|| loadingImages();
			shadowOf(Looper.getMainLooper()).idle();
			// follow runs after the looper, so activities and services started by the posted work
			// are taken on in the same round.
			busy |= follow();
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			try {
				// The pause gives background threads time to progress and post their results.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return this;
	}

	/** Whether the app's NetImageLoader is fetching or storing an image. */
	private static boolean loadingImages() {
		try {
			Field pool = NetImageLoader.class.getDeclaredField("mImageThreadPool");
			pool.setAccessible(true);
			// Reads NetImageLoader's private pool by reflection; a queued task counts as loading
			// even when no thread is active.
			ThreadPoolExecutor loads = (ThreadPoolExecutor) pool.get(NetImageLoader.getInstance());
			return loads.getActiveCount() > 0 || !loads.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass on the app's clock (its timers and polls), then settles. */
	public Host waitFor(int seconds) {
		// idleFor advances the looper's clock and runs the messages and timers that fall due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return settle();
	}

	private boolean follow() {
		boolean changed = false;
		Activity top = top();
		ShadowActivity.IntentForResult next;
		// top is read once, so only the starts recorded by that activity are taken here; a start
		// made by a newly pushed activity is found on the next settle round.
		while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
			// An intent without a component, such as a chooser, goes to external and starts
			// nothing here.
			if (next.intent.getComponent() == null) {
				external.add(next.intent);
			} else {
				// The screen below is paused and stopped before the new one is set up, as when one
				// activity covers another.
				stack.get(stack.size() - 1).controller.pause().stop();
				push(next.intent, top, next.requestCode);
			}
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		// Walks from the top down, so remove(i) never shifts an entry that is still to be checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.controller.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				if (wasTop) {
					screen.controller.pause().stop();
				}
				screen.controller.destroy();
				stack.remove(i);
				// Only screens started for a result (a code of 0 or more) hand back the finished
				// activity's result code and data.
				if (screen.caller != null && screen.requestCode >= 0) {
					ShadowActivity finished = shadowOf(screen.controller.get());
					shadowOf(screen.caller).receiveResult(screen.controller.getIntent(),
							finished.getResultCode(), finished.getResultIntent());
				}
				// For example, when Detail finishes over Main, Detail is paused, stopped and
				// destroyed, and its result goes to Main, which is restarted and resumed; a screen
				// below that is itself finishing is not resumed and is removed later in this same
				// loop.
				if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
					stack.get(stack.size() - 1).controller.restart().start().resume().postResume();
				}
				changed = true;
			}
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, Activity caller, int requestCode) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
					new Intent(intent)).setup();
			stack.add(new Screen(controller, caller, requestCode));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class
					.forName(intent.getComponent().getClassName());
			// Creates the service, then calls onStartCommand with flags 0 and start id 1.
			services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The window in front: a showing dialog, else a showing popup, else the top activity. */
	public View window() {
		Dialog dialog = dialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		PopupWindow popup = popup();
		if (popup != null) {
			return popup.getContentView();
		}
		return top().getWindow().getDecorView();
	}

	/** The latest dialog, while it shows over the top activity. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog counts only while it is showing and belongs to the top activity, so one left
		// over from a covered or finished screen is ignored.
		return dialog != null && dialog.isShowing() && activityOf(dialog.getContext()) == top()
				? dialog : null;
	}

	private static Context activityOf(Context context) {
		// A dialog or view context can wrap the activity, for example in a ContextThemeWrapper;
		// unwrapping stops at the first Activity, or at a context that wraps nothing.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	/** The latest popup, while it shows over the top activity. */
	public PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && activityOf(popup.getContentView().getContext()) == top()
				? popup : null;
	}

	public View find(String idName) {
		View window = window();
		// Ids are looked up by name, first in the app's package and then among the platform's own
		// ids.
		int id = window.getResources().getIdentifier(idName, "id", "com.ixlelio.mailboxuser.activity");
		if (id == 0) {
			id = window.getResources().getIdentifier(idName, "id", "android");
		}
		View view = window.findViewById(id);
		if (view == null) {
			// Thrown as a RuntimeException, so AppHost reports it as a failed step.
			throw new IllegalArgumentException("no view " + idName + " on this screen");
		}
		return view;
	}

	public Host type(String idName, String text) {
		((EditText) find(idName)).setText(text);
		return this;
	}

	public Host tap(String idName) {
		find(idName).performClick();
		return settle();
	}

	/** Taps the visible view showing exactly this text (a dialog's button, a menu item). */
	public Host tapText(String text) {
		// Searches the whole front window, including views scrolled out of sight, and taps the
		// first match in depth-first order.
		return tapIn(window(), text, false);
	}

	/** Taps the view on screen showing exactly this text inside view idName (an open menu's item). */
	public Host tapText(String idName, String text) {
		// Lays out first, because the on-screen check reads positions that exist only after a
		// layout pass.
		layout();
		return tapIn(find(idName), text, true);
	}

	private Host tapIn(View within, String text, boolean onScreen) {
		View view = withText(within, text, onScreen);
		if (view == null) {
			throw new IllegalArgumentException("nothing shows \"" + text + "\"");
		}
		view.performClick();
		return settle();
	}

	private View withText(View view, String text, boolean onScreen) {
		// A hidden view hides its whole subtree, so the search does not descend into it; with
		// onScreen set, a view with no visible rectangle, such as a row scrolled out of its list,
		// is skipped as well.
		if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		// The whole text must match: "Save" does not match "Save all".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text, onScreen);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps item number position of a list or grid, as AdapterView counts it. */
	public Host item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		// Layout makes the list create the row views that performItemClick receives.
		layout();
		// Rows are found as children by their offset from the first visible position: position 4,
		// with position 2 first visible, is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		return settle();
	}

	/** Drags a finger on a view from (x, y) by (dx, dy), in steps, and lifts it. */
	public Host drag(String idName, float x, float y, float dx, float dy) {
		View view = find(idName);
		layout();
		// Ten moves 20 ms apart reach the end point in equal steps: the pull command's drag from
		// (100, 5) by 600 moves 60 pixels a step, reaches y 605 and lifts there.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			time += 20;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
					x + dx * step / 10, y + dy * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP,
				x + dx, y + dy, 0));
		return settle();
	}

	/** Swipes row position of a list to the left, to open its menu. */
	public Host swipeRow(String idName, int position) {
		AbsListView list = (AbsListView) find(idName);
		layout();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The finger starts 10 pixels in from the right edge at the row's vertical middle and
		// moves left by half the list's width: for a 400-pixel list, from x 390 to 190.
		float y = row.getTop() + row.getHeight() / 2f;
		return drag(idName, list.getWidth() - 10, y, -list.getWidth() / 2f, 0);
	}

	/** The user swipes the app off the recent screens. */
	public Host swipeAway() {
		// Every service the app started receives the removal, in the order they were started, with
		// a null root intent.
		for (Service service : new ArrayList<Service>(services)) {
			service.onTaskRemoved(null);
		}
		return settle();
	}

	public Host back() {
		PopupWindow popup = popup();
		// An open popup is closed before back reaches the activity.
		if (popup != null) {
			popup.dismiss();
			return settle();
		}
		Activity activity = top();
		// A down event and an up event are sent, so the activity's back handling sees a complete
		// key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** Lays the window in front out at the screen's size. */
	public void layout() {
		View root = window().getRootView();
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		// Measuring EXACTLY at the display size makes the root fill the screen and gives the
		// children real sizes before any positions are read.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}

	/** The latest toast if one was shown since the last call, else null. */
	public String newToast() {
		int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		// New toasts are detected by count, not by text: with 2 already seen and 3 shown now, the
		// latest text is returned, and the next call gets null until another toast appears.
		boolean fresh = shown > toastsSeen;
		toastsSeen = shown;
		return fresh ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** The screen in front as text: one line for each visible text, field, image and list. */
	public String screen() {
		layout();
		// The header names the top activity even when a popup or dialog is in front; the markers
		// after it say which one is.
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
		PopupWindow popup = popup();
		if (popup != null) {
			out.append("-- popup\n");
		}
		if (dialog() != null) {
			out.append("-- dialog\n");
		}
		describe(window(), "", out);
		String toast = newToast();
		if (toast != null) {
			out.append("(toast) ").append(toast).append('\n');
		}
		return out.toString();
	}

	private void describe(View view, String indent, StringBuilder out) {
		// Views that are hidden or off screen are left out, together with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// A view whose id has no resource name, such as a generated one, prints without an #id.
		String id = view.getId() > 0 && view.getId() != View.NO_ID ? name(view) : "";
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			// An EditText prints even when empty, in brackets, so an untouched field shows as [].
			if (!text.isEmpty() || view instanceof EditText) {
				out.append(indent).append(id.isEmpty() ? "" : "#" + id + " ")
						.append(view instanceof EditText ? "[" + text + "]" : text).append('\n');
			}
		} else if (view instanceof ImageView && !id.isEmpty()) {
			// An image is listed only when it has an id, since an image carries no text of its
			// own.
			out.append(indent).append("#").append(id).append(" (image)\n");
		} else if (view instanceof AdapterView) {
			// A list reports its adapter count, which can exceed the number of rows on screen; its
			// rows below are indented by two spaces.
			out.append(indent).append("#").append(id).append(" list of ")
					.append(((AdapterView<?>) view).getCount()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), view instanceof AdapterView ? indent + "  " : indent, out);
			}
		}
	}

	private static String name(View view) {
		try {
			// getResourceEntryName throws for an id that has no resource entry, such as one from
			// View.generateViewId.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
