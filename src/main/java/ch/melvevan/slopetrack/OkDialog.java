/*
 * Shows a one-button message dialog. The static show helpers build it from string resource ids and
 * display it at once; a header id of 0 means no header. The constructor resolves all strings
 * immediately. onCreate picks the layout with or without a header, fills the texts and styles the
 * views, and tapping OK runs the optional callback before dismissing.
 */
package ch.melvevan.slopetrack;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OkDialog extends Dialog implements View.OnClickListener {
  public static void show(Context context, int messageId, int headerId, int titleId) {
    OkDialog dlg = new OkDialog(context, messageId, headerId, titleId, null);
    dlg.show();
  }
  public static void show(Context context, int messageId, int titleId) {
      OkDialog dlg = new OkDialog(context, messageId, 0, titleId, null);
    dlg.show();
  }
  public static void show(Context context, int messageId, int titleId, Runnable onOk) {
    OkDialog dlg = new OkDialog(context, messageId, 0, titleId, onOk);
    dlg.show();
  }
  final String message;
  final String header;
  final String title;
  final Runnable onOk;
  public OkDialog(Context context, int messageId, int headerId, int titleId, Runnable onOk) {
    super(context, R.style.dialogTheme);
    final Resources resources = context.getResources();
    message = resources.getString(messageId);
    // Resource id 0 is the marker for no header, which later selects the header-less layout in
    // onCreate.
    header = headerId == 0 ? null : resources.getString(headerId);
      title = resources.getString(titleId);
    this.onOk = onOk;
    setTitle(title);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (header == null) {
      setContentView(R.layout.ok_dialog);
    } else {
      setContentView(R.layout.ok_dialog_with_header);
      ((TextView)findViewById(R.id.ok_dialog_textview_header)).setText(header);
    }
    ((TextView)findViewById(R.id.ok_dialog_titlebar)).setText(title);
    ((TextView)findViewById(R.id.ok_dialog_textview)).setText(message);
    ((Button)findViewById(R.id.ok_dialog_ok_button)).setOnClickListener(this);
    StyleManager.customizeStyleForViewAndSubviews(findViewById(R.id.ok_dialog_main_layout));
  }

  @Override
  public void onClick(View v) {
    // The callback runs while the dialog is still showing; with a null callback the tap only
    // closes it.
    if (onOk != null) {
      onOk.run();
    }
    dismiss();
  }
}
