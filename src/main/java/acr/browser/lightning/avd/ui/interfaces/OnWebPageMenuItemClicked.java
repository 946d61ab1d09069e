/*
 * Callback through which the web page menu reports which item was tapped, with one enum constant
 * per item.
 */
package acr.browser.lightning.avd.ui.interfaces;

public interface OnWebPageMenuItemClicked {
    void onMenuItemClicked(WEB_PAGE_MENU_ITEM_ID id);

    enum
    WEB_PAGE_MENU_ITEM_ID {
        FORWARD,
        REFRESH,
        STAR,
        HOME,
        PRO,
        CLEAR_CACHE,
        SHARE_PAGE,
        DOWNLOADS,
        SETTINGS,
        TUTORIAL
    }
}
