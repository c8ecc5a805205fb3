/*
 * A GridLayoutManager that, when auto columns are enabled, raises the requested span count to fit
 * the RecyclerView's width. The spanCount field keeps the count last passed to setSpanCount, and
 * the superclass holds the computed count. Attaching to a window computes the count; if the view
 * has no width yet, a one-shot global layout listener computes it again after layout.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak so the manager does not keep a detached RecyclerView alive; emptied on detach so
	 * calculateSpanCount falls back to the requested count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;
		
		public GridLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		

		@SuppressWarnings("deprecation")
		@Override 
		public final void onGlobalLayout() { 
		    
			View view = recyclerView; 
		    
			// Removes itself first so it runs only once; SDK 16 added the new method name.
			if (android.os.Build.VERSION.SDK_INT < 16) { 
		        view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		    } 
			else { 
		        view.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		    }

			// The computed count is applied without replacing the requested one it is computed from.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		    
		}

	}
	
	/**
	 * Only counts from spanCount to spanCount + 8 are tried. Example: width 1080, preferred width
	 * 600, spanCount 2 gives a desired width of 300; 2, 3 and 4 columns give 540, 360 and 270,
	 * differences 240, 60 and 30; 5 columns gives 216, difference 84, which exceeds 30, so the
	 * loop stops and returns 4.
	 */
	protected final int calculateSpanCount(final int spanCount) {
		  
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			  return spanCount;
		}

		if (recyclerView.getWidth() == 0) { 
				// not laid out yet, recalculate once the width is known
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView)); 
			return spanCount;
		}
		else {
			
			Context context = recyclerView.getContext();
			
			if (ThemeUtils.isAutoColumnsEnabled(context)) {
				
			  int gridWidth = recyclerView.getWidth();
			  int desiredColumnWidth = ThemeUtils.getPreferredGridWidth(context) / spanCount;
			  
			  int smallestDiff = Integer.MAX_VALUE;
			  int bestNumberOfColumns = spanCount;
			  int previousDiff = Integer.MAX_VALUE;
			  int setSize = 9;

			  // try up to setSize column counts, stop as soon as the difference grows again
			  for (int i = 0; i < setSize; ++i) {
			      int numberOfColumns = i + spanCount;
			      int columnWidth = gridWidth / numberOfColumns;
			      int diffToDesiredWidth = Math.abs(columnWidth - desiredColumnWidth);
			      if (diffToDesiredWidth < smallestDiff) {
			          smallestDiff = diffToDesiredWidth;
			          bestNumberOfColumns = numberOfColumns;
			      } 
			      else if (diffToDesiredWidth > previousDiff) {
			    	  break;
			      }
			      previousDiff = diffToDesiredWidth;
			  } 
			  return bestNumberOfColumns;
			  
			}
			else {
				return spanCount;
			}
		}		
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the requested count so later recalculations start from it rather than from a
		// computed count.
		this.spanCount = spanCount;
	}
	
    @Override 
    public void onAttachedToWindow(RecyclerView view) {
    	super.onAttachedToWindow(view);
    	recyclerViewRef = new WeakReference<>(view);
    	super.setSpanCount(calculateSpanCount(spanCount));
    }	
	
    @Override 
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    	super.onDetachedFromWindow(view, recycler);
    	recyclerViewRef = new WeakReference<>(null);
    }
	
}
