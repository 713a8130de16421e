package com.norvario.core.base;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.SerialPair;

/**
 * The base of every screen. Written in Java because its subclasses read and assign view and
 * arguments as fields, set coordinatorAct both as a property and with setCoordinatorAct, and
 * override onClick with a View or a View? parameter.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /** The activity that opened this screen, handed over by newInstance. */
    protected CoordinatorActivity mAct;

    /** The screen's inflated layout. */
    protected View view;

    /**
     * The Bundle that newInstance sets. Once the fragment is attached, each pair of the OCVArgs
     * stored under "args" can also be read under its own key.
     */
    public Bundle arguments;

    public String analyticsId;

    public CoordinatorActivity getCoordinatorAct() {
        return mAct;
    }

    public void setCoordinatorAct(CoordinatorActivity activity) {
        mAct = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (mAct == null) mAct = (CoordinatorActivity) context;
        if (arguments == null) arguments = getArguments();
        else if (getArguments() == null) setArguments(arguments);
        Object args = arguments == null ? null : arguments.getSerializable("args");
        if (args instanceof OCVArgs) {
            for (SerialPair pair : ((OCVArgs) args).getPairs()) {
                arguments.putSerializable(pair.getKey(), pair.getValue());
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Screens open on top of the menu, so each one is opaque and keeps the taps to itself.
        if (v.getBackground() == null) {
            TypedValue background = new TypedValue();
            v.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
            v.setBackgroundColor(background.data);
        }
        v.setClickable(true);
    }

    /**
     * Called with the back press while the activity's back handling is silenced.
     * @return true when the screen has left through the activity
     */
    public boolean onBackPressed() {
        return false;
    }
}
