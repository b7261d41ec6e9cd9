package com.pelvivia.xy.main;

import com.zhy.autolayout.AutoLayoutActivity;

/**
 * Base of the screens that host support fragments (the page reader): a FragmentActivity whose
 * layouts are scaled like the other screens'.
 */
public abstract class BaseFragmentActivity extends AutoLayoutActivity {
}
