/*
 * Builds styled dialogs: one with a title, a message and two buttons, and one that shows a web
 * page in a WebView. Both public overloads of getActionsDialog read their string resources with
 * context.getText and pass them to one private builder, which inflates the layout, fills in the
 * texts and sets the listeners. The dialogs come back unshown and can be cancelled by the back
 * button or a touch outside.
 */
package acr.browser.lightning.avd.factories;

import acr.browser.lightning.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class DialogFactory
{
	/**
	 * Gets a dialog with default button labels; the negative button just dismisses it
	 */
	public static Dialog getActionsDialog(Context context, @StringRes int dialogTitle, @StringRes int dialogContent, View.OnClickListener onClickListener)
	{
		// Null labels keep the layout's own button texts, and a null negative listener makes that
		// button only dismiss the dialog.
		return getActionsDialog(context, context.getText(dialogTitle), context.getText(dialogContent), null, null, onClickListener, null);
	}
	
	/**
	 * Gets a dialog with 2 options and callbacks
	 */
	public static Dialog getActionsDialog(Context context, @StringRes int dialogTitle, @StringRes int dialogContent, @StringRes int negLabel, @StringRes int posLabel, View.OnClickListener positiveClickListener, View.OnClickListener negativeClickListener)
	{
		// The label order swaps here, because the private builder takes the positive label before
		// the negative one.
		return getActionsDialog(context, context.getText(dialogTitle), context.getText(dialogContent), context.getText(posLabel), context.getText(negLabel), positiveClickListener, negativeClickListener);
	}
	
	/**
	 * Gets a dialog with 2 options and callbacks
	 */
	private static Dialog getActionsDialog(Context context, CharSequence dialogTitle, CharSequence dialogContent, CharSequence posLabel, CharSequence negLabel, View.OnClickListener positiveClickListener, View.OnClickListener negativeClickListener)
	{
		//Create dialog
		final Dialog dialog = new Dialog(context, R.style.MaterialDialogStyle);
		// Must come before setContentView, since Android throws if a window feature is requested
		// after content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_actions);
		
		//Find views
		TextView title = (TextView) dialog.findViewById(R.id.actions_title);
		TextView content = (TextView) dialog.findViewById(R.id.actions_content);
		Button positive = (Button) dialog.findViewById(R.id.actions_btn_positive);
		Button negative = (Button) dialog.findViewById(R.id.actions_btn_negative);
		
		//Set texts
		if(dialogTitle != null && dialogTitle.length() > 0)
		{
			// A null or empty title takes the else branch, where the view is set to GONE and takes
			// no space.
			title.setText(dialogTitle);
			title.setVisibility(View.VISIBLE);
		}
		else
			title.setVisibility(View.GONE);
		content.setText(dialogContent);
		// A null or empty label leaves the text from the layout, which is how the short overload
		// gets its default labels.
		if(posLabel != null && posLabel.length() > 0) positive.setText(posLabel);
		if(negLabel != null && negLabel.length() > 0) negative.setText(negLabel);
		
		//Set listeners
		positive.setTag(dialog);
		// The dialog was stored as the tag just above, so a positive listener can get it with
		// v.getTag() and dismiss it; the builder never dismisses on a positive click.
		positive.setOnClickListener(positiveClickListener);
		if(negativeClickListener == null)
			negative.setOnClickListener(v -> {
                dialog.dismiss();
            });
		else
			negative.setOnClickListener(negativeClickListener);
		
		//Some end configurations
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	public static Dialog getWebViewDialog(Context context, String url)
	{
		//Create dialog
		final Dialog dialog = new Dialog(context, R.style.MaterialDialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_webview);
		
		//Find views
		WebView webView = (WebView) dialog.findViewById(R.id.dialog_webview);
		webView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
		// WebView has DOM storage off by default, and pages that use localStorage need it on.
		webView.getSettings().setDomStorageEnabled(true);
		webView.loadUrl(url);
		
		//Some end configurations
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
}
