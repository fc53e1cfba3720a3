package app.menu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.w_2;

import app.fragments.RegisterStepFragment;
import app.fragments.VerificationFragment;

/**
 * Four pages: verification first, then three register steps.
 */
public class OrderStepsPagerAdapter extends w_2 {

    public OrderStepsPagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment t(int position) {

        Bundle bundle = new Bundle();

        switch (position) {

            case 0:
                return new VerificationFragment();

            case 1:

                // The step argument equals the page index, so register steps are numbered 1 to 3.
                bundle.putInt("step", position);
                RegisterStepFragment fragment = new RegisterStepFragment();
                fragment.v1(bundle);
                return fragment;

            case 2:

                bundle.putInt("step", position);
                RegisterStepFragment fr = new RegisterStepFragment();
                fr.v1(bundle);
                return fr;

            case 3:

                bundle.putInt("step", position);
                RegisterStepFragment frag = new RegisterStepFragment();
                frag.v1(bundle);
                return frag;

            default:

                return new Fragment();

        }
    }

    /**
     * Must stay 4 to match cases 0 to 3. Any other position falls through to a blank Fragment.
     */
    @Override
    public int d() {
        return 4;
    }

}
