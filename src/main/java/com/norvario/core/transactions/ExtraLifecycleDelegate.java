package com.norvario.core.transactions;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Activity events that a CoordinatorActivity hands on to whoever registered through
 * addExtraLifecycleDelegate. Written in Java so that a fragment gets onActivityResult from
 * Fragment and onBackPressed from OCVFragment.
 */
public interface ExtraLifecycleDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    default void onNewIntent(Intent intent) {}

    /** @return true when the back press was consumed */
    boolean onBackPressed();

    default boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    void onPermissions(int requestCode, String[] permissions, int[] grantResults);
}
