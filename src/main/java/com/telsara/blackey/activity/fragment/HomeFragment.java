/*
 * Home screen with an animated background and the entry points to scanning and settings. When the
 * view is created, three fixed bubbles drift upward once and twenty generated bubbles loop along
 * random Bezier paths. The looping sets are kept in mAnimators, so onPause and onResume pause and
 * resume them and onDestroyView cancels them. Clicks are forwarded to the host, which onAttach
 * requires to implement OnFragmentInteractionListener, as Uri strings. setupUi lets the host
 * switch between the can-tag text and the settings prompt. That choice is kept in mCanTag and
 * applied once onStart has looked up the views.
 */
package com.telsara.blackey.activity.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.telsara.blackey.R;
import com.telsara.blackey.utils.BezierEvaluator;
import com.telsara.blackey.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.Random;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BK_HomeFragment";

    /**
     * Holds only the looping generated bubbles. The three fixed bubbles animated by
     * handleCurrentBubble are not stored, so they are never paused or cancelled.
     */
    private ArrayList<AnimatorSet> mAnimators = new ArrayList<>();
    private OnFragmentInteractionListener mListener;
    private ImageView mQrCodeScannerBtn;
    private TextView mLaunchText;
    private TextView mSwipeText;
    private Button mSettingButton;
    private TextView mTagText;
    /**
     * Defaults to true. Because the value is stored, a setupUi call made before onStart still
     * takes effect when onStart runs updateUi.
     */
    private boolean mCanTag = true;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Paints the text with a vertical gradient from y 0 to one text-size height. CLAMP repeats the
     * edge colours beyond that range, and invalidate forces a redraw with the new shader.
     */
    private void setTextViewStyles(TextView tv) {
        LinearGradient textShader = new LinearGradient(0, 0, 0, tv.getPaint().getTextSize(),
                Color.parseColor("#2EA9F4"),
                Color.parseColor("#066CF8"),
                Shader.TileMode.CLAMP);
        tv.getPaint().setShader(textShader);
        tv.invalidate();
    }

    /**
     * Animates a PointF from start to end through the evaluator built on the two control points.
     * Each frame moves the view with setX and setY. The 3000 ms duration is replaced when the
     * animator plays inside an AnimatorSet that sets its own duration.
     */
    private ValueAnimator getBezierValueAnimator(final ImageView target, PointF start, PointF control1, PointF control2, PointF end) {
        ValueAnimator animator = ValueAnimator.ofObject(new BezierEvaluator(control1, control2), start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF pointF = (PointF) animation.getAnimatedValue();
                target.setX(pointF.x);
                target.setY(pointF.y);
            }
        });
        animator.setTarget(target);
        animator.setDuration(3000);
        return animator;
    }

    /**
     * Each of the three bubbles waits 3.5 s and then, over 5 s, rises 1024 px while sliding from
     * its current translationX to a random offset. nextInt(500) - 250 gives an offset from -250 to
     * 249. These sets run once and are not tracked.
     */
    private void handleCurrentBubble(final View rootView) {
        final ImageView[] imageBubbles = {
                rootView.findViewById(R.id.home_bubble_big),
                rootView.findViewById(R.id.home_bubble_small),
                rootView.findViewById(R.id.home_bubble_small2)};

        for (int i = 0; i < 3; i++) {
            float curTranslationX = imageBubbles[i].getTranslationX();
            ObjectAnimator moveIn = ObjectAnimator.ofFloat(imageBubbles[i], "translationX", curTranslationX, new Random().nextInt(500) - 250);
            ObjectAnimator moveUp = ObjectAnimator.ofFloat(imageBubbles[i], "translationY", 0f, -1024f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(moveIn, moveUp);
            animatorSet.setDuration(5000);
            animatorSet.setStartDelay(3500);
            animatorSet.start();
        }
    }

    /**
     * Creates one bubble view and starts its looping animation. The bubble is added to
     * bubble_layout, and its AnimatorSet is returned so the caller can pause and cancel it. On any
     * failure the method returns null.
     */
    private AnimatorSet addFloatBubble(final View rootView, final boolean bottom2Top) {
        Drawable drawable;
        Resources res = getResources();
        FrameLayout layout = rootView.findViewById(R.id.bubble_layout);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        try {
            ImageView imgView = new ImageView(getActivity());
            XmlResourceParser parser = res.getXml(R.drawable.image_draw_circle);
            drawable = Drawable.createFromXml(res, parser);
            parser.close();
            // The value is used as both the width and the height of the view. For example, a width
            // of 1080 gives nextInt(180) + 54, which is 54 to 233 px. A width below 6 makes the
            // nextInt bound 0, which throws and is caught below.
            int radius = new Random().nextInt(width / 6) + width / 20;
            imgView.setImageDrawable(drawable);
            imgView.setLayoutParams(new FrameLayout.LayoutParams(radius, radius, 0));

            float horizontalStartPos = new Random().nextInt(width);
            float verticalStartPos;
            float verticalEndPos;
            // With bottom2Top the bubble starts just below the bottom edge. Otherwise it starts at
            // a random height on screen. It always ends radius + 100 px above the top, which is
            // fully out of view.
            verticalStartPos = bottom2Top ? height + radius : new Random().nextInt(height);
            verticalEndPos = -(radius + 100);

            imgView.setX(horizontalStartPos);
            imgView.setY(verticalStartPos);

            PointF startPointF = new PointF(horizontalStartPos, verticalStartPos);
            PointF endPointF = new PointF(horizontalStartPos, verticalEndPos);

            // The control points swing the path half a screen left and right. For example, at x
            // 300 on a 1080 x 1920 screen the points are (-240, 480) and (840, 960). Swapping them
            // at random below mirrors the sway.
            PointF controlPointF1 = new PointF(horizontalStartPos - width / 2, height / 4);
            PointF controlPointF2 = new PointF(horizontalStartPos + width / 2, height / 2);

            ValueAnimator animator;
            animator = new Random().nextBoolean() ?
                    getBezierValueAnimator(
                            imgView,
                            startPointF,
                            controlPointF1,
                            controlPointF2,
                            endPointF) :
                    getBezierValueAnimator(
                            imgView,
                            startPointF,
                            controlPointF2,
                            controlPointF1,
                            endPointF);

            // The fade and the growth run over the same duration as the path, so each bubble
            // appears and enlarges as it rises.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(imgView, "alpha", 0f, 0.2f, 1f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(imgView, "scaleX", 0.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(imgView, "scaleY", 0.2f, 1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animator, alpha, scaleX, scaleY);
            // Gives a duration of 10000 to 29999 ms, and the set applies it to all four child
            // animations.
            animatorSet.setDuration(new Random().nextInt(20000) + 10000);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restarting on end makes the bubble loop forever. onDestroyView removes this
                    // listener before cancelling, because cancel also fires onAnimationEnd and
                    // would otherwise restart the set.
                    animation.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animatorSet.start();

            layout.addView(imgView);
            return animatorSet;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        handleCurrentBubble(rootView);
        // All twenty bubbles start below the screen, and only those that were created successfully
        // are tracked.
        for (int i = 0; i < 20; i++) {
            AnimatorSet animatorSet = addFloatBubble(rootView, true);
            if (animatorSet != null)
                mAnimators.add(animatorSet);
        }

        ImageView tagline = rootView.findViewById(R.id.gif_icon_tagline);

        // Loads the GIF with no disk caching. The listener limits playback to a single loop.
        // Returning false from both callbacks lets Glide still place the result, or its error
        // handling, into the target.
        Glide
                .with(this)
                .asGif()
                .load(R.drawable.blackey_tagline)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        resource.setLoopCount(1);
                        return false;
                    }
                })
                .into(tagline);

        return rootView;
    }


    /**
     * The bubbles of the view that goes stop for good: a new view makes its own.
     */
    @Override
    public void onDestroyView() {
        // The listeners must be removed first. Otherwise cancel would reach onAnimationEnd, which
        // restarts the set.
        for (AnimatorSet set : mAnimators) {
            set.removeAllListeners();
            set.cancel();
        }
        mAnimators.clear();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        LoggerUtil.d(TAG, "onAttach");
        super.onAttach(context);
        // A host without the interface fails at attach time rather than on a later click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        LoggerUtil.d(TAG, "onStart");
        super.onStart();
        // The views are looked up on every start, and the click listeners are set again. Any
        // setupUi state stored earlier is applied through updateUi.
        mSwipeText = getView().findViewById(R.id.home_text_swipe);
        mQrCodeScannerBtn = getView().findViewById(R.id.home_qrcode_btn);
        mQrCodeScannerBtn.setOnClickListener(this);
        mLaunchText = getView().findViewById(R.id.home_text_launch);
        mLaunchText.setOnClickListener(this);
        mSettingButton = getView().findViewById(R.id.home_button_settings);
        mTagText = getView().findViewById(R.id.home_text_tag);
        mSettingButton.setOnClickListener(this);
        updateUi();
    }

    @Override
    public void onPause() {
        LoggerUtil.d(TAG, "onPause");
        super.onPause();
        // Only the tracked looping sets are paused.
        for (int i = 0; i < mAnimators.size(); i++) {
            AnimatorSet set = mAnimators.get(i);
            set.pause();
        }
    }

    /**
     * Every resume tells the host "guide_check". mListener is non-null here because onAttach
     * enforces the interface. The stored bubble sets paused in onPause go on where they stopped.
     */
    @Override
    public void onResume() {
        LoggerUtil.d(TAG, "onResume");
        mListener.onFragmentInteraction(Uri.parse("guide_check"));
        for (int i = 0; i < mAnimators.size(); i++) {
            AnimatorSet set = mAnimators.get(i);
            set.resume();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The scanner button and the launch text send the same Uri. The null checks guard against
        // clicks after onDetach has cleared the listener.
        int id = v.getId();
        if (id == R.id.home_button_settings) {
            if (mListener != null) mListener.onFragmentInteraction(Uri.parse("R.id.home_button_settings"));
        } else if (id == R.id.home_qrcode_btn || id == R.id.home_text_launch) {
            if (mListener != null) mListener.onFragmentInteraction(Uri.parse("R.id.btnQrCodeScanner"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host receives each action as a Uri built from a fixed string.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Does nothing until onStart has found the views. The tag text is always made visible: can-tag
     * hides the settings button, and otherwise the button is shown with the need-permission text.
     */
    private void updateUi() {
       if (mSettingButton != null && mTagText != null) {
            mTagText.setVisibility(View.VISIBLE);
            if (mCanTag) {
                mSettingButton.setVisibility(View.GONE);
                mTagText.setText(R.string.text_can_tag);
            } else {
                mSettingButton.setVisibility(View.VISIBLE);
                mTagText.setText(R.string.text_need_permission);
            }
        }
    }

    /**
     * Entry point for the host. The value is stored, so it holds even when the views do not exist
     * yet.
     */
    public void setupUi(boolean canTag) {
        mCanTag = canTag;
        updateUi();
    }
}
