/*
 * A button that shows its selected state in up to two attached check icons: setSelected switches
 * each icon between the active and the inactive check drawable. Callers assign iv0 and iv1
 * directly, and an icon attached after the last setSelected call keeps its old image until the
 * next call.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;

public class CheckButton extends Button
{
    /**
     * Kept from construction to look up the drawables in setSelected.
     */
    private Context context;

    public ImageView iv0;
    public ImageView iv1;
    
    private void internalInit(Context context)
    {
        this.context = context;
    }

    public CheckButton(Context context)
    {
        super(context);
        internalInit(context);
    }

    public CheckButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        internalInit(context);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        internalInit(context);
    }

    @Override
    public void setSelected(boolean selected)
    {
        // The button's own state is updated first, then the icons follow it.
        super.setSelected(selected);
        if (selected)
        {
            // The null checks let either icon, or both, be left unattached.
            if (iv0 != null) iv0.setImageDrawable(context.getResources().getDrawable(R.drawable.check_icon_dgrey_active));
            if (iv1 != null) iv1.setImageDrawable(context.getResources().getDrawable(R.drawable.check_icon_dgrey_active));
        }
        else
        {
            if (iv0 != null) iv0.setImageDrawable(context.getResources().getDrawable(R.drawable.check_icon_dgrey));
            if (iv1 != null) iv1.setImageDrawable(context.getResources().getDrawable(R.drawable.check_icon_dgrey));
        }
    }
}
