/*
 * Fragment skeleton whose onActivityCreated calls setData, setListeners, setFonts and startCalls
 * in that order. Each of those steps, and rightIconClick, has an empty body.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;

public class Template extends SchoolpraatBloggerFragment {

    public Template() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The four steps run only when createView produced a rootView.
        if (rootView != null) {

            setData();
            setListeners();
            setFonts();
            startCalls();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands createView the layout resource 0 rather than a layout from R.
        return super.createView(0, inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setData() {

    }

    private void setListeners() {

    }

    private void setFonts() {

    }

    private void startCalls() {

    }

    @Override
    public void rightIconClick() {

    }
}
