/*
 * Supplies one TopItemFragment page for each TopSheetParam and passes the param's display name and
 * item code as the "name" and "code" arguments. updateData replaces the list contents in place.
 * getItemId and containsItem identify pages by item code rather than by position, so saved
 * fragments are kept or dropped according to which codes are still in the list.
 */
package com.app.rtt.viewer.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.TopItemFragment;

import java.util.ArrayList;
import java.util.List;

public class TopParamsAdapter extends FragmentStateAdapter {

    private List<TopSheetParam> topSheetParamList;
    private FragmentActivity activity;

    public TopParamsAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        activity = fragmentActivity;
        topSheetParamList = new ArrayList<>();
    }

    public TopParamsAdapter(@NonNull FragmentActivity fragmentActivity, List<TopSheetParam> topSheetParamList) {
        super(fragmentActivity);
        activity = fragmentActivity;
        this.topSheetParamList = topSheetParamList;
    }

    /**
     * Changes the held list in place; with the second constructor, that is the caller's own list.
     */
    public void updateData(List<TopSheetParam> topSheetParams) {
        topSheetParamList.clear();
        topSheetParamList.addAll(topSheetParams);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle args = new Bundle();
        args.putString("name", topSheetParamList.get(position).getParamString(activity));
        args.putString("code", topSheetParamList.get(position).getItemCode());

        Fragment fragment = new TopItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return topSheetParamList.size();
    }

    @Override
    public long getItemId(int position) {
        // An id is the hash of the item code, widened to long. Two codes with equal hashes would
        // count as one page, and a null code throws here.
        return topSheetParamList.get(position).getItemCode().hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must stay consistent with getItemId, because the pager asks this after updateData to
        // decide which saved fragments are still valid.
        return topSheetParamList.stream().anyMatch(p -> p.getItemCode().hashCode() == itemId);
    }

}
