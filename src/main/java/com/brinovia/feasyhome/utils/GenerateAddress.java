/*
 * Lazily creates one shared instance that derives group addresses by adding a number to a fixed
 * base, e.g. 5 gives 0xC005 for lights and 0xC006 for curtains.
 */
package com.brinovia.feasyhome.utils;

public class GenerateAddress {
    private static volatile GenerateAddress instance;

    public static GenerateAddress getInstance() {
        // Double-checked locking: the volatile field and the second null test under the class lock
        // mean only one instance is ever built.
        if (instance == null) {
            synchronized (GenerateAddress.class) {
                if (instance == null) {
                    instance = new GenerateAddress();
                }
            }
        }
        return instance;
    }

    public int GenerateLightGroupAdr(int num){
        return 0xC000+num;
    }

    public int GenerateCurtainGroupAdr(int num){
        return 0xC001+num;
    }
}
