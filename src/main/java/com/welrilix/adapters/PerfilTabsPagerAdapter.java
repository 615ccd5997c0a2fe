package com.welrilix.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welrilix.fragments.PerfilContactoFragment;
import com.welrilix.fragments.PerfilCuentaFragment;
import com.welrilix.utiles.AppFideliza;

/**
 * Both fragments are created once in the constructor and returned for every request, so the
 * getters expose the same instances the pager shows.
 */
public class PerfilTabsPagerAdapter extends FragmentStatePagerAdapter {

    private PerfilCuentaFragment _perfilCuentaFragment;
    private PerfilContactoFragment _perfilContactoFragment;

    public  PerfilCuentaFragment getPerfilCuentaFragment() { return this._perfilCuentaFragment; }
    public  PerfilContactoFragment getPerfilContactoFragment() { return this._perfilContactoFragment; }

    private AppFideliza          _delegate;

    /**
     * Titles is never assigned; tab labels come from ImageIds.
     */
    CharSequence Titles[];
    int ImageIds[];
    /**
     * Must not exceed 2, since getItem returns null for positions past 1.
     */
    int NumbOfTabs;	      // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

    private Context mContext;

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public PerfilTabsPagerAdapter(FragmentManager fm, int[] ImageIds, int NumbOfTabs, Context context){
        super(fm);

        this.ImageIds  = ImageIds;
        this.NumbOfTabs = NumbOfTabs;

        this._delegate = AppFideliza.getInstance();

        this.mContext = context;

        this._perfilCuentaFragment = new PerfilCuentaFragment();
        this._perfilContactoFragment = new PerfilContactoFragment();
    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position){

        switch (position) {
            case 0:
                return this._perfilCuentaFragment;
            case 1:
                return this._perfilContactoFragment;
            default:
                // Positions past 1 return null.
                return null;
        }
    }

    // This method return the tinted icon used as title for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {

        // ImageIds needs an entry for every position below NumbOfTabs, or this indexing throws.
        Drawable image = ContextCompat.getDrawable(this.mContext, this.ImageIds[position]);

        image.setColorFilter(_delegate.getIdentidad().getColor(), PorterDuff.Mode.SRC_ATOP);

        // 50 dp in pixels; at density 3.0 the icon is 150 by 150 pixels.
        int heightImage = (int)( 50 * this.mContext.getResources().getDisplayMetrics().density);
        int widthImage = (int)( 50 * this.mContext.getResources().getDisplayMetrics().density);

        image.setBounds( 0, 0, widthImage,heightImage );

        // The single space is the character the ImageSpan draws over, so the title shows only the
        // tinted icon.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;

    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
