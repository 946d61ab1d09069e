/*
 * Builds and at once shows a dropdown popup of web page actions, turning each tap into one
 * OnWebPageMenuItemClicked callback. The constructor inflates the layout, wires five image buttons
 * to onClick and a list of text rows to an anonymous item listener, then anchors the popup below
 * the given view. Both paths map the tap to a WEB_PAGE_MENU_ITEM_ID and forward it only when a
 * listener was supplied; the popup does not dismiss itself after a tap.
 */
package acr.browser.lightning.avd.ui.menus;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.ui.interfaces.OnWebPageMenuItemClicked;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

public class WebPageMenu extends PopupWindow implements View.OnClickListener {

    /**
     * May be null; both click paths check it before calling and otherwise drop the tap.
     */
    private OnWebPageMenuItemClicked listener;

    /**
     * Constructing the menu is enough to display it, since the last step calls showAsDropDown on
     * anchor; canForward decides whether the forward button can be tapped.
     */
    public WebPageMenu(final Context context, View anchor, boolean canForward, final OnWebPageMenuItemClicked listener) {
        super(LayoutInflater.from(context).inflate(R.layout.menu_web_page, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.listener = listener;

        ImageButton imgFwd = (ImageButton) getContentView().findViewById(R.id.menu_web_fwd);
        // When canForward is false the button is disabled, so onClick never receives FORWARD from
        // it, and the grey icon shows that state.
        imgFwd.setEnabled(canForward);
        imgFwd.setImageResource(canForward ? R.drawable.ic_arrow_forward_black_24dp : R.drawable.ic_arrow_forward_grey_24dp);
        imgFwd.setOnClickListener(this);
        getContentView().findViewById(R.id.menu_web_pro).setOnClickListener(this);
        getContentView().findViewById(R.id.menu_web_home).setOnClickListener(this);
        getContentView().findViewById(R.id.menu_web_refresh).setOnClickListener(this);
        getContentView().findViewById(R.id.menu_web_star).setOnClickListener(this);
        ListView options = (ListView) getContentView().findViewById(R.id.menu_web_options);

        // Rows come from the string array in order; the switch below assumes that order matches
        // PRO, CLEAR_CACHE, SHARE_PAGE, DOWNLOADS, SETTINGS, TUTORIAL.
        String[] choices = context.getResources().getStringArray(R.array.menu_web_options_free);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.menu_web_page_text_item, choices);
        options.setAdapter(adapter);
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID clickedId;
                // Shifting by one makes the first row, position 0, hit case -1 (PRO); a tap on
                // position 3 becomes case 2 and sends DOWNLOADS, and position 5 sends TUTORIAL.
                switch (position - 1) {
                    case -1:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.PRO;
                        break;
                    case 0:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.CLEAR_CACHE;
                        break;
                    case 1:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.SHARE_PAGE;
                        break;
                    case 2:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.DOWNLOADS;
                        break;
                    case 3:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.SETTINGS;
                        break;
                    case 4:
                        clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.TUTORIAL;
                        break;
                    // A row added to the string array needs a matching case here, otherwise its
                    // taps are dropped.
                    default:
                        return; // no action for other positions
                }
                if (listener != null) listener.onMenuItemClicked(clickedId);
            }
        });

        // setElevation only exists from API 21, so older devices show the popup without the raised
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(10);
        }

        //Set background drawable
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        //Make the popup outside dismissable
        setOutsideTouchable(true);
        // Offsets of zero place the popup directly under the anchor's bottom-left corner.
        showAsDropDown(anchor, 0, 0);
    }

    /**
     * Maps the id of the tapped image button to its menu item; only the five buttons given this
     * listener in the constructor reach a case, any other id returns without a callback.
     */
    @Override
    public void onClick(View v) {
        OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID clickedId;
        switch (v.getId()) {
            case R.id.menu_web_fwd:
                clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.FORWARD;
                break;
            case R.id.menu_web_pro:
                clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.PRO;
                break;
            case R.id.menu_web_home:
                clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.HOME;
                break;
            case R.id.menu_web_refresh:
                clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.REFRESH;
                break;
            case R.id.menu_web_star:
                clickedId = OnWebPageMenuItemClicked.WEB_PAGE_MENU_ITEM_ID.STAR;
                break;
            default:
                return;
        }
        if (listener != null) listener.onMenuItemClicked(clickedId);
    }

}
