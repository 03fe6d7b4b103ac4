/*
 * Routes every options-menu choice to an abstract method, so each subclass decides what refresh,
 * home, favorites, likes, search, profile and payment mean for it while the menu stays the same
 * everywhere.
 */
package com.telrarex.vkapp.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.telrarex.common.app.AppManager;
import com.telrarex.vkapp.R;

/**
 * The feed's base: holds the app object, shows status lines and large images, and offers the feed's
 * views and screens in the options menu.
 */
public abstract class BaseActivity extends com.telrarex.common.BaseActivity {

    /**
     * Left for subclasses to set; nothing here assigns it.
     */
    protected AppManager app;

    public void showStatus(String status) {
        showToast(status);
    }

    public void showImage(Bitmap bitmap) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        // Keeps the image's aspect ratio when the dialog sizes the view.
        view.setAdjustViewBounds(true);
        // A new dialog is made on each call and not kept in a field.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id is its title's string resource id, which is what onOptionsItemSelected
        // compares against; the fourth argument, 0 to 6, sets the order shown.
        menu.add(Menu.NONE, R.string.menu_item_refresh, 0, R.string.menu_item_refresh);
        menu.add(Menu.NONE, R.string.menu_item_home, 1, R.string.menu_item_home);
        menu.add(Menu.NONE, R.string.menu_item_favorites, 2, R.string.menu_item_favorites);
        menu.add(Menu.NONE, R.string.menu_item_my_likes, 3, R.string.menu_item_my_likes);
        menu.add(Menu.NONE, R.string.menu_item_search, 4, R.string.menu_item_search);
        menu.add(Menu.NONE, R.string.menu_item_profile, 5, R.string.menu_item_profile);
        menu.add(Menu.NONE, R.string.menu_item_payment, 6, R.string.menu_item_payment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.menu_item_refresh) {
            refreshFeed();
        } else if (id == R.string.menu_item_home) {
            showHome();
        } else if (id == R.string.menu_item_favorites) {
            showFavorites();
        } else if (id == R.string.menu_item_my_likes) {
            showMyLikes();
        } else if (id == R.string.menu_item_search) {
            showSearchDialog();
        } else if (id == R.string.menu_item_profile) {
            openProfile();
        } else if (id == R.string.menu_item_payment) {
            openPayment();
        } else {
            // Ids not in this menu go to the platform, which returns false for them by default.
            return super.onOptionsItemSelected(item);
        }
        // Returning true tells the framework the choice was handled here.
        return true;
    }

    public abstract void showHome();

    public abstract void showFavorites();

    public abstract void showMyLikes();

    public abstract void showSearchDialog();

    public abstract void refreshFeed();

    public abstract void openProfile();

    public abstract void openPayment();

    /**
     * Not called from this class; it takes an interval in seconds.
     */
    protected abstract void showInterstitialIfDue(int intervalSeconds);
}
