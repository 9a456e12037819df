/*
 * Supplies a ViewPager2 with room fragments, keeping at most one fragment per room id.
 * setFragments merges a new list into the held one and notifies. RemoveFragments detaches every
 * held fragment from the manager with immediate commits and empties the list.
 */
package com.brinovia.feasyhome.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brinovia.feasyhome.ui.RoomFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class FragAdapter2 extends FragmentStateAdapter {

    List<RoomFragment> mfragments = new ArrayList<>();

    private FragmentManager fragmentManager;

    public FragAdapter2(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
    }

    public void RemoveFragments(){
        if(mfragments.size()>0){
            for(int i=0;i< mfragments.size();i++) {
                fragmentManager.beginTransaction().remove(mfragments.get(i)).commitNow();
            }
            mfragments.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Each incoming fragment is appended only if no held fragment has the same room id. The check
     * runs against the list as it grows, so duplicates within one call are dropped too. For
     * example, held ids 3 and 7 plus incoming 7, 9, 9 append a single fragment for room 9.
     */
    public void setFragments(List<RoomFragment> list){
        for(int i=0;i< list.size();i++) {
            // An exception for one element, such as a fragment without a room bean, skips only
            // that element and the loop goes on.
            try {
                RoomFragment roomFragment = list.get(i);
                Optional<RoomFragment> first = mfragments.parallelStream().filter(item -> item.getRoomBean().getId() == roomFragment.getRoomBean().getId()).findFirst();
                if (!first.isPresent()){
                    mfragments.add(roomFragment);
                }
            }
            catch (Exception ex){}
        }
        notifyDataSetChanged();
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
