/*
 * Adds two gestures to a ListView by intercepting touches. down records the start and closes any
 * open row. track waits until movement passes the touch slop, then decides whether the gesture is
 * a horizontal swipe of the touched row or a downward pull of the header; on release it opens or
 * closes the row, or starts or cancels a refresh. Rows come from MenuAdapter, which wraps every
 * caller row in a MenuRow holding the content and a menu laid out past its right edge, shown by
 * scrolling the row. mOpenRow is the single open row, shared by the gesture code, the menu clicks
 * and the adapter, which closes it on reuse.
 */
package com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose header (list position 0, so item-click positions count it) shows the pull to
 * refresh, and whose rows a left swipe opens to show the menu the {@link SwipeMenuCreator} builds
 * for them. One row is open at a time. Example: a pull of more than the header's 60 dp, let go,
 * keeps the header shown as "Refreshing..." and calls onRefresh until stopRefresh.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

	/** Receives the pull to refresh. onLoadMore is never called: loading more is not built. */
	public interface IXListViewListener {
		/**
		 * Called on the UI thread from the touch release, once per refresh; the header stays in
		 * the refreshing state until stopRefresh.
		 */
		void onRefresh();

		void onLoadMore();
	}

	public interface OnMenuItemClickListener {
		/**
		 * position is the row's index in the caller's adapter (without the header); index is the
		 * item's order in the menu.
		 */
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private static final String PULL_TEXT = "Pull down to refresh";
	private static final String RELEASE_TEXT = "Release to refresh";
	private static final String REFRESHING_TEXT = "Refreshing...";
	/** What the current gesture does: nothing yet (taps and scrolls), swipe a row, pull the header. */
	private static final int NONE = 0, SWIPE = 1, PULL = 2;

	/** Its height is the shown part of the header: 0 when folded, mHeaderHeight while refreshing. */
	private final TextView mHeader;
	/**
	 * 60 dp in pixels, for example 180 px at density 3. It is both the pull distance needed to
	 * refresh and the header height kept while refreshing.
	 */
	private final int mHeaderHeight;
	/**
	 * A move must exceed this system distance before a gesture counts as a swipe or a pull, so
	 * taps keep working.
	 */
	private final int mSlop;
	/**
	 * Header height in px currently shown; setVisibleHeight keeps it at 0 or more.
	 */
	private int mVisibleHeight;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from a release past mHeaderHeight until stopRefresh, and blocks a new pull meanwhile.
	 */
	private boolean mRefreshing;
	private IXListViewListener mListener;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuListener;

	/**
	 * Reset to NONE on every down and at the end of every swipe or pull.
	 */
	private int mState = NONE;
	/** Set when a touch only closes the open row: the rest of that gesture is ignored. */
	private boolean mSwallow;
	/**
	 * mDownX and mDownY are the down position, and dx and dy are measured from them. mLastY is the
	 * previous move, so the header grows by each step.
	 */
	private float mDownX, mDownY, mLastY;
	/**
	 * The touched row's scroll at the down, so a swipe on an open row continues from the menu
	 * width instead of from 0.
	 */
	private int mDownScroll;
	/**
	 * mTouchRow is the row under the down, or null over the header or empty space. mOpenRow is the
	 * only row left scrolled open.
	 */
	private MenuRow mTouchRow, mOpenRow;

	public PullToRefreshSwipeMenuListView(Context context) {
		this(context, null);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText(PULL_TEXT);
		// The header starts folded: height 0 hides it while it stays in the list.
		mHeader.setHeight(0);
		// Not selectable, so a tap on the header reaches no item-click listener.
		addHeaderView(mHeader, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Turning pull off during a refresh also folds the header, so it cannot stay showing the
		// refreshing text.
		if (!enable) {
			stopRefresh();
		}
	}

	/** Loading more is not built; both callers turn it off. */
	public void setPullLoadEnable(boolean enable) {
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** Folds the header back and ends the refresh. */
	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setText(PULL_TEXT);
		setVisibleHeight(0);
	}

	/** Used for rows made after this call. */
	public void setMenuCreator(SwipeMenuCreator creator) {
		// Rows already built keep their old menu, because MenuRow calls the creator only in its
		// constructor.
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuListener = listener;
	}

	/** Wraps each row of the adapter with its swipe menu. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any row open under the old adapter is forgotten, since its view will not come back.
		mOpenRow = null;
		// A null adapter clears the list. Because a header exists, ListView wraps this adapter
		// again and shifts positions past the header before calling it.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every gesture starts here, since the down reaches onInterceptTouchEvent first; down sets
		// the state that track reads later.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(ev);
			if (mSwallow) {
				// Intercepting the down keeps it from the row, so a tap that only closes the open
				// row clicks nothing.
				return true;
			}
		} else if (track(ev)) {
			// Once track claims the gesture, the children get a cancel and the remaining events go
			// to onTouchEvent.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down was already handled during interception, so only moves and ends are tracked
		// here.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && track(ev)) {
			return true;
		}
		// A swallowed gesture consumes the event without ListView scrolling or clicking.
		return mSwallow || super.onTouchEvent(ev);
	}

	/**
	 * Starts a gesture: finds the touched row and closes the open one unless the touch is on its
	 * menu. A touch on the open row's content only closes it.
	 */
	private void down(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = mLastY = ev.getY();
		mState = NONE;
		mSwallow = false;
		// pointToPosition returns a list position that counts the header; subtracting the first
		// visible position gives the child index. A miss returns -1, and getChildAt then returns
		// null.
		View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
		// The header is a TextView, not a MenuRow, so touching it leaves mTouchRow null.
		mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
		// On screen the open menu starts at getRight minus scrollX. Example: a 1080 px row with a
		// 300 px menu open puts the content at x below 780. A down on that content, or on any
		// other row, closes the open row.
		if (mOpenRow != null && (mTouchRow != mOpenRow
				|| mDownX < mOpenRow.getRight() - mOpenRow.getScrollX())) {
			// Only a touch on the same row's content is swallowed; a touch on another row closes
			// the open one and the gesture still goes on.
			mSwallow = mTouchRow == mOpenRow;
			close();
		}
		// Read after close, so a row that was just closed starts from 0.
		mDownScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
	}

	/**
	 * Follows a move or the end of a gesture. Returns true while the gesture swipes a row or pulls
	 * the header (or is swallowed), so the ListView itself neither scrolls nor clicks.
	 */
	private boolean track(MotionEvent ev) {
		int action = ev.getActionMasked();
		boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (mSwallow) {
			// The swallow lasts until the up or cancel, then clears itself.
			mSwallow = !end;
			return true;
		}
		// Offsets are taken from the down rather than from the last event, so the swipe follows
		// the finger from where it landed.
		float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
		if (action == MotionEvent.ACTION_MOVE) {
			if (mState == NONE) {
				// A swipe needs movement past the slop that is mostly horizontal, in either
				// direction, on a row with a menu. A row with no items has menuWidth 0 and never
				// swipes.
				if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy) && mTouchRow != null
						&& mTouchRow.menuWidth > 0) {
					mState = SWIPE;
				} else if (dy > mSlop && dy > Math.abs(dx) && mEnablePullRefresh && !mRefreshing
						&& getFirstVisiblePosition() == 0) {
					mState = PULL;
				}
				if (mState != NONE) {
					// Ends the press or tap the ListView may have started for this touch.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mState == SWIPE) {
				// The new scroll is the start scroll minus dx, clamped to 0..menuWidth. Example:
				// with a 300 px menu, a start of 0 and a finger 120 px to the left, dx is -120 and
				// the scroll becomes 120. Moving right past the start clamps it to 0.
				mTouchRow.scrollTo(Math.max(0, Math.min(mTouchRow.menuWidth, mDownScroll - (int) dx)), 0);
			} else if (mState == PULL) {
				// Grows by the step since the last move, so the header follows the finger one to
				// one; pulling back up shrinks it but never below 0.
				setVisibleHeight(mVisibleHeight + (int) (ev.getY() - mLastY));
				// Tells the user whether letting go now would start a refresh.
				mHeader.setText(mVisibleHeight > mHeaderHeight ? RELEASE_TEXT : PULL_TEXT);
			}
			mLastY = ev.getY();
			// While the state is NONE the event goes on to ListView, so ordinary scrolling and
			// taps still work below the slop.
			return mState != NONE;
		}
		// Any other action, or an end with no swipe or pull, is left to ListView.
		if (!end || mState == NONE) {
			return false;
		}
		if (mState == SWIPE) {
			// Any net leftward swipe ended by an up opens the row fully, however short. A
			// rightward swipe or a cancel closes the row, or snaps it back if it was not the open
			// one.
			if (dx < 0 && action == MotionEvent.ACTION_UP) {
				open(mTouchRow);
			} else if (mTouchRow == mOpenRow) {
				close();
			} else {
				// A row that was not open just snaps back, and mOpenRow stays as it is.
				mTouchRow.scrollTo(0, 0);
			}
		} else if (mVisibleHeight > mHeaderHeight && action == MotionEvent.ACTION_UP) {
			mRefreshing = true;
			mHeader.setText(REFRESHING_TEXT);
			// The header is held at full height until stopRefresh folds it.
			setVisibleHeight(mHeaderHeight);
			if (mListener != null) {
				mListener.onRefresh();
			}
		} else {
			setVisibleHeight(0);
		}
		mState = NONE;
		// The end event is consumed so ListView does not treat the release as a click.
		return true;
	}

	private void setVisibleHeight(int height) {
		// Clamps negative heights from an upward pull to 0.
		mVisibleHeight = Math.max(0, height);
		mHeader.setHeight(mVisibleHeight);
	}

	private void open(MenuRow row) {
		// Keeps at most one row open.
		if (mOpenRow != row) {
			close();
		}
		row.scrollTo(row.menuWidth, 0);
		mOpenRow = row;
	}

	private void close() {
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
			mOpenRow = null;
		}
	}

	/**
	 * A row: the adapter's view, with the menu laid out just right of it. Scrolling the row by the
	 * menu's width shows the menu.
	 */
	private class MenuRow extends ViewGroup {
		final View content;
		/**
		 * Built per row by the creator; the order of its items gives the index passed to the click
		 * listener.
		 */
		final SwipeMenu menu;
		final LinearLayout menuView;
		/**
		 * Sum of the item widths in px. It is the furthest the row can scroll and the exact width
		 * given to the menu.
		 */
		int menuWidth;
		/**
		 * Updated by getView each time the row is bound, so a menu click reports the row's current
		 * adapter position.
		 */
		int position;

		MenuRow(Context context, View content) {
			super(context);
			this.content = content;
			menu = new SwipeMenu(context);
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			menuView = new LinearLayout(context);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView title = new TextView(context);
				title.setBackground(item.getBackground());
				title.setText(item.getTitle());
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				title.setTextColor(item.getTitleColor());
				title.setGravity(Gravity.CENTER);
				final int index = i;
				title.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the row before the listener runs, so the listener sees no open
						// row.
						close();
						if (mMenuListener != null) {
							// position is read at click time, so it reflects the row's latest
							// binding.
							mMenuListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				menuView.addView(title, new LinearLayout.LayoutParams(item.getWidth(),
						LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
			addView(content);
			addView(menuView);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The content takes the full width the list offers and its own height, and the row
			// becomes as tall as the content.
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
			int height = content.getMeasuredHeight();
			// The menu gets exactly menuWidth and the content's height, so its buttons fill the
			// row vertically.
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			content.layout(0, 0, r - l, b - t);
			// Places the menu just past the right edge, off screen until the row scrolls by
			// menuWidth.
			menuView.layout(r - l, 0, r - l + menuWidth, b - t);
		}
	}

	/** The caller's adapter, each row wrapped in a {@link MenuRow}; all else is passed through. */
	private class MenuAdapter implements ListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		/** A reused row comes back closed, with its content handed to the caller's adapter. */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a MenuRow is reused, and the caller's adapter gets back the content it made
			// earlier.
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = mAdapter.getView(position, row == null ? null : row.content, parent);
			// If the caller returns a different view from the one offered, a new row wraps it and
			// the old row is dropped.
			if (row == null || row.content != content) {
				row = new MenuRow(getContext(), content);
			} else if (row == mOpenRow) {
				// A reused row that was open is closed so it does not show as open at another
				// position.
				close();
			}
			row.position = position;
			return row;
		}

		@Override public boolean areAllItemsEnabled() { return mAdapter.areAllItemsEnabled(); }
		/**
		 * Positions pass through unchanged because ListView's header wrapper has already shifted
		 * them past the header.
		 */
		@Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
		/**
		 * Observers attach to the caller's adapter, so its notifyDataSetChanged reaches the list
		 * directly.
		 */
		@Override public void registerDataSetObserver(DataSetObserver observer) { mAdapter.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { mAdapter.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return mAdapter.getCount(); }
		@Override public Object getItem(int position) { return mAdapter.getItem(position); }
		@Override public long getItemId(int position) { return mAdapter.getItemId(position); }
		@Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
		@Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
		@Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }
		@Override public boolean isEmpty() { return mAdapter.isEmpty(); }
	}
}
