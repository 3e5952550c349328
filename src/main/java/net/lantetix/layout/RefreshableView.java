/*
 * Adds a pull-down header above this layout's content. The header is inflated as child 0 and
 * hidden by a negative top margin equal to its height, and each drag sets that margin from the
 * distance pulled. When the content at child 1 is scrolled to its top, a downward move is
 * intercepted. Releasing once the margin reaches zero locks the header open and calls the
 * listener, which must later call finishRefresh to hide it and allow pulls again.
 */
package net.lantetix.layout;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.lantetix.metro.R;

/**
 * 下拉更新：包住畫面的 ScrollView，捲到最上面再往下拉時露出頂部的提示，拉過提示的高度放開就更新
 */
public class RefreshableView extends LinearLayout {
	private View refreshView;
	private ImageView indicator;
	private ProgressBar progress;
	private TextView refresh_hint, refresh_time;
	/**
	 * This is the header's height from its layout params, so the margin runs from minus this
	 * (hidden) to zero (fully shown).
	 */
	private int headerHeight;
	/**
	 * Holds the Y of the last ACTION_DOWN, set by either handler; the pull distance is measured
	 * from here.
	 */
	private float downY;
	/**
	 * Set from a release past the threshold until finishRefresh, so every touch in between is
	 * swallowed and no move is intercepted.
	 */
	private boolean isRefreshing = false;
	private RefreshListener refreshListener;

	public interface RefreshListener {
		void onRefresh(RefreshableView view);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshView = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, this, false);
		indicator = (ImageView) refreshView.findViewById(R.id.indicator);
		progress = (ProgressBar) refreshView.findViewById(R.id.progress);
		refresh_hint = (TextView) refreshView.findViewById(R.id.refresh_hint);
		refresh_time = (TextView) refreshView.findViewById(R.id.refresh_time);
		// This is read before the header is laid out, so the header layout needs a fixed pixel
		// height; a wrap or match value would be a negative constant here.
		headerHeight = refreshView.getLayoutParams().height;
		setHeaderMargin(-headerHeight);
		addView(refreshView, 0);
	}

	public void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	/** 更新完成：收起提示並記下時間 */
	public void finishRefresh() {
		isRefreshing = false;
		progress.setVisibility(View.GONE);
		indicator.setVisibility(View.VISIBLE);
		refresh_time.setText(DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
		setHeaderMargin(-headerHeight);
	}

	/** 內容捲在最上面又往下拉時，攔下觸控自己處理 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			return false;
		}
		// The gesture is taken only for a move below the down point while the content after the
		// header is at scroll 0.
		return e.getAction() == MotionEvent.ACTION_MOVE && !isRefreshing && e.getY() > downY
				&& getChildAt(1).getScrollY() == 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (isRefreshing) {
			return true;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The margin is half the drag, floored at zero, minus the header height. With a 60 px
			// header, a 100 px drag gives 50 - 60 = -10 and a 130 px drag gives 65 - 60 = 5.
			int margin = (int) Math.max(e.getY() - downY, 0) / 2 - headerHeight;
			setHeaderMargin(margin);
			boolean pulled = margin >= 0;
			refresh_hint.setText(pulled ? R.string.refresh_release_text : R.string.refresh_down_text);
			indicator.setImageResource(pulled ? R.drawable.refresh_arrow_up : R.drawable.refresh_arrow_down);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel counts as a release, and without a listener the header always springs back.
			if (headerMargin() >= 0 && refreshListener != null) {
				isRefreshing = true;
				setHeaderMargin(0);
				indicator.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				refreshListener.onRefresh(this);
			} else {
				setHeaderMargin(-headerHeight);
			}
			break;
		}
		return true;
	}

	private int headerMargin() {
		return ((LinearLayout.LayoutParams) refreshView.getLayoutParams()).topMargin;
	}

	private void setHeaderMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
		lp.topMargin = margin;
		refreshView.setLayoutParams(lp);
	}
}
