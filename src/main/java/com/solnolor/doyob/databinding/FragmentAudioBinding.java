/*
 * Inflates or wraps the fragment_audio layout and exposes its capture button and capture timer
 * next to the FrameLayout root. inflate always inflates unattached, adds the root to parent only
 * when attachToParent is true, and then hands off to bind. bind looks each child up by id in a
 * fixed order and builds the binding only when every lookup succeeds; otherwise it throws.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

/**
 * Binding for R.layout.fragment_audio. Each public view is set once in the constructor and is
 * non-null once bind returns.
 */
public final class FragmentAudioBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final Chronometer captureTimer;

  private FragmentAudioBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton captureButton, @NonNull Chronometer captureTimer) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.captureTimer = captureTimer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The labeled block lets each failed lookup jump to the shared error code below while id still
    // holds the id that was not found. capture_button is checked first, so when both views are
    // absent the exception names capture_button.
    missingId: {
      id = R.id.capture_button;
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.capture_timer;
      Chronometer captureTimer = ViewBindings.findChildViewById(rootView, id);
      if (captureTimer == null) {
        break missingId;
      }

      return new FragmentAudioBinding((FrameLayout) rootView, captureButton, captureTimer);
    }
    // getResourceName turns the numeric id into its package:type/name text for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
