/*
 * Shows a one-time explanatory screen whose layout resource and preference key arrive as Intent
 * extras, and fades the whole layout in over 1.5 seconds. Tapping the acknowledgement label stores
 * true under that key through clsGlobalSharedPreferences and closes the activity.
 */
package ixvalio.gps.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActAprendizaje extends FragmentActivity
{
    LinearLayout llPrincipal;
    TextView lblLoEntiendo; 
    AlphaAnimation oAlphaAnimationAparecer = new AlphaAnimation(0.0f, 1.0f);
    AlphaAnimation oAlphaAnimationClick = new AlphaAnimation(1.0f, 0.1f);
    String sNombreEnPreferencias;
    int iLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent oIntent = this.getIntent();
        if (oIntent == null)
            this.finish();
        else
        {
            // -1 is the fallback when no layout is passed. Any layout given here must contain
            // views with ids llPrincipal and lblLoEntiendo, because both are looked up and used
            // right after.
            this.iLayout = oIntent.getIntExtra("iLayout", -1);
            this.sNombreEnPreferencias = oIntent.getStringExtra("sNombreEnPreferencias");
            // A missing key is replaced by an empty string, so the later save always gets a
            // non-null name.
            if (this.sNombreEnPreferencias == null)
                this.sNombreEnPreferencias = "";
            
            setContentView(this.iLayout);
    
            llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);
            lblLoEntiendo = (TextView)findViewById(R.id.lblLoEntiendo);
            lblLoEntiendo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    v.startAnimation(oAlphaAnimationClick);
                    // The flag is written before finish(), so it is stored even though the
                    // activity closes immediately after the tap.
                    clsGlobalSharedPreferences.GuardarValor(ActAprendizaje.this, sNombreEnPreferencias, true);
                    ActAprendizaje.this.finish();
                }
            });
        
            oAlphaAnimationAparecer.setDuration(1500);
            
            llPrincipal.startAnimation(oAlphaAnimationAparecer);
        }
    }
}
