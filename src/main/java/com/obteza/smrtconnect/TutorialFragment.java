/*
 * Builds one tutorial page. newInstance stores the image resource id in the fragment's arguments,
 * and onCreateView reads it back into a new ImageView.
 */
package com.obteza.smrtconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: a single full-screen image, given by its resource id.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_IMAGE = "image";

    public static TutorialFragment newInstance(int imageResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, imageResId);
        // Arguments are kept when the system recreates the fragment, so the image survives
        // recreation, unlike a constructor field would.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the image to both view edges without keeping its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // A fragment created without newInstance has null arguments and throws here.
        image.setImageResource(getArguments().getInt(ARG_IMAGE));
        return image;
    }
}
