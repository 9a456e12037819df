package com.brinovia.feasyhome.logic;

import androidx.lifecycle.MutableLiveData;

import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.RoomBean;

import java.util.ArrayList;

/**
 * The families, rooms and selection the Java screens share: the family list (null when empty), the
 * current family, its rooms (null when empty), and two events (a room to refresh, 999 = all rooms;
 * a refresh of the device tab).
 */
public class FamilyModel {
    /**
     * Holds null rather than an empty list; JoinFamilyActivity stores it that way.
     */
    private final MutableLiveData<ArrayList<FamilyBean>> familyBeans = new MutableLiveData<>();
    /**
     * AddSceneActivity needs this set before it saves.
     */
    private final MutableLiveData<FamilyBean> current_familyBean = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<RoomBean>> roomBeans = new MutableLiveData<>();
    /**
     * 999 means every room; any other value names one room.
     */
    private final MutableLiveData<Integer> roomid = new MutableLiveData<>();
    private final MutableLiveData<String> needrefresh = new MutableLiveData<>();

    public MutableLiveData<ArrayList<FamilyBean>> getFamilyBeans() {
        return familyBeans;
    }

    public MutableLiveData<FamilyBean> getCurrent_familyBean() {
        return current_familyBean;
    }

    public MutableLiveData<ArrayList<RoomBean>> getRoomBeans() {
        return roomBeans;
    }

    public MutableLiveData<Integer> getRoomid() {
        return roomid;
    }

    public MutableLiveData<String> getNeedrefresh() {
        return needrefresh;
    }
}
