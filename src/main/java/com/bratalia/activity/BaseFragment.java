/*
 * Fragment base class whose resume and pause only call the superclass.
 */
package com.bratalia.activity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

}
