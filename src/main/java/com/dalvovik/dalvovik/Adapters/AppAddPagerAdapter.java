package com.dalvovik.dalvovik.Adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages that are plain views, kept in the order they were added.
 */
public class AppAddPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<>();

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void addView(View view) {
        views.add(view);
    }

    /**
     * Removes the page and returns the index it had. The pager drops and takes back the adapter,
     * so it lets go of the removed view.
     */
    public int removeView(ViewPager pager, View view) {
        pager.setAdapter(null);
        int position = views.indexOf(view);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    public void clearViews(ViewPager pager) {
        pager.setAdapter(null);
        views.clear();
        pager.setAdapter(this);
    }
}
