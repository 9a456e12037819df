package com.brinovia.feasyhome.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shared base of the Java screens. It adds nothing to AppCompatActivity yet.
 */
public class BaseActivity extends AppCompatActivity {
}
