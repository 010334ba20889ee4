package id.veldato.orgentunggalterbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

 /**
  * A grid that can choose its span count from the RecyclerView's measured width. The view is held
  * weakly and cleared on detach.
  */
 public class ColumnGridLayoutManager extends GridLayoutManager {
   protected WeakReference<RecyclerView> recyclerViewRef;
   protected int columnCount;
   
   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
      this.recyclerViewRef = new WeakReference<>(null);
   }

   /**
    * Returns spanCount unchanged when detached, not yet measured, or when adaptive columns are
    * off. spanCount must be positive, since it is a divisor. Candidates never go below spanCount.
    * Example: reference width 1200 with spanCount 3 gives a target of 400. At width 1000, 3 gives
    * 333 (diff 67), then 4 gives 250 (diff 150). The difference grew, so 3 is returned.
    */
   protected final int computeSpanCount(int spanCount) {
      RecyclerView recyclerView = this.recyclerViewRef.get();
      if (recyclerView == null) {
         return spanCount;
      }
      if (recyclerView.getWidth() == 0) {
         // The width is not known yet; compute again once the view is laid out
         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
         return spanCount;
      }
      Context context = recyclerView.getContext();
      if (DisplayUtils.hasAdaptiveColumns(context)) {
         int width = recyclerView.getWidth();
         int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
         int step = 0;
         int bestDiff = Integer.MAX_VALUE;
         int bestSpanCount = spanCount;
         int previousDiff = Integer.MAX_VALUE;
         // Try up to nine span counts, keeping the one whose column width is closest to the target
         while (step < 9) {
            int candidate = spanCount + step;
            int diff = Math.abs(width / candidate - targetColumnWidth);
            if (diff < bestDiff) {
               bestSpanCount = candidate;
               bestDiff = diff;
            } else if (diff > previousDiff) {
               return bestSpanCount;
            }
            step++;
            previousDiff = diff;
         }
         return bestSpanCount;
      }
      return spanCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView recyclerView) {
      super.onAttachedToWindow(recyclerView);
      this.recyclerViewRef = new WeakReference<>(recyclerView);
      // Starts from columnCount, the base count; the computed count leaves it as it is.
      super.setSpanCount(this.computeSpanCount(this.columnCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(recyclerView, recycler);
      this.recyclerViewRef = new WeakReference<>(null);
   }

   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      // A count set from outside (or by the constructor) is the base that every computation starts
      // from, so the same width always gives the same count.
      this.columnCount = spanCount;
   }
   
   protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;
      
      public GridLayoutListener(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         }
         else {
            this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
      }
   }
 }
