/*
 * Supplies a ViewPager2 with fragments held in a plain list, returning the stored instance for
 * each position. setFragments only appends, while RemoveFragments detaches every held fragment
 * from the manager and empties the list.
 */
package com.brinovia.feasyhome.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragAdapter extends FragmentStateAdapter {

    List<Fragment> mfragments = new ArrayList<>();

    private FragmentManager fragmentManager;

    public FragAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
    }

    /**
     * Each removal commits right away with commitNow, so all fragments are gone from the manager
     * before the list is cleared and the pager is told to redraw. An empty list skips everything,
     * including the notify.
     */
    public void RemoveFragments(){
        if(mfragments.size()>0){
            for(int i=0;i<mfragments.size();i++) {
                fragmentManager.beginTransaction().remove(mfragments.get(i)).commitNow();
            }
            mfragments.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without calling notifyDataSetChanged, so the caller decides when the pager learns of
     * the new items.
     */
    public void setFragments(List<Fragment> list){
        mfragments.addAll(list);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mfragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mfragments.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


}
