package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/**
 * A screen of the larger app that the account screen opens; what it shows is not part of this
 * module, so it opens with its label only.
 */
public class ForumSettingsActivity extends BaseActivity {
}
