/*
 * Gives the whole process one FamilyModel through a static instance built when the class loads, so
 * every screen that calls getFamilyModel shares the same LiveData.
 */
package com.brinovia.feasyhome.logic;

import android.content.Context;

/**
 * Holds the one FamilyModel of the process.
 */
public class FamilyModelFactory {
    private static final FamilyModelFactory instance = new FamilyModelFactory();
    private final FamilyModel familyModel = new FamilyModel();
    private Context context;

    public static FamilyModelFactory getInstance() {
        return instance;
    }

    public void setFamilyModelContext(Context context) {
        this.context = context;
    }

    public FamilyModel getFamilyModel() {
        return familyModel;
    }
}
