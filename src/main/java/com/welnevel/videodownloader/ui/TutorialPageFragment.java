package com.welnevel.videodownloader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.Bind;
import butterknife.ButterKnife;

import videodownloader.R;

/**
 * Shows one tutorial tip and image. setPage must be called before the fragment is added; the
 * values are kept in its arguments across recreation.
 */
public class TutorialPageFragment extends Fragment {
    @Bind(R.id.fragment_tutorial_page_tip) TextView mTitleTextView;
    @Bind(R.id.fragment_tutorial_page_image) ImageView mImageImageView;

    private int imageResId;
    private String title;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_page, container, false);
    }

    /**
     * Values are kept in the arguments, so a fragment recreated by the system reads them back.
     */
    public void setPage(final String title, final int imageResId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("imageResId", imageResId);
        setArguments(args);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after inflation; the bound views are unbound in onDestroyView.
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            imageResId = getArguments().getInt("imageResId");
        }
        mTitleTextView.setText(title);
        mImageImageView.setImageResource(imageResId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
