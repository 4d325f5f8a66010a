/*
 * Shows a title-less palette and returns the chosen colour to the caller, both as the tag string
 * and as the parsed int. Leaving without a choice keeps RESULT_CANCELED.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;

public class ActColorPicker extends Activity
{
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.5F);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Placed before setContentView, since window features can only be requested before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_colorpicker);
        setResult(RESULT_CANCELED);
    }

    /**
     * A click handler for the palette views. Each view's tag must be a colour string that
     * Color.parseColor accepts; otherwise parseColor throws. For example, "#FF0000" gives iColor
     * 0xFFFF0000, which is -65536.
     */
    public void onImageViewColor(View v)
    {
        v.startAnimation(oAlphaAnimation);

        String sColor = (String) v.getTag();
        int iColor = Color.parseColor(sColor);
        Intent oOutPutIntent = new Intent();
        oOutPutIntent.putExtra("sColor", sColor);
        oOutPutIntent.putExtra("iColor", iColor);

        // The result is set before finish() so the caller receives RESULT_OK with both extras.
        this.setResult(RESULT_OK, oOutPutIntent);
        this.finish();
    }

    public void MessageBox(final String strMensaje)
    {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActColorPicker.this);
                builder.setMessage(strMensaje);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        });
    }
}
