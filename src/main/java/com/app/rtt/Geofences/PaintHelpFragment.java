/*
 * A help screen that shows a ViewPager of PAGE_COUNT pages, each built by PageFragment.newInstance
 * with its index. A close button reports to an optional OnCloseListener. The close button's bottom
 * padding follows the system-bar inset.
 */
package com.app.rtt.Geofences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvito.updater.R;

public class PaintHelpFragment extends Fragment {

    private OnCloseListener listener;

    private View mView;
    private Button closeButton;

    static final int PAGE_COUNT = 3;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    public void setOnCloseListener(OnCloseListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(com.app.rtt.viewer.R.layout.paint_help_layout, container, false);
        closeButton = mView.findViewById(R.id.close_button);
        pager = mView.findViewById(com.app.rtt.viewer.R.id.pager);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Keeps the button's other padding and replaces only its bottom padding with the
        // system-bar height. The insets are then consumed, so child views do not receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            closeButton.setPadding(closeButton.getPaddingLeft(), closeButton.getPaddingTop(), closeButton.getPaddingRight(), insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, tapping close does nothing.
                if (listener != null)
                    listener.OnClose();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {

            }
        });

        return mView;
    }

    public interface OnCloseListener{
        void OnClose();
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
