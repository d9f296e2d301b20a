/*
 * Shows a four-page walkthrough, each page an image with a caption, in a ViewPager with a dot
 * indicator bound to it. The adapter builds three page layouts and reuses them by position modulo
 * three, so destroyItem leaves views in place. On reuse, a layout is taken out of the pager, then
 * filled with the new page and added back.
 */
package com.daltator.wififree.walkthrough;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltator.wififree.R;

public class WalkthroughFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
		pager.setAdapter(new WelcomeAdapter());
		
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageDots);
		circlePageIndicator.setViewPager(pager);
		
		return view;
	}
	
	private class WelcomeAdapter extends PagerAdapter {
		
		private final int imagesIds[] = new int[]{R.drawable.walkthrough1, R.drawable.walkthrough2, R.drawable.walkthrough3, R.drawable.walkthrough4};
        private final int textIds[] = new int[]{R.string.walkthrough1, R.string.walkthrough2, R.string.walkthrough3, R.string.walkthrough4};
    
        /**
         * There are three slots for four pages: position 3 maps to slot 0, so page 0's layout is
         * moved to page 3. With the pager's default of one page kept on each side, the three live
         * pages fall in different slots.
         */
        private final RelativeLayout[] layoutCache = new RelativeLayout[3];

		@Override
        public int getCount() {
            return imagesIds.length;
        }

		@Override
		public boolean isViewFromObject(View view, Object object) {
		  return view == object;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
		    int cachePosition = (position % layoutCache.length);
		    RelativeLayout layout;
	        ViewHolder holder;
		    
	        if (layoutCache[cachePosition] == null) {
	            layout = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_walkthrough_page, null);
	            layoutCache[cachePosition] = layout;
	            
	            holder = new ViewHolder();
	            holder.image = (ImageView) layout.findViewById(R.id.image);
	            holder.text = (TextView) layout.findViewById(R.id.text);
	            
	            holder.image.setWillNotCacheDrawing(true);
	            
	            layout.setTag(holder);
	        } else {
	            layout = layoutCache[cachePosition];
	            holder = (ViewHolder) layout.getTag();
	            
	            ImageView image = (holder.image);
	            if (null != image.getDrawable()) {
	              holder.image.setImageBitmap(null);
	              
	              Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
	            
	              if (null != bitmap) {
	                bitmap.recycle();
	              }
	            }

	            ((ViewPager) collection).removeView(layout);
	        }

	        // The slot comes from the position modulo three, but the content comes from the real
	        // position, so position 3 still gets the fourth image and caption.
	        holder.image.setImageResource(imagesIds[position]);
	        holder.text.setText(textIds[position]);

	        ((ViewPager) collection).addView(layout, 0);

	        return layout;
		}

		/**
		 * Views stay in the pager; the next instantiateItem for the same slot removes them and
		 * adds them back.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Do nothing, we keep the views for reuse.
		}
		
		private class ViewHolder {
            private ImageView image;
            private TextView text;
        }
	}

}
