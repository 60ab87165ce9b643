/*
 * Shows one safety tip as a themed dialog. onCreate loads four strings for the Tip it was built
 * with, puts them into the title, header and two text views of the tip_dialog layout, and then
 * applies the app styling. Both buttons log a tap labelled with the tip's trackingId before
 * closing. The second button also switches the main activity to its tips sub tab through the
 * static SlopeTrackActivity instance, so that activity must already have run onCreate.
 */
package ch.melvevan.slopetrack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SecurityTipDialog extends Dialog {
  /**
   * Used only to look up the tip strings; the dialog theme comes from the super call.
   */
  final Context context;
  /**
   * Passed to Tracking as the context for both button taps.
   */
  final Activity activity;
  final SecurityTips.Tip tip;

  public SecurityTipDialog(Context context, Activity activity, SecurityTips.Tip tip) {
    super(context, R.style.dialogTheme);
    this.context = context;
    this.activity = activity;
    this.tip = tip;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tip_dialog);

    String title = "";
    String header = "";
    String text = "";
    String text2 = "";
    Resources res = context.getResources();

    // All five Tip constants have a case, so the empty defaults above are always replaced. The
    // three speed tips share the header and both texts and differ only in the number put into the
    // title format; for example, SPEED_OVER_50 formats 50 into tip_speed_title.
    switch (tip) {
      case LONG_STOP:
        title = res.getString(R.string.tip_long_stop_title);
        header = res.getString(R.string.tip_long_stop_header);
        text = res.getString(R.string.tip_long_stop_text);
        text2 = res.getString(R.string.tip_long_stop_text2);
        break;
      case FAST_STOP:
        title = res.getString(R.string.tip_fast_stop_title);
        header = res.getString(R.string.tip_fast_stop_header);
        text = res.getString(R.string.tip_fast_stop_text);
        text2 = res.getString(R.string.tip_fast_stop_text2);
        break;
      case SPEED_OVER_60:
        title = String.format(res.getString(R.string.tip_speed_title), 60);
        header = res.getString(R.string.tip_speed_header);
        text = res.getString(R.string.tip_speed_text);
        text2 = res.getString(R.string.tip_speed_text2);
        break;
      case SPEED_OVER_50:
        title = String.format(res.getString(R.string.tip_speed_title), 50);
        header = res.getString(R.string.tip_speed_header);
        text = res.getString(R.string.tip_speed_text);
        text2 = res.getString(R.string.tip_speed_text2);
        break;
      case SPEED_OVER_40:
        title = String.format(res.getString(R.string.tip_speed_title), 40);
        header = res.getString(R.string.tip_speed_header);
        text = res.getString(R.string.tip_speed_text);
        text2 = res.getString(R.string.tip_speed_text2);
        break;
    }
    ((TextView)findViewById(R.id.dialog_titlebar)).setText(title);
    ((TextView)findViewById(R.id.dialog_header)).setText(header);
    ((TextView)findViewById(R.id.dialog_textview)).setText(text);
    ((TextView)findViewById(R.id.dialog_textview2)).setText(text2);

    ((Button)findViewById(R.id.dialog_ok_button)).setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The label carries the tip's trackingId, for example 2 for FAST_STOP, so taps can be told
        // apart per tip.
        Tracking.trackButtonTap(activity, String.format("Tip %d Hinweis: OK", tip.trackingId));
        dismiss();
      }
    });

    ((Button)findViewById(R.id.tip_dialog_more_button)).setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tracking.trackButtonTap(activity, String.format("Tip %d Hinweis: Mehr Tipps", tip.trackingId));
        dismiss();
        // Dismisses first, then asks the main activity for the tips sub tab with an empty chapter;
        // getInstance returns the instance that most recently ran onCreate.
        SlopeTrackActivity.getInstance().showInfoTab("tips", "");
      }
    });

    // Runs after every text is set, so the styling covers the filled-in views too.
    StyleManager.customizeStyleForViewAndSubviews(findViewById(R.id.dialog_main_layout));

  }

  public void onClick(View v) {
    dismiss();
  }
}
