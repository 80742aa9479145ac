package com.calrera.lagurohanikristen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes the span count depending on the width of the layout.
 * Starts from the span count passed to the constructor and, where needed, raises the
 * number of columns so that their width stays close to the intended column width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * The span count passed to the constructor or last set from outside, used as the starting
   * count for each computation. Computed counts don't replace it.
   */
  protected int spanCount;
  /**
   * Weak, so the manager does not keep a RecyclerView alive. It holds null while detached.
   */
  protected WeakReference<RecyclerView> recyclerRef;

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public ColumnLayoutListener(final RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    /**
     * Runs once: it removes itself, then recomputes now that the width is known. Before API 16
     * only the older method name exists.
     */
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(final Context context, final int spanCount) {
    super(context, spanCount);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  protected final int computeSpanCount(final int intendedSpanCount) {
    final RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return intendedSpanCount;
    }
    // A width of 0 means no layout has happened yet. The intended count is used for now and
    // recomputed after the first layout.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ColumnLayoutListener(recyclerView));
      return intendedSpanCount;
    }

    final Context context = recyclerView.getContext();

    // Portrait always keeps the intended count.
    if (!DisplayUtils.isLandscape(context)) {
      return intendedSpanCount;
    }

    final int width = recyclerView.getWidth();
    // Example: a reference width of 1080 over 3 spans gives a target of 360. For a width of 1920,
    // 3, 4 and 5 spans give 640, 480 and 384. Six spans give 320, whose diff of 40 exceeds 24, so
    // 5 is returned.
    final int intendedColumnSize = DisplayUtils.getReferenceWidth(context) / intendedSpanCount;
    int bestSpanCount = intendedSpanCount;
    int bestDiff = Integer.MAX_VALUE;
    int previousDiff = Integer.MAX_VALUE;

    // Increase the span count to find the closest column width
    for (int i = 0; i < 9; i++) {
      final int currentSpanCount = intendedSpanCount + i;
      final int currentSpanCountWidth = width / currentSpanCount;
      final int currentDiff = Math.abs(currentSpanCountWidth - intendedColumnSize);
      if (currentDiff < bestDiff) {
        bestDiff = currentDiff;
        bestSpanCount = currentSpanCount;
      } else if (currentDiff > previousDiff) {
        // Stop computing when the difference starts growing
        return bestSpanCount;
      }
      previousDiff = currentDiff;
    }
    return bestSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerRef = new WeakReference<RecyclerView>(recyclerView);

    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;   // Remember the span count
  }

}
