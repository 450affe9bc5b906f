/*
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook and
 * makes its R.id.toolbar the action bar, with Up shown when the parent is reachable or the screen
 * is a detail screen; Up finishes the screen. Once created, the screen gets its toolbar colours
 * (onToolbarSwatchReady) and a delayed ad load (onDelayedAdLoad); each start is logged with
 * Analytics.
 */
package com.mivorio.dev391844.app598321;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

public abstract class MivorioActivity extends AppCompatActivity implements AdConfig {

    /**
     * The parent of a screen is the launcher listing the app's screens, so it is reachable from the
     * screens in that list. Every screen asks for the "material" navigation style, the only one.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity && Arrays.asList(
                    ((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** Full class names of the screens that have the launcher as parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout, which holds R.id.toolbar. */
    protected abstract void setContentView();

    /**
     * Toolbar colours for the screen's own views: the toolbar background, or -1 when it has no
     * plain colour, and a text colour, -1 when the toolbar theme gives it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once the screen is shown; screens load their ads again here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has found and inflated its views by now.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        boolean plainColor = background instanceof ColorDrawable;
        int color = plainColor ? ((ColorDrawable) background).getColor() : -1;
        if (getHandleCustomWindowColor() && plainColor) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenView(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /** Ends the menu a screen inflated with inflater; showMenu false keeps it from showing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
