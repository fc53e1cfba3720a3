/*
 * Feeds a four-page pager for the registration flow. Page 0 is a VerificationFragment with no
 * arguments. Pages 1 to 3 are RegisterStepFragments whose "step" argument equals their position,
 * which is how each step fragment learns its step.
 */
package app.menu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fragments.RegisterStepFragment;
import app.fragments.VerificationFragment;

public class OrderStepsPagerAdapter extends FragmentStatePagerAdapter {

    public OrderStepsPagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();

        switch (position) {

            case 0:
                return new VerificationFragment();

            case 1:

                // Example: position 2 yields a RegisterStepFragment with step 2.
                bundle.putInt("step", position);
                RegisterStepFragment fragment = new RegisterStepFragment();
                fragment.setArguments(bundle);
                return fragment;

            case 2:

                bundle.putInt("step", position);
                RegisterStepFragment fr = new RegisterStepFragment();
                fr.setArguments(bundle);
                return fr;

            case 3:

                bundle.putInt("step", position);
                RegisterStepFragment frag = new RegisterStepFragment();
                frag.setArguments(bundle);
                return frag;

            default:

                // getCount returns 4, so the pager requests only positions 0 to 3.
                return new Fragment();

        }
    }

    @Override
    public int getCount() {
        return 4;
    }

}
