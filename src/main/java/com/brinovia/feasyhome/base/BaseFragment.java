/*
 * An empty subclass of the AndroidX Fragment that adds no fields or behaviour.
 */
package com.brinovia.feasyhome.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
