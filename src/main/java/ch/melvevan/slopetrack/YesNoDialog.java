/*
 * Shows a two-button confirmation dialog that runs an optional callback for the pressed button and
 * then closes. One constructor resolves its texts from resource ids, with no inner title and no
 * icon. The other constructor takes every text and the icon directly. Both only store values, and
 * onCreate builds the views from them when the dialog is shown.
 */
package ch.melvevan.slopetrack;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

public class YesNoDialog extends Dialog {
	
	/**
	 * Final fields are filled once in the constructor and read later in onCreate and the click
	 * handlers.
	 */
	final String message;
	final String title;
	final String innerTitle;
	final Callable<Void> yesListener;
	final Callable<Void> noListener;
	final String yesButtonText;
	final String noButtonText;
	final int iconId;
	
	/**
	 * Builds and shows the dialog in one step, with the default yes/no button texts from
	 * resources.
	 */
	public static void show(Context context, int messageId, int titleId, Callable<Void> yesListener, Callable<Void> noListener) {
		YesNoDialog dlg = new YesNoDialog(context, messageId, titleId, yesListener, noListener);
		dlg.show();
	}
	
	public static void show(Context context, String message, String title, String innerTitle, String yesButtonText, String noButtonText, int iconId, Callable<Void> yesListener, Callable<Void> noListener) {
		YesNoDialog dlg = new YesNoDialog(context, message, title, innerTitle, yesButtonText, noButtonText, iconId, yesListener, noListener);
		dlg.show();
	}
	
	/**
	 * Strings are resolved here with the given context, so the ids must exist. An empty innerTitle
	 * and an iconId of 0 keep the inner title row and the icon unused.
	 */
	public YesNoDialog(Context context, int messageId, int titleId, Callable<Void> yesListener, Callable<Void> noListener) {
		super(context, R.style.dialogTheme);
        Resources resources = context.getResources();
		this.message = resources.getString(messageId);
		this.title = resources.getString(titleId);
		this.innerTitle = "";
		this.yesListener = yesListener;
		this.noListener = noListener;
        this.yesButtonText = resources.getString(R.string.button_yes);
        this.noButtonText = resources.getString(R.string.button_no);
		this.iconId = 0;
		// The same title is also written into the layout's own title bar in onCreate.
		setTitle(title);        
	}
	
	/**
	 * innerTitle must not be null, because onCreate calls length() on it. The icon is only shown
	 * when innerTitle is non-empty.
	 */
	public YesNoDialog(Context context, String message, String title, String innerTitle, String yesButtonText, String noButtonText, int iconId, Callable<Void> yesListener, Callable<Void> noListener) {
		super(context, R.style.dialogTheme);
		this.message = message;
		this.title = title;
		this.innerTitle = innerTitle;
		this.yesListener = yesListener;
		this.noListener = noListener;
		this.yesButtonText = yesButtonText;
		this.noButtonText = noButtonText;
		this.iconId = iconId;
		setTitle(title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yesno_dialog);
		TextView textTitle = (TextView)findViewById(R.id.yesno_dialog_titlebar);
		textTitle.setText(title);
        TextView text = (TextView)findViewById(R.id.yesno_dialog_textview);
		text.setText(message);
		// For example, innerTitle "" with iconId 5 shows neither the inner title nor the icon,
		// since the icon check is nested inside this one.
		if (innerTitle.length() > 0) {
			LinearLayout titleLayout = (LinearLayout)findViewById(R.id.yesno_title_layout);
			titleLayout.setVisibility(View.VISIBLE);
			TextView innerTitleTextView = (TextView)findViewById(R.id.yesno_dialog_inner_title);
			innerTitleTextView.setText(innerTitle);
			// Only positive ids load an icon. The inner title is then left-aligned so it sits
			// beside the icon.
			if (iconId > 0) {
				ImageView iconImageView = (ImageView)findViewById(R.id.yesno_dialog_icon);
				iconImageView.setImageDrawable(getContext().getResources().getDrawable(iconId));
				iconImageView.setVisibility(View.VISIBLE);
				innerTitleTextView.setGravity(Gravity.LEFT);
			}
		}
		Button button = (Button)findViewById(R.id.yesno_dialog_yes_button);
		button.setText(yesButtonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener just closes the dialog. Any exception from the callback is
				// printed and swallowed, so the dialog is dismissed either way.
				if (yesListener != null) {
					try {
						yesListener.call();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Dismissing comes after the callback, so the callback runs while the dialog is
				// still showing.
				dismiss();
			}
		});
		button = (Button)findViewById(R.id.yesno_dialog_no_button);
		button.setText(noButtonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noListener != null) {
					try {
						noListener.call();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dismiss();
			}
		});
    	// Styling runs last, after all texts and visibilities are set, over the main layout and
    	// its subviews.
    	StyleManager.customizeStyleForViewAndSubviews(findViewById(R.id.yesno_dialog_main_layout));
	}
}
